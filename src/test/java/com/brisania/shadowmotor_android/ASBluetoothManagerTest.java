/*
 * Checks the connection manager through the app's screens while the controller is linked. It
 * covers how settings are scaled, limited and written, how values read back are converted, and how
 * the link is rebuilt after Bluetooth or the controller goes away. Every test starts connected,
 * past the first read sequence, and takes the connection state from the shared ASBluetoothManager
 * instance.
 */
package com.brisania.shadowmotor_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brisania.shadowmotor_android.manager.ASBluetoothManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Controller;

@RunWith(RobolectricTestRunner.class)
public class ASBluetoothManagerTest extends OnThePhone {

    @Before
    public void setUp() throws Exception {
        startConnected();
    }

    private boolean connected() {
        return ASBluetoothManager.getSharedInstance().isConnectionStatus();
    }

    /** Sets one slider on the settings screen, goes back and lets the three writes land. */
    private void set(String slider, int progress) {
        phone.tap("btn_set");
        phone.slide(slider, progress);
        phone.back();
        phone.pass(1000);
    }

    /**
     * In psi mode the slider's two ends are written as 15 and 218 in bar x 100. After the unit
     * button switches to bar, they are written as 10 and 100. The unit is switched on its own
     * visit to the settings screen, with back and a pause, before the bar values are set.
     */
    @Test
    public void turboIsClampedAt1And15PsiToItsLimitsInPsiAndInBar() {
        set("seekBar_turbo_boost", 0);
        assertEquals(15, phone.controller.values[Controller.TURBO]);
        set("seekBar_turbo_boost", 14);
        assertEquals(218, phone.controller.values[Controller.TURBO]);

        phone.tap("btn_set");
        phone.tap("btn_change_turbo_boost_unit");
        phone.back();
        phone.pass(1000);
        set("seekBar_turbo_boost", 14);
        assertEquals(100, phone.controller.values[Controller.TURBO]);
        set("seekBar_turbo_boost", 0);
        assertEquals(10, phone.controller.values[Controller.TURBO]);
    }

    @Test
    public void rpmIsSentAsTwoBytesClampedAt5000AndReadsBackTheSame() {
        set("seekBar_rpm", 4000);
        // The rpm value goes out as command 06, item 01 and two big-endian bytes. Slider 4000
        // gives 0x1388, 5000, the upper limit, and slider 3999 gives 0x1387, 4999, so the written
        // value is slider + 1000.
        assertTrue(phone.controller.received.contains("0106040601011388"));
        set("seekBar_rpm", 3999);
        assertTrue(phone.controller.received.contains("0106040601011387"));
        assertEquals(4999, phone.controller.values[Controller.RPM]);

        phone.pass(6000);
        // After the next read round the manager reports the stored 4999 unchanged.
        assertEquals("4999", ASBluetoothManager.getSharedInstance().getRpmSettingValue());
    }

    @Test
    public void turboIsReadBackInPsiFromTheWhole16BitValue() {
        // 300 needs both bytes (0x01, 0x2C). The reading must use the high byte too, giving 300 x
        // 14.503 / 100 = 43.509 psi.
        phone.controller.values[Controller.TURBO] = 300;
        phone.pass(6000);
        assertEquals(300 * 14.503 / 100, Double.parseDouble(ASBluetoothManager.getSharedInstance().getTurboSettingValue()), 0.001);
    }

    @Test
    public void bluetoothOffClearsTheLinkThePickerAndTheSetIconThenItReconnects() {
        phone.tap("btn_set");
        assertTrue(phone.view("btn_bluetooth_state").isSelected());
        phone.tap("btn_bluetooth_state");
        assertEquals(View.VISIBLE, phone.row("list_view_bluetooth", 0).findViewById(R.id.tv_name).getVisibility());

        phone.bluetooth(false);
        phone.pass(300);
        assertFalse(connected());
        // Turning Bluetooth off must both unlink and hide the controller's name in the open
        // picker.
        assertEquals(View.INVISIBLE, phone.row("list_view_bluetooth", 0).findViewById(R.id.tv_name).getVisibility());
        phone.outside();
        assertTrue(phone.top() instanceof ASSetActivity);
        assertFalse(phone.view("btn_bluetooth_state").isSelected());

        phone.bluetooth(true);
        phone.pass(6000);
        assertTrue(connected());
        assertTrue(phone.controller.linked());
        assertTrue(phone.view("btn_bluetooth_state").isSelected());
    }

    @Test
    public void aDroppedLinkRescansEvery5sAndReconnectsWhenTheControllerIsBack() {
        phone.controller.power(false);
        phone.pass(300);
        assertFalse(connected());
        phone.pass(15000);
        assertFalse(connected());

        phone.controller.power(true);
        phone.pass(6000);
        assertTrue(connected());
        assertTrue(phone.controller.linked());

        // One read sequence every 5 s, as before the drop.
        phone.controller.received.clear();
        phone.pass(10000);
        // Exactly two default-gate reads in 10 s means a single polling timer survived the
        // reconnect; a second timer would add more reads.
        assertEquals(2, phone.controller.received.stream().filter("010604070104"::equals).count());
    }

    @Test
    public void aLinkDroppedWhileTheMainScreenIsCoveredIsNoticedAndReconnected() {
        // The second time the fault codes screen covers the main screen, its ACL receiver is gone.
        phone.tap("btn_odb2");
        phone.pass(3000);
        phone.back();
        phone.tap("btn_odb2");
        phone.controller.power(false);
        phone.pass(3000);
        assertFalse(connected());

        phone.back();
        phone.controller.power(true);
        phone.pass(6000);
        // Back uncovers the main screen, which must notice the dropped link and reconnect within 6
        // s of power returning.
        assertTrue(phone.controller.linked());
    }
}
