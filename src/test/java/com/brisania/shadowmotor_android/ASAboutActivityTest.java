package com.brisania.shadowmotor_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ASAboutActivityTest {

    @Test
    public void showsTheAboutTextInArialAndBackCloses() {
        ActivityController<ASAboutActivity> controller = Robolectric.buildActivity(ASAboutActivity.class).setup();
        ASAboutActivity activity = controller.get();
        TextView about = activity.findViewById(R.id.tv_about);

        assertEquals(activity.getString(R.string.about_text), about.getText().toString());
        assertTrue(about.getMovementMethod() != null);
        Typeface arial = Typeface.createFromAsset(activity.getAssets(), "font/arial.ttf");
        assertEquals(arial, about.getTypeface());

        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
