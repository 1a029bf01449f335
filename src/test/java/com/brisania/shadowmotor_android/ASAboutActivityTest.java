/*
 * Checks the about screen reached from the main screen's about button: its text comes from the
 * about_text string, its links respond to taps through LinkMovementMethod, it is drawn in the
 * bundled Arial font, and its back button returns to the main screen.
 */
package com.brisania.shadowmotor_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ASAboutActivityTest extends OnThePhone {

    @Test
    public void showsTheAboutTextInArialWithLiveLinksAndBackCloses() throws Exception {
        // A saved controller address makes launch stay on the main screen instead of opening the
        // picker.
        phone.pair();
        phone.launch();
        phone.tap("btn_about");
        assertTrue(phone.top() instanceof ASAboutActivity);

        TextView about = (TextView) phone.view("tv_about");
        assertEquals(phone.app.getString(R.string.about_text), about.getText().toString());
        assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(Typeface.createFromAsset(phone.app.getAssets(), "font/arial.ttf"), about.getTypeface());

        phone.tap("btn_back");
        assertTrue(phone.top() instanceof ASMainActivity);
    }
}
