/*
 * Checks the fault codes screen: it lists the codes read from the controller, erases them on
 * request, and pauses the main screen's polling while it is open. Each test starts connected,
 * opens the screen and waits 1.5 s for the code list to arrive.
 */
package com.brisania.shadowmotor_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ASOdb2ActivityTest extends OnThePhone {

    private void openFaultCodes() throws Exception {
        startConnected();
        phone.tap("btn_odb2");
        phone.pass(1500);
    }

    private String code(int row) {
        return ((TextView) phone.row("list_view_odb2", row).findViewById(R.id.tv_fault_code)).getText().toString();
    }

    @Test
    public void codesAreListedAndDeleteClearsThemAndBackResumesPolling() throws Exception {
        // The controller sends the codes as a count byte, then two bytes per code with two digits
        // in each byte, so P0123 goes out as 0x01 0x23.
        phone.controller.setFaults(Arrays.asList("P0123", "P0420"));
        openFaultCodes();
        assertEquals(2, ((ListView) phone.view("list_view_odb2")).getAdapter().getCount());
        assertEquals("P0123", code(0));
        assertEquals("P0420", code(1));
        assertEquals(View.GONE, phone.view("tv_no_dtcs").getVisibility());

        // A long press shows the delete button on the pressed row only.
        phone.longPress("list_view_odb2", 1);
        assertEquals(View.VISIBLE, phone.row("list_view_odb2", 1).findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.GONE, phone.row("list_view_odb2", 0).findViewById(R.id.btn_delete).getVisibility());
        phone.tapInRow("list_view_odb2", 1, "btn_delete");
        assertEquals("Are you sure you want to erase the fault memory?", alert());
        phone.tap("YES");
        // YES sends command 07 with item 0B, which clears the controller's list. The screen then
        // empties its own list and shows the no-DTCs text.
        assertTrue(phone.controller.received.contains("01060407010B"));
        assertTrue(phone.controller.faults.isEmpty());
        assertEquals(0, ((ListView) phone.view("list_view_odb2")).getAdapter().getCount());
        assertEquals(View.VISIBLE, phone.view("tv_no_dtcs").getVisibility());

        phone.controller.received.clear();
        phone.pass(6000);
        // There is no default-gate read for 6 s, because polling is off while this screen is up.
        // Polling resumes within 3.5 s of going back.
        assertFalse(phone.controller.received.contains("010604070104"));
        phone.back();
        assertTrue(phone.top() instanceof ASMainActivity);
        phone.pass(3500);
        assertTrue(phone.controller.received.contains("010604070104"));
    }

    @Test
    public void noCodesShowsTheNoDtcsText() throws Exception {
        openFaultCodes();
        assertEquals(0, ((ListView) phone.view("list_view_odb2")).getAdapter().getCount());
        assertEquals(View.VISIBLE, phone.view("tv_no_dtcs").getVisibility());
    }

    @Test
    public void codesAreDecodedFromBcdAndPaddedToFourDigits() throws Exception {
        phone.controller.setFaults(Arrays.asList("P0007", "P0090", "P1234", "P0300", "P2001", "P0420"));
        openFaultCodes();
        for (int i = 0; i < 6; i++) {
            // Each code must come back as written. 0x00 0x07 becomes 0007, padded to four digits,
            // and 0x00 0x90 becomes 0090, so the bytes are read as digit pairs and not as numbers
            // (0x90 as a number would be 144).
            assertEquals(phone.controller.faults.get(i), code(i));
        }
    }
}
