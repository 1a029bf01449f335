/*
 * Drives the Bluetooth picker: renaming the linked controller, showing the row of a controller
 * with no name and of one the phone unpaired, and the discovery rounds that keep the list current.
 * Each test reaches the picker through the settings screen's Bluetooth button or a fresh launch.
 * It then checks row 0, the controller's row, through its name text and its rename button.
 */
package com.brisania.shadowmotor_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brisania.shadowmotor_android.manager.ASDirector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ASBluetoothListActivityTest extends OnThePhone {
    private TextView name(int row) {
        return phone.row("list_view_bluetooth", row).findViewById(R.id.tv_name);
    }

    /**
     * Starts linked, because the rename button is only visible on the row of a linked controller.
     */
    private void openRenameOnTheConnectedRow() throws Exception {
        startConnected();
        phone.tap("btn_set");
        phone.tap("btn_bluetooth_state");
        phone.tapInRow("list_view_bluetooth", 0, "btn_rename");
    }

    @Test
    public void renameAsksAgainForABlankNameAndWritesANameToTheController() throws Exception {
        openRenameOnTheConnectedRow();
        phone.type("et_rename", "  ");
        // A name of only spaces counts as blank: an alert replaces the dialog, and confirming that
        // alert brings the RENAME dialog back rather than sending anything.
        phone.tap("OK");
        assertEquals("Please enter a name", alert());
        phone.tap("OK");
        assertEquals("RENAME", shadowOf((AlertDialog) phone.dialog()).getTitle().toString());

        phone.type("et_rename", "Shadow");
        phone.tap("OK");
        // The name goes out in two writes. The first is the ASCII text AT+NAMEShadow sent as
        // bytes, and the second is the frame 01 06 04 03 01 0A. The controller only takes the new
        // name once that second frame arrives.
        phone.pass(1500);
        assertTrue(phone.controller.received.containsAll(Arrays.asList(
                ASDirector.bytesToHex("AT+NAMEShadow".getBytes()), "01060403010A")));
        assertEquals("Shadow", phone.controller.name);
        assertEquals("Shadow", name(0).getText().toString());
    }

    @Test
    public void renameWhenTheLinkIsGoneSaysPleasePairing() throws Exception {
        openRenameOnTheConnectedRow();
        phone.type("et_rename", "Shadow");
        // The link drops while the dialog is still open, so OK finds no connection and the
        // controller keeps its first name.
        phone.controller.power(false);
        phone.pass(300);
        phone.tap("OK");
        assertEquals("Please pairing", alert());
        assertEquals("Autojaw", phone.controller.name);
    }

    @Test
    public void aControllerWithNoNameIsPairedAndItsRowShowsAgain() throws Exception {
        // A controller that advertises no name still gets a row. After pairing from that row, its
        // rename button is shown like that of any linked controller.
        shadowOf(phone.adapter.getRemoteDevice(Phone.CONTROLLER_ADDRESS)).setName(null);
        phone.launch();
        phone.pass(6000);
        phone.tapInRow("list_view_bluetooth", 0, "btn_pairing");
        phone.pass(6000);
        phone.tap("btn_set");
        phone.tap("btn_bluetooth_state");
        assertEquals(View.VISIBLE, phone.row("list_view_bluetooth", 0).findViewById(R.id.btn_rename).getVisibility());
    }

    @Test
    public void theControllerUnpairedByThePhoneShowsDisconnectedInThePicker() throws Exception {
        startConnected();
        phone.tap("btn_set");
        phone.tap("btn_bluetooth_state");
        phone.pass(6000);
        BluetoothDevice device = phone.adapter.getRemoteDevice(Phone.CONTROLLER_ADDRESS);
        // The bond change is sent by hand as the ACTION_BOND_STATE_CHANGED broadcast carrying the
        // device and BOND_NONE. 50 ms later the row must hide its rename button.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        phone.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        phone.pass(50);
        assertEquals(View.INVISIBLE, phone.row("list_view_bluetooth", 0).findViewById(R.id.btn_rename).getVisibility());
    }

    @Test
    public void discoveryCyclesAndRefreshesTheListAndATouchOutsideCloses() throws Exception {
        phone.launch();
        phone.pass(6000);
        assertEquals("Autojaw", name(0).getText().toString());

        phone.controller.power(false);
        // After 30 s with the controller off, the row's name is hidden rather than the row
        // removed. Within 22 s of power returning, a later discovery round shows it again.
        phone.pass(30000);
        assertEquals(View.INVISIBLE, name(0).getVisibility());

        phone.controller.power(true);
        phone.pass(22000);
        assertEquals(View.VISIBLE, name(0).getVisibility());
        assertEquals("Autojaw", name(0).getText().toString());
        // Rounds restart without piling up receivers: after several rounds, a single
        // ACTION_DISCOVERY_FINISHED receiver is registered.
        assertEquals(1, discoveryReceivers());

        // Closed between a round and its restart: discovery stops with the picker.
        while (phone.adapter.isDiscovering()) {
            phone.pass(100);
        }
        phone.outside();
        assertTrue(phone.top() instanceof ASMainActivity);
        phone.pass(15000);
        // 15 s after the close no receiver is left and no round has started, so closing between
        // rounds also cancels the pending restart.
        assertEquals(0, discoveryReceivers());
        assertFalse(phone.adapter.isDiscovering());
    }

    private int discoveryReceivers() {
        return shadowOf(phone.app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)).size();
    }
}
