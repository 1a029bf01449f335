package com.brisania.shadowmotor_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Before;

import standin.Phone;

/** Each test runs the app on a new stand-in phone, with the stand-in controller in range. */
abstract class OnThePhone {
    Phone phone;

    @Before
    public void setUpPhone() {
        phone = new Phone();
    }

    /** Starts the app with the controller paired, past its first read sequence. */
    void startConnected() throws Exception {
        phone.pair();
        phone.launch();
        phone.pass(6500);
    }

    String alert() {
        return shadowOf((AlertDialog) phone.dialog()).getMessage().toString();
    }
}
