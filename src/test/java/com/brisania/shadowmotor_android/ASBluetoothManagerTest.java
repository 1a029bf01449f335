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

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ASBluetoothManagerTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.pair();
        phone.launch();
        phone.pass(6500);
    }

    private boolean connected() {
        return ASBluetoothManager.getSharedInstance().isConnectionStatus();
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
    }
}
