/*
 * Lists nearby Bluetooth devices in a small window that closes when a touch lands outside it or is
 * released on its root layout. onStart subscribes to the shared ASBluetoothManager and starts its
 * scan. Five seconds later the handler stops that scan, takes the manager's device list as the
 * shown list and starts classic discovery, which then repeats one second after each round ends. In
 * rounds after the first, found devices collect in a temp list, and when the round finishes they
 * are merged into the shown list. Manager notifications replace or clear the list, and onStop
 * undoes the scan, the pending messages, the receiver and the observer.
 */
package com.brisania.shadowmotor_android;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brisania.shadowmotor_android.adapter.ASBluetoothListAdapter;
import com.brisania.shadowmotor_android.manager.ASBluetoothManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ASBluetoothListActivity extends AppCompatActivity implements Observer {

    private LinearLayout mActivityBluetooth;
    private ListView mListView;
    private ASBluetoothListAdapter mBluetoothListAdapter;

    /**
     * The list shown on screen. The stop-scan step and ReloadBluetoothDeviceArrayList reassign it
     * from the manager, so from then on it refers to the same list object the manager's field held.
     */
    private ArrayList<BluetoothDevice> bluetoothDeviceArrayList = new ArrayList<>();
    /**
     * Holds the devices found in the current discovery round after the first. It is cleared when a
     * round starts and merged into the shown list when the round finishes.
     */
    private ArrayList<BluetoothDevice> bluetoothDeviceArrayListTemp = new ArrayList<>();

    public String DeviceName = "Autojaw";

    /**
     * These are the what codes for MyHandler and only need to differ from each other.
     */
    private final static int MESSAGE_RESTART_DISCOVERY = 50001;
    private final static int MESSAGE_STOP_SCAN = 50002;

    /**
     * Request code sent with the location permission prompt.
     */
    private final static int REQUEST_LOCATION_PERMISSION = 1;

    /**
     * Stays true until the first discovery round finishes. In that round, found devices go
     * straight into the shown list; in later rounds they go to the temp list instead.
     */
    private boolean isFirstDiscovery = true;

    /**
     * Lets restartDiscovery register searchDevices only once, and lets onStop unregister only a
     * receiver that was registered.
     */
    private boolean isRegistered = false;

    /**
     * The handler is created while the activity is built on the main thread, so its messages run
     * on the UI thread where the list and views change.
     */
    MyHandler myHandler = new MyHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_list);

        mActivityBluetooth = findViewById(R.id.activity_bluetooth);
        mActivityBluetooth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A release anywhere on the root layout closes the list. Returning true consumes
                // every touch the layout gets, which is what lets ACTION_UP reach it.
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    finish();
                }
                return true;
            }
        });
        mListView = findViewById(R.id.list_view_bluetooth);

        // Seeds the list with the manager's current device, if there is one, so it shows before
        // any scan results arrive.
        BluetoothDevice BTDevice = ASBluetoothManager.getSharedInstance().getBTDevice();
        if(BTDevice != null){
            bluetoothDeviceArrayList.add(BTDevice);
        }

        resetAdapter();

        // Bluetooth discovery results depend on location permission on many Android versions. The
        // scan in onStart starts whether or not the permission is granted.
        int permission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION_PERMISSION
            );
        }

        // NOT_TOUCH_MODAL passes touches outside this window to whatever lies behind it.
        // WATCH_OUTSIDE_TOUCH still sends this activity an ACTION_OUTSIDE event for those touches,
        // and onTouchEvent uses it to close the list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ASBluetoothManager.getSharedInstance().addObserver(this);

        ASBluetoothManager.getSharedInstance().startScan();
        // After five seconds, MESSAGE_STOP_SCAN ends the manager's scan and starts the discovery
        // loop.
        myHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SCAN,5000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ASBluetoothManager.getSharedInstance().stopScan();
        // Drops a pending stop or restart so neither can restart discovery after the screen is
        // gone. onStart sends the stop again.
        myHandler.removeMessages(MESSAGE_STOP_SCAN);
        myHandler.removeMessages(MESSAGE_RESTART_DISCOVERY);

        // Unregistering a receiver that was never registered throws, which is why the flag is
        // checked first.
        if(isRegistered) {
            unregisterReceiver(searchDevices);
            isRegistered = false;
        }
        ASBluetoothManager.getSharedInstance().deleteObserver(this);

    }

    /**
     * Receives adapter state, bond, found and discovery start and finish broadcasts while
     * registered. A receiver registered without a handler runs on the main thread, so it edits the
     * lists and views directly.
     */
    private final BroadcastReceiver searchDevices = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    || BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Only adapter state broadcasts carry EXTRA_STATE, so a bond broadcast yields
                // ERROR here.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }

                // Bond changes, which carry the device, only matter for the manager's current
                // device, which is matched by address.
                BluetoothDevice BTDevice = ASBluetoothManager.getSharedInstance().getBTDevice();
                // Adapter state broadcasts carry no device, so this is null for them and the bond
                // handling is skipped.
                BluetoothDevice nBTDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (nBTDevice != null) {
                    switch (nBTDevice.getBondState()){
                        case BluetoothDevice.BOND_BONDING:// 正在配对
                            Log.d("ASBluetoothListActivity", "正在配對......");
                            if (BTDevice != null) {
                                ASBluetoothManager.getSharedInstance().BTDeviceName = BTDevice.getName();
                            }
                            break;
                        case BluetoothDevice.BOND_BONDED:// 配对结束
                            Log.d("ASBluetoothListActivity", "完成配對");
                            // When the manager's device finishes bonding, the manager is marked
                            // connected, takes that device's name, and the list is redrawn.
                            if (BTDevice != null && nBTDevice.getAddress().equals(BTDevice.getAddress())) {
                                ASBluetoothManager.getSharedInstance().setConnectionStatus(true);
                                ASBluetoothManager.getSharedInstance().BTDeviceName = BTDevice.getName();
                                resetAdapter();
                            }

                            break;
                        case BluetoothDevice.BOND_NONE:// 取消配对/未配对
                            Log.d("ASBluetoothListActivity", "取消配對");

                            // When the manager's device loses its bond, the manager is marked not
                            // connected and the list is redrawn.
                            if (BTDevice != null && nBTDevice.getAddress().equals(BTDevice.getAddress())) {
                                ASBluetoothManager.getSharedInstance().setConnectionStatus(false);
                                resetAdapter();
                            }
                        default:
                            break;
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // A new round starts with an empty temp list, and the shown list stays unchanged
                // until the round ends.
                bluetoothDeviceArrayListTemp.clear();
                resetAdapter();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The first round's devices were already added to the shown list as they were
                // found, so here only the flag changes.
                if(isFirstDiscovery){
                    isFirstDiscovery = false;
                }else{
                    try {
                        BluetoothDevice BTDevice =
                                ASBluetoothManager.getSharedInstance().getBTDevice();
                        // Loops over a copy because entries are removed from the shown list inside
                        // the loop. contains compares devices with BluetoothDevice.equals, which
                        // compares addresses. For example, with shown [A, B, C], the manager's
                        // device B and temp [A, D]: A stays because it was seen, B stays as the
                        // current device, and C is removed. The next loop then appends D, giving
                        // [A, B, D].
                        for (BluetoothDevice bluetoothDevice :
                                new ArrayList<>(bluetoothDeviceArrayList)) {
                            if (bluetoothDeviceArrayListTemp.contains(bluetoothDevice)) {
                                // 保留
                            } else {
                                if (BTDevice == null) {
                                    bluetoothDeviceArrayList.remove(bluetoothDevice);
                                } else {
                                    if (BTDevice != null && bluetoothDevice.getAddress().equals(
                                            BTDevice.getAddress())) {
                                        // 保留
                                    } else {
                                        bluetoothDeviceArrayList.remove(bluetoothDevice);
                                    }
                                }
                            }
                        }
                        // Appends devices from the temp list that are not already shown, keeping
                        // the existing order.
                        for(BluetoothDevice bluetoothDevice :
                                bluetoothDeviceArrayListTemp){
                            if(bluetoothDeviceArrayList.contains(bluetoothDevice)){
                                // 保留
                            }else{
                                bluetoothDeviceArrayList.add(bluetoothDevice);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    resetAdapter();
                }
                // Each finished round, including the first, schedules the next one, so discovery
                // keeps looping until onStop removes this message.
                myHandler.sendEmptyMessageDelayed(MESSAGE_RESTART_DISCOVERY,1000);

            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice nBTDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // In the first round each new device shows at once. Later rounds buffer devices in
                // the temp list, so the shown list changes only once per round.
                if (isFirstDiscovery) {
                    if(!bluetoothDeviceArrayList.contains(nBTDevice)) {
                        bluetoothDeviceArrayList.add(nBTDevice);
                        resetAdapter();
                    }

                }else{
                    if(!bluetoothDeviceArrayListTemp.contains(nBTDevice)){
                        bluetoothDeviceArrayListTemp.add(nBTDevice);
                    }
                }
            }
        }
    };

    /**
     * Starts a discovery round through the manager, then registers the receiver on the first call
     * only.
     */
    private void restartDiscovery() {
        ASBluetoothManager.getSharedInstance().startDiscovery();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // Registered once until onStop; later rounds only restart discovery.
        if (!isRegistered) {
            registerReceiver(searchDevices, filter);
        }

        isRegistered = true;
    }

    /**
     * Builds a fresh adapter each time, so a bluetoothDeviceArrayList that was reassigned to
     * another list object is picked up. An empty list disables the list view and its scrollbar.
     */
    public void resetAdapter(){
        mBluetoothListAdapter = new ASBluetoothListAdapter(ASBluetoothListActivity.this,bluetoothDeviceArrayList);
        mListView.setAdapter(mBluetoothListAdapter);
        mBluetoothListAdapter.notifyDataSetChanged();
        if(bluetoothDeviceArrayList.size() == 0) {
            mListView.setEnabled(false);
            mListView.setVerticalScrollBarEnabled(false);
        }
        else {
            mListView.setEnabled(true);
            mListView.setVerticalScrollBarEnabled(true);
        }
    }

    /**
     * Saves value under a fixed key in the private DATA preferences. commit writes on the calling
     * thread before it returns.
     */
    public void setPeripheralIdentifierValue(String value) {
        SharedPreferences prefs = getSharedPreferences("DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Peripheral Identifier Value Key", value);
        editor.commit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        // ACTION_OUTSIDE arrives because onCreate set WATCH_OUTSIDE_TOUCH. Every other event gets
        // the default handling.
        switch (touchevent.getAction()) {
            case MotionEvent.ACTION_OUTSIDE:
                finish();
                return true;
        }
        return super.onTouchEvent(touchevent);
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage (Message msg) {
            try {
                switch (msg.what) {
                    case MESSAGE_RESTART_DISCOVERY:
                        restartDiscovery();
                        break;
                    case MESSAGE_STOP_SCAN:
                        ASBluetoothManager.getSharedInstance().stopScan();
                        // From here on, the receiver's removals and additions edit the manager's
                        // list object.
                        bluetoothDeviceArrayList = ASBluetoothManager.getSharedInstance()
                                .bluetoothDeviceArrayList;
                        resetAdapter();
                        // Discovery begins only after the manager's scan has been stopped.
                        restartDiscovery();
                        break;
                }
            } catch (Exception e) {
                // A failure in either step is printed and that message is dropped, and nothing
                // reschedules it.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // arg is cast to String, so notifiers must pass a String, and any other text is ignored.
        // Observable calls update on the notifying thread, which is why list changes are posted
        // with runOnUiThread.
        final String notifyStr = (String) arg;
        if(notifyStr.equals("ReloadBluetoothDeviceArrayList")){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bluetoothDeviceArrayList = ASBluetoothManager.getSharedInstance()
                            .bluetoothDeviceArrayList;
                    resetAdapter();
                }
            });
        }else if(notifyStr.equals("ReloadCurrentBluetoothDevice")){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice nBTDevice = ASBluetoothManager.getSharedInstance()
                            .getBTDevice();
                    if(nBTDevice == null){
                        // Clearing empties the list object in place, and after a reassignment that
                        // object is the manager's list.
                        bluetoothDeviceArrayList.clear();
                    }
                    resetAdapter();
                }
            });
        }
    }
}
