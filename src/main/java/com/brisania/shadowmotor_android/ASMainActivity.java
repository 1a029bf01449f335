/*
 * Main control screen for a Bluetooth peripheral whose connection and commands all go through the
 * shared ASBluetoothManager. On start it subscribes as an Observer, asks for location permission
 * and listens for ACL connect and disconnect broadcasts. On the first start it either opens
 * ASBluetoothListActivity, when no peripheral address is saved, or scans for 5 s, stops, and 1 s
 * later opens that list if no connection came up. The three gate buttons and the three mode
 * switches each write one command and keep exactly one choice selected. Manager notifications
 * arrive through update and are applied on the UI thread.
 */
package com.brisania.shadowmotor_android;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.brisania.shadowmotor_android.Enum.ASGateStatus;
import com.brisania.shadowmotor_android.Enum.ASOdb2;
import com.brisania.shadowmotor_android.Enum.ASSettingAutoSet;
import com.brisania.shadowmotor_android.Utils.AnimationImageView;
import com.brisania.shadowmotor_android.manager.ASBluetoothManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Receives manager notifications through update while between onStart and onStop, and owns the
 * receiver and handler that drive the first-start scan and connection check.
 */
public class ASMainActivity extends AppCompatActivity implements Observer {

    /**
     * Handler message codes: MESSAGE_STOP_SCAN is posted 5000 ms after a scan starts, and handling
     * it posts MESSAGE_CHECK_BLUETOOTH 1000 ms later.
     */
    private final static int MESSAGE_STOP_SCAN = 50002;
    private final static int MESSAGE_CHECK_BLUETOOTH = 50003;

    private Button mBtnValveOn;
    private Button mBtnValveOff;
    private Button mBtnXeF1Exhaust;
    private AnimationImageView mImageViewValveOn;
    private AnimationImageView mImageViewValveOff;
    private AnimationImageView mImageViewXeF1Exhaust;
    private Button mBtnOdb2;
    private Button mBtnAbout;
    private Button mBtnSet;
    private Switch mSwitchRpm;
    private Switch mSwitchSpeed;
    private Switch mSwitchTurboBoost;

    /**
     * Tags the ASSetActivity launch so onActivityResult reacts only to that screen's result.
     */
    private int REQUEST_CODE = 100;

    /**
     * Kept so that showAlertDialog can tell whether a dialog is already on screen and show at most
     * one at a time.
     */
    private AlertDialog mAlertDialog = null;
    /**
     * True until the first-start path has run or the user opens another screen. It picks onStart's
     * branch and gates the automatic opening of the device list.
     */
    private boolean isFirstEnter = true;
    /**
     * Set only for the registration made by restartDiscovery, so onStop unregisters only in that
     * case.
     */
    private boolean isRegistered = false;

    private ScrollView logScroll;
    private TextView logTextView;

