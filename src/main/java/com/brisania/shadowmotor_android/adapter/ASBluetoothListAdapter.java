/*
 * Fills a list with Bluetooth devices, or with 30 hidden placeholder rows when there are none.
 * Each row compares its device with the device held by the shared ASBluetoothManager to pick the
 * connected icon, show the rename button and choose the displayed name. Pairing stores the address
 * in the hosting ASBluetoothListActivity, resets the manager's step and error counters, sets the
 * pending request and connects, then closes the activity. Rename opens a dialog that, while still
 * connected, stores the new name and triggers a write with the RenameValue request. The context
 * must be an ASBluetoothListActivity, because listeners cast it.
 */
package com.brisania.shadowmotor_android.adapter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisania.shadowmotor_android.ASBluetoothListActivity;
import com.brisania.shadowmotor_android.Enum.ASOdb2;
import com.brisania.shadowmotor_android.R;
import com.brisania.shadowmotor_android.manager.ASBluetoothManager;

import java.util.List;

public class ASBluetoothListAdapter extends BaseAdapter {

    private LayoutInflater mLayInf;
    private Context mContext;

    /**
     * Kept by reference, so the caller's later changes to the list show up once the list is
     * refreshed.
     */
    List<BluetoothDevice> mItemList;

    public ASBluetoothListAdapter(Context context, List<BluetoothDevice> itemList) {
        mLayInf = LayoutInflater.from(context);
        mItemList = itemList;
        mContext = context;
    }

    @Override
    public int getCount() {
        // With no devices, placeholder rows fill the list.
        return mItemList.size() == 0 ? 30 : mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // Placeholder rows ignore convertView and inflate a fresh row with every view hidden,
        // because there is no device at this position.
        if (mItemList.size() == 0) {

            convertView = this.mLayInf.inflate(R.layout.list_view_item_bluetooth, null);
            viewHolder = new ViewHolder(convertView.findViewById(R.id.image_connect_status), convertView.findViewById(R.id.tv_name), convertView.findViewById(R.id.btn_pairing), convertView.findViewById(R.id.btn_rename));
            convertView.setTag(viewHolder);

            viewHolder.imageConnectStatus.setVisibility(View.INVISIBLE);
            viewHolder.tvName.setVisibility(View.INVISIBLE);
            viewHolder.btnPairing.setVisibility(View.INVISIBLE);
            viewHolder.btnRename.setVisibility(View.INVISIBLE);

            return convertView;

        } else if (convertView == null) {

            convertView = this.mLayInf.inflate(R.layout.list_view_item_bluetooth, null);
            viewHolder = new ViewHolder(convertView.findViewById(R.id.image_connect_status), convertView.findViewById(R.id.tv_name), convertView.findViewById(R.id.btn_pairing), convertView.findViewById(R.id.btn_rename));
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // position is within mItemList here, because getCount returns its size whenever it is
        // non-empty.
        final BluetoothDevice device = mItemList.get(position);

        final String address = device.getAddress();
        final BluetoothDevice BTDevice = ASBluetoothManager.getSharedInstance().getBTDevice();
        // Connected only when this row's device equals the manager's device and the manager
        // reports a live connection.
        boolean isConnected = (BTDevice != null) && device.equals(BTDevice) && ASBluetoothManager.getSharedInstance().isConnectionStatus();

        // The rename button appears only on the connected row; its listener checks the connection
        // again at click time, because the state can change after binding.
        if (isConnected) {
            viewHolder.imageConnectStatus.setImageResource(R.drawable.connected);
            viewHolder.btnRename.setVisibility(View.VISIBLE);
        } else {
            // No connected device, a different device, or disconnected
            viewHolder.imageConnectStatus.setImageResource(R.drawable.disconnected);
            viewHolder.btnRename.setVisibility(View.INVISIBLE);
        }

        String name = device.getName();

        // The connected device shows the manager's stored name. An empty or missing stored name
        // falls back to the system name, which is cached back into the manager and may be missing
        // too.
        if (BTDevice != null && device.equals(BTDevice)) {
            name = ASBluetoothManager.getSharedInstance().BTDeviceName;

            if (name == null || name.equals("")) {
                name = BTDevice.getName();

                ASBluetoothManager.getSharedInstance().BTDeviceName = name;
            }
        }

        viewHolder.tvName.setText(name);


        // Listeners are attached again on every bind, so a recycled row always acts on the device
        // now at its position.
        viewHolder.btnPairing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ASBluetoothListActivity)mContext).setPeripheralIdentifierValue(address);

