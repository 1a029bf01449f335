package com.brisania.shadowmotor_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ASBluetoothListActivityTest {
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    private TextView name(int row) {
        return phone.row("list_view_bluetooth", row).findViewById(R.id.tv_name);
    }

    @Test
    public void discoveryCyclesAndRefreshesTheListAndATouchOutsideCloses() throws Exception {
        phone.launch();
        phone.pass(6000);
        assertEquals("Autojaw", name(0).getText().toString());

        phone.controller.power(false);
        phone.pass(30000);
        assertEquals(View.INVISIBLE, name(0).getVisibility());

        phone.controller.power(true);
        phone.pass(22000);
        assertEquals(View.VISIBLE, name(0).getVisibility());
        assertEquals("Autojaw", name(0).getText().toString());

        phone.outside();
        assertTrue(phone.top() instanceof ASMainActivity);
    }
}
