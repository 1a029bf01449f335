/*
 * Checks the main screen against the controller. It covers first start and automatic reconnect,
 * the read sequence that polls the controller's state every 5 s with its retries, and the gate and
 * auto-mode controls that write to the controller. Frames are compared in hex as 01 06 04, a
 * command byte, 01 and an item byte. The read sequence uses command 07 for items 04, 08, 01, 02,
 * 03 and 05.
 */
package com.brisania.shadowmotor_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brisania.shadowmotor_android.manager.ASBluetoothManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.Controller;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ASMainActivityTest extends OnThePhone {
    private static final String NOT_PAIRED = "The device may not be paired or can not be found. Please try again later";

    private boolean on(String id) {
        return ((CompoundButton) phone.view(id)).isChecked();
    }

    @Test
    public void firstStartOpensThePickerWherePairingConnectsAndTheReadSequenceSelectsGateAndAutoMode() throws Exception {
        // The controller reports gate AUTO and auto mode SPEED. The read sequence must therefore
        // select the F1 exhaust button and its image, and turn on the speed switch alone.
        phone.controller.gate = Controller.AUTO;
        phone.controller.autoMode = Controller.SPEED;
        phone.launch();
        assertTrue(phone.top() instanceof ASBluetoothListActivity);

        phone.pass(3000);
        assertEquals("Autojaw", ((TextView) phone.row("list_view_bluetooth", 0).findViewById(R.id.tv_name)).getText().toString());
        phone.tapInRow("list_view_bluetooth", 0, "btn_pairing");
        assertTrue(phone.top() instanceof ASMainActivity);
        // Pairing stores the controller's address in the DATA preferences; later launches that
        // find it there skip the picker.
        assertEquals(Phone.CONTROLLER_ADDRESS, phone.app.getSharedPreferences("DATA", Context.MODE_PRIVATE)
                .getString("Peripheral Identifier Value Key", ""));

        phone.pass(5000);
        assertTrue(phone.controller.linked());
        assertTrue(phone.view("btn_xe_f1_exhaust").isSelected());
        assertFalse(phone.view("btn_valve_on").isSelected() || phone.view("btn_valve_off").isSelected());
        assertEquals(View.VISIBLE, phone.view("imageview_xe_f1_exhaust").getVisibility());
        assertTrue(on("switch_speed"));
        assertFalse(on("switch_rpm") || on("switch_turbo_boost"));
    }

    @Test
    public void withASavedAddressItScansAndConnectsByItself() throws Exception {
        phone.pair();
        phone.launch();
        assertTrue(phone.top() instanceof ASMainActivity);
        // The link is up within 2 s and the main screen is still up 5 s later, so the 6 s fallback
        // to the picker did not fire.
        phone.pass(2000);
        assertTrue(phone.controller.linked());
        phone.pass(5000);
        assertTrue(phone.top() instanceof ASMainActivity);
        assertTrue(ASBluetoothManager.getSharedInstance().isConnectionStatus());
    }

    @Test
    public void turnedAfterAnotherScreenTheMainScreenIsBuiltAnewAndReconnects() throws Exception {
        startConnected();
        phone.tap("btn_odb2");
        phone.pass(3000);
        phone.back();
        // Rotating after a visit to the fault codes screen rebuilds the main screen, which must
        // link again on its own.
        phone.rotate();
        phone.pass(6000);
        assertTrue(phone.top() instanceof ASMainActivity);
        assertTrue(phone.controller.linked());
    }

    @Test
    public void withASavedAddressAndNoControllerThePickerOpensAfter6s() throws Exception {
        phone.controller.power(false);
        phone.pair();
        phone.launch();
        // At 5.9 s the main screen is still up; by 6.1 s the failed scan has opened the picker.
        phone.pass(5900);
        assertTrue(phone.top() instanceof ASMainActivity);
        phone.pass(200);
        assertTrue(phone.top() instanceof ASBluetoothListActivity);
    }

    @Test
    public void whileConnectedTheReadSequenceRepeatsEvery5s() throws Exception {
        startConnected();
        phone.controller.received.clear();
        phone.pass(10000);
        // Each of the six reads is sent twice in 10 s, once per 5 s round: item 04 is the default
        // gate, 08 the gate, 01 rpm, 02 speed, 03 turbo and 05 the auto mode.
        for (String request : new String[] {"010604070104", "010604070108", "010604070101", "010604070102", "010604070103", "010604070105"}) {
            assertEquals(request, 2, Collections.frequency(phone.controller.received, request));
        }
    }

    @Test
    public void aGarbledReplyIsResentAfter1sUpTo3TimesThenAnErrorAlert() throws Exception {
        startConnected();
        // A garbled reply has 0x7F as its first byte, so the app rejects it.
        phone.controller.garble = true;
        phone.controller.received.clear();
        phone.pass(2000);
        assertEquals(2, Collections.frequency(phone.controller.received, "010604070104"));
        assertNull(phone.dialog());
        phone.pass(2000);
        // The four copies in 4 s are the first send and three resends 1 s apart. The Error alert
        // appears only after the third resend also fails.
        assertEquals(4, Collections.frequency(phone.controller.received, "010604070104"));
        assertEquals("Error", alert());
    }

    @Test
    public void aValveButtonWritesTheGateAndShowsItsImage() throws Exception {
        startConnected();
        phone.tap("btn_valve_on");
        // The controller only sets ON (5) on command 03 with item 2, so the on button must have
        // written that frame.
        assertEquals(Controller.ON, phone.controller.gate);
        assertTrue(phone.view("btn_valve_on").isSelected());
        assertFalse(phone.view("btn_valve_off").isSelected() || phone.view("btn_xe_f1_exhaust").isSelected());
        assertEquals(View.VISIBLE, phone.view("imageview_valve_on").getVisibility());
        assertEquals(View.GONE, phone.view("imageview_valve_off").getVisibility());
    }

    @Test
    public void aValveButtonWhenNotConnectedAlerts() throws Exception {
        phone.launch();
        phone.outside();
        phone.tap("btn_valve_off");
        // Without a link the button shows an alert, stays unselected and writes nothing.
        assertEquals(NOT_PAIRED, alert());
        assertFalse(phone.view("btn_valve_off").isSelected());
        assertTrue(phone.controller.received.isEmpty());
    }

    @Test
    public void anAutoModeSwitchWritesTheModeAndExactlyOneStaysOn() throws Exception {
        startConnected();
        phone.tap("switch_turbo_boost");
        assertEquals(Controller.TURBO, phone.controller.autoMode);
        assertFalse(on("switch_rpm") || on("switch_speed"));
        // Tapping the switch that is already on leaves it on, so exactly one mode stays chosen.
        phone.tap("switch_turbo_boost");
        assertTrue(on("switch_turbo_boost"));
    }

    @Test
    public void anAutoModeSwitchWhenNotConnectedAlertsAndIsUndone() throws Exception {
        startConnected();
        phone.controller.power(false);
        phone.pass(500);
        phone.tap("switch_speed");
        assertEquals(NOT_PAIRED, alert());
        assertFalse(on("switch_speed"));
        // The tapped switch is turned back off, and RPM, the mode read at start, stays on.
        assertTrue(on("switch_rpm"));
        assertEquals(Controller.RPM, phone.controller.autoMode);
    }

    @Test
    public void theBackKeyEndsTheProcess() throws Exception {
        startConnected();
        phone.back();
        // Back on the main screen ends the process, not only the activity.
        assertTrue(phone.ended);
    }

    @Test
    public void theLogShowsEveryRequestAndReply() throws Exception {
        startConnected();
        String log = ((TextView) phone.view("log_textView")).getText().toString();
        assertTrue(log, log.contains("Send Data = 010604070104\n"));
        // A reply line carries the whole frame: 0006 after item 04 is default gate OFF (6), and
        // 0001 after item 05 is auto mode RPM (1).
        assertTrue(log, log.contains("Receive Data = 0106040701040006\n"));
        assertTrue(log, log.contains("Receive Data = 0106040701050001\n"));
    }
}