    /**
     * Request code passed with the location permission request in onStart.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        logScroll = findViewById(R.id.log_scroll);
        logTextView = findViewById(R.id.log_textView);

        mSwitchRpm = findViewById(R.id.switch_rpm);
        mSwitchSpeed = findViewById(R.id.switch_speed);
        mSwitchTurboBoost = findViewById(R.id.switch_turbo_boost);
        mBtnValveOn = findViewById(R.id.btn_valve_on);
        mBtnValveOff = findViewById(R.id.btn_valve_off);
        mBtnXeF1Exhaust = findViewById(R.id.btn_xe_f1_exhaust);
        mImageViewValveOn = findViewById(R.id.imageview_valve_on);
        mImageViewValveOff = findViewById(R.id.imageview_valve_off);
        mImageViewXeF1Exhaust = findViewById(R.id.imageview_xe_f1_exhaust);
        // Each animation image is turned a further 180 degrees from its layout rotation and stays
        // hidden until a gate choice succeeds or is reloaded.
        mImageViewValveOn.setRotation(mImageViewValveOn.getRotation() + 180);
        mImageViewValveOff.setRotation(mImageViewValveOff.getRotation() + 180);
        mImageViewXeF1Exhaust.setRotation(mImageViewXeF1Exhaust.getRotation() + 180);
        mImageViewValveOn.setVisibility(View.GONE);
        mImageViewValveOff.setVisibility(View.GONE);
        mImageViewXeF1Exhaust.setVisibility(View.GONE);

        mBtnOdb2 = findViewById(R.id.btn_odb2);
        mBtnAbout = findViewById(R.id.btn_about);
        mBtnSet = findViewById(R.id.btn_set);

        // Listeners are installed last because every handler reads the other view fields, which
        // must already be found.
        createSwitchListener();
        createButtonListener();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Register
        ASBluetoothManager.getSharedInstance().addObserver(this);

        // Asking Permission -  Request the sensitive permissions on demand
        int permission = ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        // Android 6 and later deliver Bluetooth scan results only when location permission is
        // granted, so both fine and coarse location are requested when fine is missing.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                    REQUEST_LOCATION_PERMISSION
            );
        }

        // The registration in this branch is not flagged in isRegistered, so onStop leaves it and
        // onDestroy removes it. restartDiscovery registers the same receiver again, flagged, and
        // onStop's unregister then removes both registrations.
        if (isFirstEnter == true) {
            // The adapter must be set before checkIdentifierValue, because that method may start a
            // scan straight away.
            ASBluetoothManager.getSharedInstance().setBTAdapter(this);
            checkIdentifierValue();

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(searchDevices, filter);
        } else {
            // Later starts skip the saved-address check and the timed connection check, and simply
            // restart discovery.
            restartDiscovery();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregister
        ASBluetoothManager.getSharedInstance().deleteObserver(this);
        if (isRegistered) {
            unregisterReceiver(searchDevices);
            isRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            unregisterReceiver(searchDevices);
        } catch (IllegalArgumentException e) {
            // Already gone: onStop unregistered it after restartDiscovery had registered it again.
        }
        isFirstEnter = false;

        // Shuts down the manager's Bluetooth work. Pending handler messages are then dropped, so
        // no scan stop or connection check runs after the activity is gone.
        ASBluetoothManager.getSharedInstance().stopBluetooth();
        myHandler.removeCallbacksAndMessages(null);
        myHandler.removeMessages(MESSAGE_STOP_SCAN);
        myHandler.removeMessages(MESSAGE_CHECK_BLUETOOTH);
    }

    /**
     * Starts manager discovery and registers the ACL receiver, marking the registration so that
     * onStop removes it.
     */
    private void restartDiscovery() {
        ASBluetoothManager.getSharedInstance().startDiscovery();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(searchDevices, filter);
        isRegistered = true;
    }

