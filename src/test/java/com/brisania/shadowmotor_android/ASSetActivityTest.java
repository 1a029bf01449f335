/*
 * Checks the settings screen opened from a connected main screen. It covers the sliders drawn as
 * digit images in the chosen units, the three setting writes made on back, and the default gate
 * buttons. Rpm is written as slider + 1000, speed as slider + 20, and turbo in bar x 100. A touch
 * outside closes the screen without writing.
 */
package com.brisania.shadowmotor_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Controller;

@RunWith(RobolectricTestRunner.class)
public class ASSetActivityTest extends OnThePhone {

    @Before
    public void setUp() throws Exception {
        startConnected();
        phone.tap("btn_set");
    }

    /** The digits drawn by the visible images named prefix1, prefix2, ... */
    private String digits(String prefix, int count) {
        // Each visible digit image adds the part of its drawable's resource name after xh_b.
        // Images named xh_b1, xh_b0 and xh_b0 therefore read 100, and hidden images are skipped,
        // so unused leading places drop out.
        StringBuilder digits = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            ImageView image = (ImageView) phone.view(prefix + i);
            if (image.getVisibility() == View.VISIBLE) {
                String name = phone.app.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
                digits.append(name.substring("xh_b".length()));
            }
        }
        return digits.toString();
    }

    private int progress(String id) {
        return ((SeekBar) phone.view(id)).getProgress();
    }

    @Test
    public void backWritesRpmSpeedAndTurboInTurnAndALaterScreenShowsThemAgain() {
        phone.slide("seekBar_rpm", 2000);
        phone.slide("seekBar_speed", 40);
        phone.slide("seekBar_turbo_boost", 9);
        phone.controller.received.clear();
        phone.back();
        assertTrue(phone.top() instanceof ASMainActivity);
        phone.pass(1000);
        // Command 06 is sent for items 01, 02 and 03 in that order. 0x0BB8 is 3000 rpm from slider
        // 2000, 0x003C is 60 speed from slider 40, and 0x0045 is 69 turbo from slider 9.
        assertEquals("[0106040601010BB8, 010604060102003C, 0106040601030045]", phone.controller.received.subList(0, 3).toString());
        assertEquals(3000, phone.controller.values[Controller.RPM]);
        assertEquals(60, phone.controller.values[Controller.SPEED]);
        assertEquals(69, phone.controller.values[Controller.TURBO]);

        phone.pass(6000);
        phone.tap("btn_set");
        assertEquals(2000, progress("seekBar_rpm"));
        assertEquals(40, progress("seekBar_speed"));
        assertEquals(9, progress("seekBar_turbo_boost"));
    }

    @Test
    public void backWhileTheReadSequenceRunsStillWritesAllThree() {
        // Back lands shortly before the next read step is due, 500 ms after the gate's reply.
        phone.controller.received.clear();
        while (!phone.controller.received.contains("010604070108")) {
            phone.pass(10);
        }
        phone.pass(460);
        phone.slide("seekBar_rpm", 2000);
        phone.slide("seekBar_speed", 40);
        phone.slide("seekBar_turbo_boost", 4);
        phone.back();
        phone.pass(1000);
        assertEquals(3000, phone.controller.values[Controller.RPM]);
        assertEquals(60, phone.controller.values[Controller.SPEED]);
        // Slider 4 gives 34, which is about 5 psi in bar x 100. This is the same scale by which
        // slider 9 gives 69 for 10 psi.
        assertEquals(34, phone.controller.values[Controller.TURBO]);
    }

    @Test
    public void slidersDrawTheirDigitsInTheUnitsChosenAndTheUnitsAreRemembered() {
        phone.slide("seekBar_rpm", 2500);
        // Slider 2500 draws 3500, since rpm = slider + 1000. Speed slider 80 draws 100, and turbo
        // slider 9 draws 10 psi with the decimal dot hidden.
        assertEquals("3500", digits("image_rpm_num", 4));
        phone.slide("seekBar_speed", 80);
        assertEquals("100", digits("image_speed_num", 3));
        phone.slide("seekBar_turbo_boost", 9);
        assertEquals("10", digits("image_turbo_booset_num", 2));
        assertEquals(View.GONE, phone.view("tv_turbo_boost_dot").getVisibility());

        phone.tap("btn_change_speed_unit");
        phone.tap("btn_change_turbo_boost_unit");
        // After both units are switched, the same positions draw 62 for speed and 07 for turbo
        // with the dot shown. The turbo value is 0.69 bar shown as 0.7.
        assertEquals("62", digits("image_speed_num", 3));
        assertEquals("07", digits("image_turbo_booset_num", 2));
        assertEquals(View.VISIBLE, phone.view("tv_turbo_boost_dot").getVisibility());

        phone.outside();
        phone.tap("btn_set");
        phone.slide("seekBar_speed", 80);
        phone.slide("seekBar_turbo_boost", 9);
        // Reopened after a touch outside, the screen still uses both switched units.
        assertEquals("62", digits("image_speed_num", 3));
        assertEquals("07", digits("image_turbo_booset_num", 2));
    }

    @Test
    public void aGateDefaultButtonWritesItsFrameAndLightsUp() {
        phone.tap("btn_gate_default_auto_auto");
        assertEquals(Controller.AUTO, phone.controller.defaultGate);
        // The chosen default-gate button is drawn at full alpha and the other two at 0.1.
        assertEquals(1.0f, phone.view("btn_gate_default_auto_auto").getAlpha(), 0);
        assertEquals(0.1f, phone.view("btn_gate_default_auto_on").getAlpha(), 0);
        assertEquals(0.1f, phone.view("btn_gate_default_auto_off").getAlpha(), 0);
    }

    @Test
    public void aTouchOutsideClosesWithoutWriting() {
        phone.slide("seekBar_rpm", 3000);
        phone.outside();
        assertTrue(phone.top() instanceof ASMainActivity);
        phone.pass(1000);
        assertEquals(2500, phone.controller.values[Controller.RPM]);
        // Slider 3000 would have sent 0x0FA0, 4000. The controller never sees that frame and keeps
        // its starting 2500.
        assertFalse(phone.controller.received.contains("0106040601010FA0"));
    }
}