                // The counters and the GateStatusDefaultGet request are set before connectDevice,
                // so they are in place when connecting begins.
                ASBluetoothManager.getSharedInstance().ssstep = 0;
                ASBluetoothManager.getSharedInstance().errorCount = 0;
                ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.GateStatusDefaultGet;

                ASBluetoothManager.getSharedInstance().connectDevice(device);

                ((ASBluetoothListActivity)mContext).finish();


            }
        });


        viewHolder.btnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothDevice BTDevice = ASBluetoothManager.getSharedInstance().getBTDevice();

                // getBTDevice may return null here; equals with null is false, so the
                // not-connected alert shows.
                boolean isConnected = device.equals(BTDevice) && ASBluetoothManager.getSharedInstance().isConnectionStatus();

                if (isConnected) {
                    showRenameDialog(address, device);
                } else {
                    showNoConnectAlertDialog();
                }
            }
        });

        return convertView;
    }

    /**
     * Inflates layout_rename into a dialog. OK validates the input and, if the device is still
     * connected, stores the name and starts the write; otherwise it shows an alert. CANCEL only
     * dismisses.
     */
    private void showRenameDialog(final String address, final BluetoothDevice device) {

        final View view = LayoutInflater.from(mContext).inflate(R.layout.layout_rename, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle("RENAME").setView(view).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                EditText etRename = view.findViewById(R.id.et_rename);
                String newName = etRename.getText().toString();

                // The name only has to be non-blank after trimming, yet the untrimmed text is
                // stored; for example " Car " passes and keeps its spaces.
                boolean isNameOK = (address != null) && !(address.equals("")) && !(newName.trim().equals(""));

                if (isNameOK) {
                    BluetoothDevice BTDevice = ASBluetoothManager.getSharedInstance().getBTDevice();

                    boolean isConnected = device.equals(BTDevice) && ASBluetoothManager.getSharedInstance().isConnectionStatus();

                    if (isConnected) {
                        // The name, the zeroed counters and the RenameValue request are all set
                        // before callGattWriteCharacteristic, so they are in place when the write
                        // is issued.
                        ASBluetoothManager.getSharedInstance().willSetWriteCharacteristic();

                        ASBluetoothManager.getSharedInstance().BTDeviceName = newName;

                        ASBluetoothManager.getSharedInstance().ssstep = 0;
                        ASBluetoothManager.getSharedInstance().errorCount = 0;
                        ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.RenameValue;

                        ASBluetoothManager.getSharedInstance().callGattWriteCharacteristic();

                        ((ASBluetoothListActivity)mContext).resetAdapter();

                    } else {
                        showNoConnectAlertDialog();
                    }

                } else {
                    // A blank name, or a missing or empty address, leads to a prompt whose OK
                    // reopens this dialog with the same arguments. This repeats until the input is
                    // valid or the user cancels.
                    showNoNameAlertDialog(address, device);
                }

            }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();
    }

    private void showNoNameAlertDialog(final String address, final BluetoothDevice device) {

        new AlertDialog.Builder(mContext).setTitle("Message").setMessage("Please enter a name").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showRenameDialog(address, device);
            }
        }).show();
    }

    /**
     * An informational alert only; its OK listener does nothing beyond closing the dialog.
     */
    private void showNoConnectAlertDialog() {

        new AlertDialog.Builder(mContext).setTitle("Message").setMessage("Please pairing").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();
    }


    /**
     * Holds the four row views found once per inflation and stored as the row's tag, so recycled
     * rows skip findViewById.
     */
    private class ViewHolder {
        ImageView imageConnectStatus;
        TextView tvName;
        Button btnPairing;
        Button btnRename;

        public ViewHolder(ImageView imageConnectStatus, TextView tvName, Button btnPairing, Button btnRename) {
            this.imageConnectStatus = imageConnectStatus;
            this.tvName = tvName;
            this.btnPairing = btnPairing;
            this.btnRename = btnRename;
        }
    }

}