    private void checkIdentifierValue() {
        // The private "DATA" preferences hold the saved peripheral address under this key, and
        // update compares scanned devices against it. The empty default means no address is saved.
        String sharedPreferencesData = "DATA";
        SharedPreferences sharedPreferences = getSharedPreferences(sharedPreferencesData, Context.MODE_PRIVATE);
        String key = "Peripheral Identifier Value Key";
        // Example: with no saved address on the first start, the device list opens at once. With a
        // saved address, the scan runs, at 5000 ms MESSAGE_STOP_SCAN stops it, and at 6000 ms
        // MESSAGE_CHECK_BLUETOOTH checks whether a connection was made.
        if (sharedPreferences.getString(key, "").equals("") &&
                isFirstEnter == true) {
            isFirstEnter = false;
            showBluetoothDialog();

        } else {
            // Start Scan
            ASBluetoothManager.getSharedInstance().startScan();
            myHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SCAN, 5000);
        }
    }

    private void createSwitchListener() {
        // A setChecked inside these listeners fires another switch's listener, but not the one that
        // is running: CompoundButton does not re-enter it. The rule kept is that exactly one of the
        // three switches stays on.
        mSwitchRpm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Example: Rpm is on and the device is disconnected. If the user taps Speed, Speed's
            // listener sees Rpm on and forces Speed off. If the user taps Rpm off, it is forced
            // back on. The alert shows either way.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean isConnected = ASBluetoothManager.getSharedInstance().isConnectionStatus();
                // While disconnected, the tap is undone. If another switch is on, this one is
                // forced off; if this was the only one on, it is forced back on.
                if (isConnected == false) {
                    if (mSwitchSpeed.isChecked() ||
                            mSwitchTurboBoost.isChecked()) {
                        mSwitchRpm.setChecked(false);
                    } else {
                        mSwitchRpm.setChecked(true);
                    }

                    showAlertDialog("The device may not be paired or can not be found. Please try again later");
                } else {
                    // Only a switch turned on sends a command. The manager's mode, setting and
                    // step fields are assigned before callGattWriteCharacteristic, with ssstep
                    // reset to 0 for each new request.
                    if (isChecked) {
                        ASBluetoothManager.getSharedInstance().willSetWriteCharacteristic();
                        ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.SettingAutoSet;
                        ASBluetoothManager.getSharedInstance().settingAutoSet = ASSettingAutoSet.Rpm;
                        ASBluetoothManager.getSharedInstance().ssstep = 0;
                        boolean isOk = ASBluetoothManager.getSharedInstance().callGattWriteCharacteristic();
                        // On a failed write this switch is turned back off, and the previously
                        // selected switch stays on.
                        if (isOk == false) {
                            mSwitchRpm.setChecked(false);

                            showAlertDialog("The device may not be paired or can not be found. Please try again later");
                        } else {
                            // Turning the others off fires their listeners in the unchecked
                            // branch, where this switch being on means they change nothing.
                            mSwitchSpeed.setChecked(false);
                            mSwitchTurboBoost.setChecked(false);
                        }
                    } else {
                        // Empty branch: another switch is already on, so turning this one off is
                        // allowed. Otherwise the last switch that is on is turned back on.
                        if (mSwitchSpeed.isChecked() ||
                                mSwitchTurboBoost.isChecked()) {
                        } else {
                            mSwitchRpm.setChecked(true);
                        }
                    }
                }
            }
        });

        // Same rules as the Rpm switch, for the Speed setting.
        mSwitchSpeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean isConnected = ASBluetoothManager.getSharedInstance().isConnectionStatus();
                if (isConnected == false) {
                    if (mSwitchRpm.isChecked() ||
                            mSwitchTurboBoost.isChecked()) {
                        mSwitchSpeed.setChecked(false);
                    } else {
                        mSwitchSpeed.setChecked(true);
                    }

                    showAlertDialog("The device may not be paired or can not be found. Please try again later");
                } else {
                    if (isChecked) {
                        ASBluetoothManager.getSharedInstance().willSetWriteCharacteristic();
                        ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.SettingAutoSet;
                        ASBluetoothManager.getSharedInstance().settingAutoSet = ASSettingAutoSet.Speed;
                        ASBluetoothManager.getSharedInstance().ssstep = 0;
                        boolean isOk = ASBluetoothManager.getSharedInstance().callGattWriteCharacteristic();
                        if (isOk == false) {
                            mSwitchSpeed.setChecked(false);

                            showAlertDialog("The device may not be paired or can not be found. Please try again later");
                        } else {
                            mSwitchRpm.setChecked(false);
                            mSwitchTurboBoost.setChecked(false);
                        }
                    } else {
                        if (mSwitchRpm.isChecked() ||
                                mSwitchTurboBoost.isChecked()) {
                        } else {
                            mSwitchSpeed.setChecked(true);
                        }
                    }
                }
            }
        });

        // Same rules as the Rpm switch, for the Turbo setting.
        mSwitchTurboBoost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean isConnected = ASBluetoothManager.getSharedInstance().isConnectionStatus();
                if (isConnected == false) {
                    if (mSwitchRpm.isChecked() ||
                            mSwitchSpeed.isChecked()) {
                        mSwitchTurboBoost.setChecked(false);
                    } else {
                        mSwitchTurboBoost.setChecked(true);
                    }

                    showAlertDialog("The device may not be paired or can not be found. Please try again later");
                } else {
                    if (isChecked) {
                        ASBluetoothManager.getSharedInstance().willSetWriteCharacteristic();
                        ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.SettingAutoSet;
                        ASBluetoothManager.getSharedInstance().settingAutoSet = ASSettingAutoSet.Turbo;
                        ASBluetoothManager.getSharedInstance().ssstep = 0;
                        boolean isOk = ASBluetoothManager.getSharedInstance().callGattWriteCharacteristic();
                        if (isOk == false) {
                            mSwitchTurboBoost.setChecked(false);

                            showAlertDialog("The device may not be paired or can not be found. Please try again later");
                        } else {
                            mSwitchRpm.setChecked(false);
                            mSwitchSpeed.setChecked(false);
                        }
                    } else {
                        if (mSwitchRpm.isChecked() ||
                                mSwitchSpeed.isChecked()) {
                        }else {
                            mSwitchTurboBoost.setChecked(true);
                        }
                    }
                }
            }
        });
    }

    private void createButtonListener() {
        mBtnValveOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the gate button that is already selected does nothing. Selection
                // changes only after the write call reports success.
                if (mBtnValveOn.isSelected() == false) {
                    boolean isConnected = ASBluetoothManager.getSharedInstance().isConnectionStatus();
                    if (isConnected == false) {

                        showAlertDialog("The device may not be paired or can not be found. Please try again later");
                    } else {
                        ASBluetoothManager.getSharedInstance().willSetWriteCharacteristic();
                        ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.GateStatusSet;
                        ASBluetoothManager.getSharedInstance().gateStatus = ASGateStatus.ON;
                        ASBluetoothManager.getSharedInstance().ssstep = 0;
                        boolean isOk = ASBluetoothManager.getSharedInstance().callGattWriteCharacteristic();
                        if (isOk == false) {

                            showAlertDialog("The device may not be paired or can not be found. Please try again later");
                        } else {
                            // Exactly one gate button ends up selected. Only its image is shown
                            // and animated, while the other two are hidden and reset with
                            // reZeroDrawable.
                            mBtnValveOn.setSelected(true);
                            mBtnValveOff.setSelected(false);
                            mBtnXeF1Exhaust.setSelected(false);
                            mImageViewValveOn.setVisibility(View.VISIBLE);
                            mImageViewValveOff.setVisibility(View.GONE);
                            mImageViewXeF1Exhaust.setVisibility(View.GONE);
                            mImageViewValveOn.startAnimation();
                            mImageViewValveOff.reZeroDrawable();
                            mImageViewXeF1Exhaust.reZeroDrawable();

                        }
                    }
                }
            }
        });
        // Same flow as the ON button, sending the OFF gate status.
        mBtnValveOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBtnValveOff.isSelected() == false) {
                    boolean isConnected = ASBluetoothManager.getSharedInstance().isConnectionStatus();
                    if (isConnected == false) {

                        showAlertDialog("The device may not be paired or can not be found. Please try again later");
                    } else {
                        ASBluetoothManager.getSharedInstance().willSetWriteCharacteristic();
                        ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.GateStatusSet;
                        ASBluetoothManager.getSharedInstance().gateStatus = ASGateStatus.OFF;
                        ASBluetoothManager.getSharedInstance().ssstep = 0;
                        boolean isOk = ASBluetoothManager.getSharedInstance().callGattWriteCharacteristic();
                        if (isOk == false) {

                            showAlertDialog("The device may not be paired or can not be found. Please try again later");

                        } else {
                            mBtnValveOn.setSelected(false);
                            mBtnValveOff.setSelected(true);
                            mBtnXeF1Exhaust.setSelected(false);
                            mImageViewValveOn.setVisibility(View.GONE);
                            mImageViewValveOff.setVisibility(View.VISIBLE);
                            mImageViewXeF1Exhaust.setVisibility(View.GONE);
                            mImageViewValveOff.startAnimation();
                            mImageViewValveOn.reZeroDrawable();
                            mImageViewXeF1Exhaust.reZeroDrawable();

                        }
                    }
                }
            }
        });

        // Same flow as the ON button, sending the AUTO gate status.
        mBtnXeF1Exhaust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBtnXeF1Exhaust.isSelected() == false) {
                    boolean isConnected = ASBluetoothManager.getSharedInstance().isConnectionStatus();
                    if (isConnected == false) {

                        showAlertDialog("The device may not be paired or can not be found. Please try again later");
                    } else {
                        ASBluetoothManager.getSharedInstance().willSetWriteCharacteristic();
                        ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.GateStatusSet;
                        ASBluetoothManager.getSharedInstance().gateStatus = ASGateStatus.AUTO;
                        ASBluetoothManager.getSharedInstance().ssstep = 0;
                        boolean isOk = ASBluetoothManager.getSharedInstance().callGattWriteCharacteristic();
                        if (isOk == false) {

                            showAlertDialog("The device may not be paired or can not be found. Please try again later");
                        } else {

                            mBtnValveOn.setSelected(false);
                            mBtnValveOff.setSelected(false);
                            mBtnXeF1Exhaust.setSelected(true);
                            mImageViewValveOn.setVisibility(View.GONE);
                            mImageViewValveOff.setVisibility(View.GONE);
                            mImageViewXeF1Exhaust.setVisibility(View.VISIBLE);
                            mImageViewXeF1Exhaust.startAnimation();
                            mImageViewValveOn.reZeroDrawable();
                            mImageViewValveOff.reZeroDrawable();
                        }
                    }
                }
            }
        });

        mBtnOdb2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing isFirstEnter makes the next onStart take the restartDiscovery branch,
                // and stops the pending connection check from opening the device list.
                isFirstEnter = false;

                Intent intent = new Intent();
                intent.setClass(ASMainActivity.this, ASOdb2Activity.class);
                startActivity(intent);
            }
        });

        mBtnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFirstEnter = false;

                Intent intent = new Intent();
                intent.setClass(ASMainActivity.this, ASAboutActivity.class);
                startActivity(intent);
            }
        });

        mBtnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFirstEnter = false;

                Intent intent = new Intent();
                intent.setClass(ASMainActivity.this, ASSetActivity.class);
                // Started for a result, so onActivityResult can reload the gate and mode controls
                // when this screen reports success.
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }

    /**
     * Opens the device list screen. It is used both when no address is saved and when the timed
     * connection check finds no connection.
     */
    private void showBluetoothDialog() {
        Intent intent = new Intent();
        intent.setClass(this, ASBluetoothListActivity.class);
        startActivity(intent);
    }

    private void showAlertDialog(String message) {
        // A new dialog is built only when none is showing, so messages that arrive while one is
        // visible are dropped. The empty OK handler relies on AlertDialog buttons dismissing the
        // dialog.
        if (mAlertDialog == null || mAlertDialog.isShowing() == false) {
            mAlertDialog = new AlertDialog.Builder(ASMainActivity.this)
                    .setTitle("Message")
                    .setMessage(message)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).show();
        }
    }


    /**
     * Applies the manager's gateStatus only when the matching button is not already selected, so a
     * running animation is not restarted. Unlike the click handlers, it does not reset the other
     * images. Any other value leaves the UI as it is, but the flag below is still cleared.
     */
    private void reloadGateStatus() {
        ASGateStatus gateStatus = ASBluetoothManager.getSharedInstance().gateStatus;
        if (gateStatus == ASGateStatus.ON &&
                mBtnValveOn.isSelected() == false) {
            mBtnValveOn.setSelected(true);
            mBtnValveOff.setSelected(false);
            mBtnXeF1Exhaust.setSelected(false);
            mImageViewValveOn.setVisibility(View.VISIBLE);
            mImageViewValveOff.setVisibility(View.GONE);
            mImageViewXeF1Exhaust.setVisibility(View.GONE);
            mImageViewValveOn.startAnimation();
        } else if (gateStatus == ASGateStatus.OFF &&
                mBtnValveOff.isSelected() == false) {
            mBtnValveOn.setSelected(false);
            mBtnValveOff.setSelected(true);
            mBtnXeF1Exhaust.setSelected(false);
            mImageViewValveOn.setVisibility(View.GONE);
            mImageViewValveOff.setVisibility(View.VISIBLE);
            mImageViewXeF1Exhaust.setVisibility(View.GONE);
            mImageViewValveOff.startAnimation();
        } else if (gateStatus == ASGateStatus.AUTO &&
                mBtnXeF1Exhaust.isSelected() == false) {
            mBtnValveOn.setSelected(false);
            mBtnValveOff.setSelected(false);
            mBtnXeF1Exhaust.setSelected(true);
            mImageViewValveOn.setVisibility(View.GONE);
            mImageViewValveOff.setVisibility(View.GONE);
            mImageViewXeF1Exhaust.setVisibility(View.VISIBLE);
            mImageViewXeF1Exhaust.startAnimation();
        }

        ASBluetoothManager.getSharedInstance().isFirstGateDefaultSelect = false;
    }

    /**
     * Each setChecked fires that switch's listener. When a switch goes from off to on while
     * connected, its listener writes the command again. Setting the chosen switch first lets the
     * following setChecked(false) calls find it on and change nothing more.
     */
    private void reloadSettingAutoSet() {
        ASSettingAutoSet settingAutoSet = ASBluetoothManager.getSharedInstance().settingAutoSet;
        if (settingAutoSet == ASSettingAutoSet.Rpm) {
            mSwitchRpm.setChecked(true);
            mSwitchSpeed.setChecked(false);
            mSwitchTurboBoost.setChecked(false);
        } else if (settingAutoSet == ASSettingAutoSet.Speed) {
            mSwitchRpm.setChecked(false);
            mSwitchSpeed.setChecked(true);
            mSwitchTurboBoost.setChecked(false);
        } else if (settingAutoSet == ASSettingAutoSet.Turbo) {
            mSwitchRpm.setChecked(false);
            mSwitchSpeed.setChecked(false);
            mSwitchTurboBoost.setChecked(true);
        }
    }

    ////////////////////////////////////////////////////
    // Tracks ACL connection changes of the currently selected device
    private final BroadcastReceiver searchDevices = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothDevice BTDevice = ASBluetoothManager.getSharedInstance().getBTDevice();
            // No device is selected yet, so there is nothing to track.
            if (BTDevice == null) {
                return;
            }
            if (device.getAddress().equals(BTDevice.getAddress()) == false) {
                return;
            }

            // A requested disconnect and a finished disconnect both mark the connection as down.
            if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
            {
                ASBluetoothManager.getSharedInstance().setConnectionStatus(true);
            }
            else if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action))
            {
                ASBluetoothManager.getSharedInstance().setConnectionStatus(false);
            }
            else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
                ASBluetoothManager.getSharedInstance().setConnectionStatus(false);
            }
        }
    };

    ////////////////////////////////////////////////////
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Ends the 5 s scan window and gives the connection 1000 ms more before the
                    // check.
                    case MESSAGE_STOP_SCAN: {
                        ASBluetoothManager.getSharedInstance().stopScan();
                        myHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_BLUETOOTH, 1000);
                        break;
                    }
                    case MESSAGE_CHECK_BLUETOOTH:
                        BluetoothDevice BTDevice = ASBluetoothManager.getSharedInstance().getBTDevice();
                        boolean isConnected = false;
                        // Without a selected device the connection counts as down, whatever the
                        // manager's status says.
                        if (BTDevice != null) {
                            isConnected = ASBluetoothManager.getSharedInstance().isConnectionStatus();
                        }
                        // Opens the device list at most once, and only if the user has not already
                        // left for another screen.
                        if (isConnected == false && isFirstEnter == true) {
                            isFirstEnter = false;
                            showBluetoothDialog();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    MyHandler myHandler = new MyHandler();

    ////////////////////////////////////////////////////
    @Override
    public void update(Observable o, Object arg) {
        final String notifyStr = (String) arg;
        if (notifyStr.equals("SetValveOnButtonSelected")) {
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        } else if (notifyStr.equals("SetValveOffButtonSelected")) {
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        } else if (notifyStr.equals("SetXeF1ExhaustButtonSelected")) {
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        } else if (notifyStr.equals("SetRpmSettingValue")) {
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        } else if (notifyStr.equals("SetSpeedSettingValue")) {
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        } else if (notifyStr.equals("SetTurboSettingValue")) {
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        } else if (notifyStr.equals("SetRpmSwitchSelected")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The gate controls are reloaded first. Each switch change then goes through
                    // its listener, which may send a write when connected and the switch was off.
                    reloadGateStatus();
                    mSwitchRpm.setChecked(true);
                    mSwitchSpeed.setChecked(false);
                    mSwitchTurboBoost.setChecked(false);
                }
            });
        } else if (notifyStr.equals("SetSpeedSwitchSelected")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    reloadGateStatus();
                    mSwitchRpm.setChecked(false);
                    mSwitchSpeed.setChecked(true);
                    mSwitchTurboBoost.setChecked(false);
                }
            });
        } else if (notifyStr.equals("SetTurboBoostSwitchSelected")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    reloadGateStatus();
                    mSwitchRpm.setChecked(false);
                    mSwitchSpeed.setChecked(false);
                    mSwitchTurboBoost.setChecked(true);
                }
            });
        } else if (notifyStr.equals("ShowErrorDialog")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showAlertDialog("Error");
                }
            });
        }
        else if (notifyStr.equals("ReloadBluetoothDeviceArrayList")){
            runOnUiThread(new Runnable() {
                public void run() {
                    // Each scanned device is compared with the saved address. On a match the scan
                    // stops, the step and error counters are reset, a default gate-status read is
                    // set up, and then the connection starts. Other devices are ignored.
                    BluetoothDevice device = ASBluetoothManager.getSharedInstance().currentScanBluetoothDevice;
                    String sharedPreferencesData = "DATA";
                    SharedPreferences sharedPreferences = getSharedPreferences(sharedPreferencesData, Context.MODE_PRIVATE);
                    String key = "Peripheral Identifier Value Key";
                    String address = sharedPreferences.getString(key, "");
                    if (device.getAddress().equals(address)) {
                        ASBluetoothManager.getSharedInstance().stopScan();
                        ASBluetoothManager.getSharedInstance().ssstep = 0;
                        ASBluetoothManager.getSharedInstance().errorCount = 0;
                        ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.GateStatusDefaultGet;
                        ASBluetoothManager.getSharedInstance().connectDevice(device);
                    }
                } });
        }
        else if (notifyStr.equals("ChangeLog")){
            runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        // The whole manager log replaces the text each time, so the view always
                        // shows the full log rather than appending to it.
                        String logStr = ASBluetoothManager.getSharedInstance().getLogStr();
                        logTextView.setText(logStr);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                } });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from ASSetActivity counts. getBoolean returns false when "isOk" is
        // missing, so the controls are reloaded only when the flag was set true and the connection
        // is up.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            boolean isOk = bundle.getBoolean("isOk");
            boolean isConnectionStatus = ASBluetoothManager.getSharedInstance().isConnectionStatus();
            if (isOk == true && isConnectionStatus == true) {
                reloadGateStatus();
                reloadSettingAutoSet();
            }
        }
    }

    /**
     * The back key ends the whole app process at once instead of finishing the activity, while
     * every other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                android.os.Process.killProcess(android.os.Process.myPid());
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;

    }

}
