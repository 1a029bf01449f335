/*
 * Runs a Bluetooth LE link to one peripheral and reports every change to observers as a String
 * event key. connectDevice opens GATT. The callback then discovers services, enables notifications
 * on the CAN_CONF characteristic and writes requests to CAN_DATA. Each notification is decoded by
 * the current odb2 state, which also picks the next request. While connected and not in set mode,
 * a Handler restarts a read chain every five seconds: default gate, gate, three setting values,
 * then auto mode. Set commands pause that chain while isSetWriteCharacteristic is true. A 100 ms
 * watchdog tears the link down and rescans when the GATT handle is gone or the adapter is off.
 */
package com.brisania.shadowmotor_android.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brisania.shadowmotor_android.Enum.ASGateStatus;
import com.brisania.shadowmotor_android.Enum.ASGateStatusDefault;
import com.brisania.shadowmotor_android.Enum.ASOdb2;
import com.brisania.shadowmotor_android.Enum.ASSettingAutoSet;
import com.brisania.shadowmotor_android.Enum.ASSettingValueGet;
import com.brisania.shadowmotor_android.Enum.ASSettingValueSet;
import com.brisania.shadowmotor_android.Utils.SensorTag;

import java.io.Console;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.UUID;

/**
 * Observers receive a String argument naming the event, such as ChangeLog, ShowErrorDialog or
 * SetRpmSettingValue. Each notify is preceded by setChanged, because java.util.Observable ignores
 * notifyObservers while its changed flag is clear.
 */
public class ASBluetoothManager extends Observable {
	/**
	 * Built eagerly when the class loads, which also builds myHandler on that same thread.
	 */
	private static final ASBluetoothManager mSharedInstance = new ASBluetoothManager();

	public static ASBluetoothManager getSharedInstance() {
	    return mSharedInstance;
	}

	/**
	 * Message ids for myHandler. Only what is set, so removeMessages with an id cancels every
	 * pending timer of that kind. Each id is one delayed step of the read, set, rename or
	 * connection-watch chains.
	 */
	private static final int MESSAGE_ERROR_DELAY_WRITE_CHARACTERISTIC = 60001;
    private static final int MESSAGE_SETTING_VALUE_SET_DELAY_WRITE_CHARACTERISTIC = 60002;
    private static final int MESSAGE_RELOAD_GET_WRITE_CHARACTERISTIC = 60003;
    private static final int MESSAGE_RENAME_WRITE_CHARACTERISTIC = 60004;
    private static final int MESSAGE_DELAY_CONNECT = 60005;
    private static final int MESSAGE_WAIT_GET_WRITE_CHARACTERISTIC = 60006;
    private static final int MESSAGE_WAIT_CHECK_IS_CONNECTED = 60007;
    private static final int MESSAGE_WAIT_CHECK_IS_DISCONNECTED = 60008;
    private static final int MESSAGE_DELAY_GET_WRITE_CHARACTERISTIC = 60009;
    public Handler handler;
    public Console console;
    public boolean scanning;
    /**
     * The standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral push CAN_CONF changes to
     * onCharacteristicChanged.
     */
    public UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Filled from the device name on each new connection and sent as the AT+NAME payload in the
     * rename step, so callers set it before starting a rename.
     */
    public String BTDeviceName = "";
    /**
     * Setup step for setServiceCharacteristic: 0 enables notifications, 1 sends the first request,
     * and any higher value does nothing.
     */
    public int ssstep = 0;
    /**
     * Retries used by the current read step. It is reset to 0 on each good reply, on each new read
     * cycle and on each rescan.
     */
    public int errorCount = 0;
    /**
     * Shared by the encoder and the decoder. It picks the request gattWriteCharacteristic sends,
     * and the next CAN_CONF notification is parsed under whatever state holds when it arrives.
     */
    public ASOdb2 odb2 = ASOdb2.BoostGet;
    public ASGateStatus gateStatus = ASGateStatus.None;
    public ASGateStatusDefault gateStatusDefault = ASGateStatusDefault.None;
    public ASSettingValueGet settingValueGet = ASSettingValueGet.Rpm;
    public ASSettingValueSet settingValueSet = ASSettingValueSet.Rpm;
    public ASSettingAutoSet settingAutoSet = ASSettingAutoSet.None;
    private BluetoothAdapter BTAdapter;
    /**
     * Setting values are kept as decimal strings. The read chain overwrites them with the device's
     * values, and the setters supply what SettingValueSet sends.
     */
    private String rpmSettingValue = "1000";
    private String speedSettingValue = "20";
    private String turboSettingValue = "1";
    /**
     * Live values decoded from BoostGet, RpmGet and ThrottleGet replies; this class only writes
     * them.
     */
    private String boost = "";
    private String rpm = "";
    private String throttle = "";
    private int faultCodeCount = 0;
    private Activity mActivity;
    private BluetoothGatt BTGatt;
    private BluetoothDevice BTDevice;
    /**
     * Cleared and refilled on every fault code reply; getFaultCodeArray hands out this same list.
     */
    private ArrayList<String> faultCodeArray = new ArrayList<String>();
    /**
     * Set true as soon as connectGatt is called, before the link is up. It is cleared by
     * disconnectGatt, by a failed callGattWriteCharacteristic or by the watchdog, and both
     * watchdog checks act on it.
     */
    private boolean isConnectionStatus = false;
    /**
     * Set mode. Read requests and read replies are handled only while it is false, and set
     * requests and set replies only while it is true. With the wrong value, nothing is sent and
     * the reply is ignored.
     */
    private boolean isSetWriteCharacteristic = false;
    /**
     * Set true on every connectDevice call; this class does not read them.
     */
    public boolean isFirstGateDefaultSelect = false;
    public boolean isFirstRpmSettingValue = false;
    public boolean isFirstSpeedSettingValue = false;
    public boolean isFirstTurboSettingValue = false;
    public ArrayList<BluetoothDevice> bluetoothDeviceArrayList = new ArrayList<BluetoothDevice>();
    public BluetoothDevice currentScanBluetoothDevice = null;
    /**
     * All waits are milliseconds for sendEmptyMessageDelayed. errorWaitSec spaces retries,
     * reloadWaitSec5 is the read-cycle and rescan period, checkDisconnectWaitSec is the watchdog
     * tick, and checkValueGetDelaySec is the gap between read steps.
     */
    private long errorWaitSec = 1000;
    private long reloadWaitSec = 1000;
    private long reloadWaitSec2 = 2000;
    private long reloadWaitSec3 = 3000;
    private long reloadWaitSec5 = 5000;
    private long reloadWaitSec10 = 10000;
    private long checkDisconnectWaitSec = 100;
    private long checkSettingValueSetDelaySec = 100;
    private long checkValueGetDelaySec = 500;
    private DecimalFormat decimal = new DecimalFormat("+0.00;-0.00");
    /**
     * Marked true, with lastSendDataTime stamped, after a write outside set mode or when not
     * already marked. It is cleared when a CAN_CONF notification arrives in set mode.
     */
    private boolean isSetWriteReadyGetData = false;
    private long lastSendDataTime = 0;
    /**
     * Rolling text log kept near 6000 characters by changeLog and read through getLogStr.
     */
    private String logStr = "";
    
    class MyHandler extends Handler {
        /**
         * Every delayed step of every chain runs here. An exception from a GATT call is printed
         * and ends only that step, so the looper keeps running.
         */
        public void handleMessage(Message msg) {
        	try {
	            switch (msg.what) {
	                // Retries and the delayed read step all resend whatever request odb2 and the
	                // set flag select at the time the message fires.
	                case MESSAGE_ERROR_DELAY_WRITE_CHARACTERISTIC:
	                    gattWriteCharacteristic(BTGatt);
	                    break;
	                case MESSAGE_SETTING_VALUE_SET_DELAY_WRITE_CHARACTERISTIC:
	                    gattWriteCharacteristic(BTGatt);
	                    break;
	                // Second phase of a rename, queued 100 ms after the AT+NAME write.
	                case MESSAGE_RENAME_WRITE_CHARACTERISTIC:
	                    odb2 = ASOdb2.RenameCall;
	                    gattWriteCharacteristic(BTGatt);
	                    break;
	                case MESSAGE_DELAY_CONNECT:
	                    connectDevice(BTDevice);
	                    break;
	                // Reposts itself before doing anything else, so the cycle repeats every 5 s
	                // while connected. In set mode it only waits. A restart resets ssstep to 0, so
	                // setServiceCharacteristic rewrites the notification descriptor, and
	                // onDescriptorWrite then sends GateStatusDefaultGet.
	                case MESSAGE_RELOAD_GET_WRITE_CHARACTERISTIC:
		                if (isConnectionStatus) {
		                    myHandler.sendEmptyMessageDelayed(MESSAGE_RELOAD_GET_WRITE_CHARACTERISTIC, reloadWaitSec5);
		                    if (!isSetWriteCharacteristic) {
		                        ssstep = 0;
		                        errorCount = 0;
		                        odb2 = ASOdb2.GateStatusDefaultGet;
		                        setServiceCharacteristic(BTGatt);
		                    }
		                }
	                    break;
	                case MESSAGE_WAIT_GET_WRITE_CHARACTERISTIC:
	                    // Ends set mode one second after the RenameCall command was written,
	                    // whether or not a reply came.
	                    isSetWriteCharacteristic = false;
	                    break;
	                case MESSAGE_WAIT_CHECK_IS_CONNECTED:
	                    // Runs 5 s after a rescan. While still disconnected, the stop-and-rescan
	                    // cycle repeats, so this check recurs every 5 s until connectDevice or
	                    // setConnectionStatus raises the flag.
	                    if (!isConnectionStatus) {
	                        // stopBluetooth removes every pending message, so reCheckConnectStatus
	                        // must come after it. The other order would cancel the connected check
	                        // it schedules.
	                        stopBluetooth();
	                        setChanged();
	                        notifyObservers("ChangeConnectStatus");
	                        clearChanged();
	                        reCheckConnectStatus();
	                    }
	                    else {
	                        // connectDevice has started both chains already: restart them, not a
	                        // second pair.
	                        myHandler.removeMessages(MESSAGE_RELOAD_GET_WRITE_CHARACTERISTIC);
	                        myHandler.removeMessages(MESSAGE_WAIT_CHECK_IS_DISCONNECTED);
	                    	myHandler.sendEmptyMessageDelayed(MESSAGE_RELOAD_GET_WRITE_CHARACTERISTIC, reloadWaitSec5);
	                        myHandler.sendEmptyMessageDelayed(MESSAGE_WAIT_CHECK_IS_DISCONNECTED, checkDisconnectWaitSec);
                        }
	                    break;
	                case MESSAGE_WAIT_CHECK_IS_DISCONNECTED:
	                    // BTGatt becomes null when onConnectionStateChange drops the handle. A
	                    // disabled adapter counts as the same loss.
	                    if (BTGatt == null || !BTAdapter.isEnabled()) {
	                        isConnectionStatus = false;
	                        BTDevice = null;
	                        setChanged();
	                        notifyObservers("ReloadCurrentBluetoothDevice");
	                        clearChanged();
	                    }
	                    if (!isConnectionStatus) {
	                        stopBluetooth();
	                        setChanged();
	                        notifyObservers("ChangeConnectStatus");
	                        clearChanged();
	                        reCheckConnectStatus();
	                    }
	                    else {
	                    	// Still connected, so the watchdog reposts itself for the next 100 ms
	                    	// tick.
	                    	myHandler.sendEmptyMessageDelayed(MESSAGE_WAIT_CHECK_IS_DISCONNECTED, checkDisconnectWaitSec);
                        }
	                    break;
	                case MESSAGE_DELAY_GET_WRITE_CHARACTERISTIC:
	                    // Next step of the read chain, queued 500 ms after the previous good
	                    // reply.
	                    gattWriteCharacteristic(BTGatt);
	                    break;
	            }
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }
    }
    
    /**
     * The no-argument Handler constructor ties it to the Looper of the constructing thread, here
     * the thread that builds the shared instance.
     */
    MyHandler myHandler = new MyHandler();
    
    private void reCheckConnectStatus() {
    	// Drops the held device, cancels any queued read step and starts a fresh LE scan. Nothing
    	// here reconnects: new devices reach observers as ReloadBluetoothDeviceArrayList, and a
    	// connection starts only through connectDevice. The connected check follows 5 s later.
    	myHandler.removeMessages(MESSAGE_DELAY_GET_WRITE_CHARACTERISTIC);
        changeLog("reCheckConnectStatus");
        bluetoothDeviceArrayList.clear();
        BTDevice = null;
        errorCount = 0;
        startScan();
        myHandler.sendEmptyMessageDelayed(MESSAGE_WAIT_CHECK_IS_CONNECTED, reloadWaitSec5);
    }
    
    private void changeLog(byte[] nval, String msg) {
        // At 6000 characters or more, the oldest 1000 are dropped before appending. For example,
        // 6040 becomes 5040 and then grows by one entry. Each entry is written twice, once plain
        // and once with a millisecond timestamp, and observers then get ChangeLog.
        Log.d(msg + " = ", ASDirector.bytesToHex(nval));
        if (logStr.length() >= 6000) {
            logStr = logStr.substring(1000);
        }
        logStr += msg + " = " + ASDirector.bytesToHex(nval) + "\n";
        logStr += msg + " Time = " + System.currentTimeMillis() + "\n\n";
        setChanged();
        notifyObservers("ChangeLog");
        clearChanged();
    }
    
    private void changeLog(String msg) {
        // Same trimming and double entry as the byte overload. Every string message, status events
        // included, goes to Logcat under the Receive Data tag.
        Log.d("Receive Data = ", msg);
        if (logStr.length() >= 6000) {
            logStr = logStr.substring(1000);
        }
        logStr += msg + "\n";
        logStr += msg + "\u00a0Time = " + System.currentTimeMillis() + "\n\n";
        setChanged();
        notifyObservers("ChangeLog");
        clearChanged();
    }
    
    // Bluetooth
    
    public BluetoothGattCallback GattCallback = new BluetoothGattCallback() {
        
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any non-success status, or any state other than connected, disconnects and closes
            // this GATT handle. The held handle is dropped, so the watchdog sees the link gone.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Discovery completes in onServicesDiscovered, which starts the notification
                    // setup.
                    gatt.discoverServices();
                } else {
                    gatt.disconnect();
                    gatt.close();
                    // The field is cleared only when it holds this same handle, so a late callback
                    // from an older connection cannot drop a newer one.
                    if (gatt == BTGatt) {
                        BTGatt = null;
                    }
                }
            } else {
                gatt.disconnect();
                gatt.close();
                if (gatt == BTGatt) {
                    BTGatt = null;
                }
            }
        }
        
        public void SetupSensorStep(BluetoothGatt gatt) {
            // Every GATT completion callback lands here and advances setup by one step. Android's
            // GATT client runs one operation at a time, so the first request is written only after
            // the descriptor write has completed.
            setServiceCharacteristic(gatt);
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Starts setup again from the notification descriptor.
            ssstep = 0;
            SetupSensorStep(gatt);
            
            Log.d("BLE", "\ufffdo\ufffd{\ufffds\ufffd\ufffd\ufffdA\ufffd\ufffd");
            
        }
        
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // After setup, every write completion still comes here. It only moves ssstep past 1,
            // where setServiceCharacteristic does nothing.
            SetupSensorStep(gatt);
        }
        
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            SetupSensorStep(gatt);
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (SensorTag.UUID_IRT_DATA.equals(characteristic.getUuid())) {
            }
            if (SensorTag.UUID_ACC_DATA.equals(characteristic.getUuid())) {
            }
            if (SensorTag.UUID_KEY_DATA.equals(characteristic.getUuid())) {
            }
            // Only CAN_CONF notifications are parsed. Every one is logged before decoding.
            if (SensorTag.UUID_CAN_CONF.equals(characteristic.getUuid())) {
                if (isSetWriteCharacteristic) {
                    isSetWriteReadyGetData = false;
                }
                byte[] received = characteristic.getValue();

                changeLog(received, "Receive Data");

                // Bytes are copied as unsigned values into 20 slots. Bytes past the twentieth are
                // ignored and unused slots stay 0, which is why each branch checks len before
                // trusting an index.
                int len = received.length;
                int[] n = new int[20];

				for (int i = 0; i < Math.min(len, n.length); i++) {
					n[i] = received[i] & 0xff;
				}
                
                // Live-value replies only store a value. They neither retry nor advance a chain.
                // For example, n[4] = 200 gives boost 50.0.
                if (odb2 == ASOdb2.BoostGet) {
                    if (len > 4) {
                        float value = (float)n[4] / 4;
                        boost = value + "";
                    }
                }
                else if (odb2 == ASOdb2.RpmGet) {
                    if (len > 4) {
                        // For example, bytes 0x1A and 0xF8 give (26*256+248)/4 = 1726, with
                        // integer division.
                        int value = (n[3] * 256 + n[4]) / 4;
                        rpm = value + "";
                    }
                }
                else if (odb2 == ASOdb2.ThrottleGet) {
                    if (len > 4) {
                        // Integer percent of 255. For example, 255 gives 100 and 128 gives
                        // 12800/255 = 50.
                        int value = n[3] * 100 / 255;
                        throttle = value + "";
                    }
                }
                else if (odb2 == ASOdb2.GateStatusDefaultGet && !isSetWriteCharacteristic) {
                    Log.d("gateStatusDefault", "gateStatusDefault");
                    // The reply must repeat the six request bytes 1,6,4,7,1,4, then hold 0, with
                    // the status in n[7].
                    if (len > 7 && n[0] == 1 && n[1] == 6 && n[2] == 4 && n[3] == 7 && n[4] == 1 && n[5] == 4 && n[6] == 0) {
                        int status = n[7];
                        Log.d("gateStatusDefault", status + "");
                        // Each gate mode accepts two status codes. Any other status leaves
                        // gateStatusDefault unchanged and sends no event, but the chain still
                        // moves on.
                        if (status == 5 || status == 2) {
                            changeLog("SetDefaultValveOnButtonSelected");
                            gateStatusDefault = ASGateStatusDefault.ON;
                            setChanged();
                            notifyObservers("SetDefaultValveOnButtonSelected");
                            clearChanged();
                        }
                        else if (status == 6 || status == 1) {
                            changeLog("SetDefaultValveOffButtonSelected");
                            gateStatusDefault = ASGateStatusDefault.OFF;
                            setChanged();
                            notifyObservers("SetDefaultValveOffButtonSelected");
                            clearChanged();
                        }
                        else if (status == 7 || status == 4) {
                            changeLog("SetDefaultXeF1ExhaustButtonSelected");
                            gateStatusDefault = ASGateStatusDefault.AUTO;
                            setChanged();
                            notifyObservers("SetDefaultXeF1ExhaustButtonSelected");
                            clearChanged();
                        }
                        
                        // Next: the current gate status, 500 ms later.
                        odb2 = ASOdb2.GateStatusGet;
                        errorCount = 0;
                        myHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_GET_WRITE_CHARACTERISTIC,
                                                            checkValueGetDelaySec);
                    }
                    else {
                        // Up to three resends, 1 s apart. When errorCount is 0, 1 or 2 the step
                        // resends. At 3, observers get ShowErrorDialog and the chain stops until
                        // the next 5 s cycle resets errorCount.
                        if (errorCount < 3) {
                            errorCount += 1;
                            myHandler.sendEmptyMessageDelayed(MESSAGE_ERROR_DELAY_WRITE_CHARACTERISTIC,
                                                                errorWaitSec);
                        }
                        else {
                            setChanged();
                            notifyObservers("ShowErrorDialog");
                            clearChanged();
                        }
                    }
                    
                }
                else if (odb2 == ASOdb2.GateStatusGet && !isSetWriteCharacteristic) {
                    Log.d("gateStatus", "gateStatus");
                    // Here only the first five bytes are checked, and the status sits in n[5],
                    // with one code per mode: 5, 6 or 7.
                    if (len > 5 && n[0] == 1 && n[1] == 6 && n[2] == 4 && n[3] == 7 && n[4] == 1) {
                        int status = n[5];
                        Log.d("gateStatus", status + "");
                        if (status == 5) {
                            changeLog("SetValveOnButtonSelected");
                            gateStatus = ASGateStatus.ON;
                            setChanged();
                            notifyObservers("SetValveOnButtonSelected");
                            clearChanged();
                        }
                        else if (status == 6) {
                            changeLog("SetValveOffButtonSelected");
                            gateStatus = ASGateStatus.OFF;
                            setChanged();
                            notifyObservers("SetValveOffButtonSelected");
                            clearChanged();
                        }
                        else if (status == 7) {
                            changeLog("SetXeF1ExhaustButtonSelected");
                            gateStatus = ASGateStatus.AUTO;
                            setChanged();
                            notifyObservers("SetXeF1ExhaustButtonSelected");
                            clearChanged();
                        }
                        
                        // Next: the three setting values, starting with rpm.
                        odb2 = ASOdb2.SettingValueGet;
                        settingValueGet = ASSettingValueGet.Rpm;
                        errorCount = 0;
                        myHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_GET_WRITE_CHARACTERISTIC,
                                                            checkValueGetDelaySec);
                    }
                    else {
                        if (errorCount < 3) {
                            errorCount += 1;
                            myHandler.sendEmptyMessageDelayed(MESSAGE_ERROR_DELAY_WRITE_CHARACTERISTIC,
                                                                errorWaitSec);
                        }
                        else {
                            setChanged();
                            notifyObservers("ShowErrorDialog");
                            clearChanged();
                        }
                    }
                }
                else if (odb2 == ASOdb2.SettingValueGet && !isSetWriteCharacteristic) {
                    Log.d("SettingValueGet", "SettingValueGet");
                	// The three sub-steps run rpm, speed, then turbo. Each reply must carry in
                	// n[5] the same 1, 2 or 3 that ended its request.
                	if (settingValueGet == ASSettingValueGet.Rpm) {
                        if (len > 7 && n[0] == 1 && n[1] == 6 && n[2] == 4 && n[3] == 7 && n[4] == 1 && n[5] == 1) {
                            changeLog("SetRpmSettingValue");
                            // Big-endian, the high byte worth 256, matching the encoder in
                            // gattWriteCharacteristic, so stored values round-trip. For example,
                            // bytes 3 and 232 give 3*256+232 = 1000.
                            int value = n[6] * 256 + n[7];
                            rpmSettingValue = value + "";
                            Log.d("rpmSettingValue", rpmSettingValue);
                            setChanged();
                            notifyObservers("SetRpmSettingValue");
                            clearChanged();
                            
                            odb2 = ASOdb2.SettingValueGet;
                            // Next: the speed value.
                            settingValueGet = ASSettingValueGet.Speed;
                            errorCount = 0;
                            myHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_GET_WRITE_CHARACTERISTIC,
                                                                checkValueGetDelaySec);
                        }
                        else {
                            if (errorCount < 3) {
                                errorCount += 1;
                                myHandler.sendEmptyMessageDelayed(MESSAGE_ERROR_DELAY_WRITE_CHARACTERISTIC,
                                                                    errorWaitSec);
                            }
                            else {
                                setChanged();
                                notifyObservers("ShowErrorDialog");
                                clearChanged();
                            }
                        }
                    }
                    else if (settingValueGet == ASSettingValueGet.Speed) {
                        if (len > 7 && n[0] == 1 && n[1] == 6 && n[2] == 4 && n[3] == 7 && n[4] == 1 && n[5] == 2) {
                            changeLog("SetSpeedSettingValue");
                            // Same big-endian decode as rpm. For example, bytes 0 and 20 give 20.
                            int value = n[6] * 256 + n[7];
                            speedSettingValue = value + "";
                            Log.d("speedSettingValue", speedSettingValue);
                            setChanged();
                            notifyObservers("SetSpeedSettingValue");
                            clearChanged();
                            
                            odb2 = ASOdb2.SettingValueGet;
                            settingValueGet = ASSettingValueGet.Turbo;
                            errorCount = 0;
                            myHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_GET_WRITE_CHARACTERISTIC,
                                                                checkValueGetDelaySec);
                        }
                        else {
                            if (errorCount < 3) {
                                errorCount += 1;
                                myHandler.sendEmptyMessageDelayed(MESSAGE_ERROR_DELAY_WRITE_CHARACTERISTIC,
                                                                    errorWaitSec);
                            }
                            else {
                                setChanged();
                                notifyObservers("ShowErrorDialog");
                                clearChanged();
                            }
                        }
                    }
                    else if (settingValueGet == ASSettingValueGet.Turbo) {
                        if (len > 7 && n[0] == 1 && n[1] == 6 && n[2] == 4 && n[3] == 7 && n[4] == 1 && n[5] == 3) {
                            changeLog("SetTurboSettingValue");
                            // The 16-bit value, bar x 100, is scaled to psi, so bytes 0 and 100 give
                            // 14.503. The result keeps its fraction in the string.
                            double value = (n[6] * 256 + n[7]) * 14.503 / 100;
                            turboSettingValue = value + "";
                            Log.d("turboSettingValue", turboSettingValue);
                            setChanged();
                            notifyObservers("SetTurboSettingValue");
                            clearChanged();
                            
                            // Next: the auto-mode selection, the last step of the chain.
                            odb2 = ASOdb2.SettingAutoGet;
                            errorCount = 0;
                            myHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_GET_WRITE_CHARACTERISTIC,
                                                                checkValueGetDelaySec);
                        }
                        else {
                            if (errorCount < 3) {
                                errorCount += 1;
                                myHandler.sendEmptyMessageDelayed(MESSAGE_ERROR_DELAY_WRITE_CHARACTERISTIC,
                                                                    errorWaitSec);
                            }
                            else {
                                setChanged();
                                notifyObservers("ShowErrorDialog");
                                clearChanged();
                            }
                        }
                    }
                }
                else if (odb2 == ASOdb2.SettingAutoGet && !isSetWriteCharacteristic) {
                    Log.d("SettingAutoGet", "SettingAutoGet");
                    // Status n[7] values 1, 2 and 3 select Rpm, Speed and Turbo. A good reply
                    // schedules nothing, so the chain ends here until the next reload. Observers
                    // are notified before settingAutoSet changes, so reading that field inside
                    // their update gives the previous mode.
                    if (len > 7 && n[0] == 1 && n[1] == 6 && n[2] == 4 && n[3] == 7 && n[4] == 1 && n[5] == 5) {
                        int status = n[7];
                        Log.d("SettingAutoGet", status + "");
                        if (status == 1) {
                            changeLog("SetRpmSwitchSelected");
                            setChanged();
                            notifyObservers("SetRpmSwitchSelected");
                            clearChanged();
                            settingAutoSet = ASSettingAutoSet.Rpm;
                        }
                        else if (status == 2) {
                            changeLog("SetSpeedSwitchSelected");
                            setChanged();
                            notifyObservers("SetSpeedSwitchSelected");
                            clearChanged();
                            settingAutoSet = ASSettingAutoSet.Speed;
                        }
                        else if (status == 3) {
                            changeLog("SetTurboBoostSwitchSelected");
                            setChanged();
                            notifyObservers("SetTurboBoostSwitchSelected");
                            clearChanged();
                            settingAutoSet = ASSettingAutoSet.Turbo;
                        }
                    }
                    else {
                        if (errorCount < 3) {
                            errorCount += 1;
                            myHandler.sendEmptyMessageDelayed(MESSAGE_ERROR_DELAY_WRITE_CHARACTERISTIC,
                                                                errorWaitSec);
                        }
                        else {
                            setChanged();
                            notifyObservers("ShowErrorDialog");
                            clearChanged();
                        }
                    }
                }
                else if (odb2 == ASOdb2.GateStatusDefaultSet && isSetWriteCharacteristic) {
                    // Any notification in this set state ends set mode. Its content is not
                    // checked.
                    isSetWriteCharacteristic = false;
                }
                else if (odb2 == ASOdb2.GateStatusSet && isSetWriteCharacteristic) {
                    isSetWriteCharacteristic = false;
                }
                else if (odb2 == ASOdb2.SettingValueSet && isSetWriteCharacteristic) {
                    // The reply to each value set queues the next one 100 ms later, going Rpm,
                    // then Speed, then Turbo. The Turbo reply ends set mode. A caller that starts
                    // at Speed sends only Speed and Turbo.
                    if (settingValueSet == ASSettingValueSet.Rpm) {
                        odb2 = ASOdb2.SettingValueSet;
                        settingValueSet = ASSettingValueSet.Speed;
                        myHandler.sendEmptyMessageDelayed(MESSAGE_SETTING_VALUE_SET_DELAY_WRITE_CHARACTERISTIC,
                                                            checkSettingValueSetDelaySec);
                    }
                    else if (settingValueSet == ASSettingValueSet.Speed) {
                        odb2 = ASOdb2.SettingValueSet;
                        settingValueSet = ASSettingValueSet.Turbo;
                        myHandler.sendEmptyMessageDelayed(MESSAGE_SETTING_VALUE_SET_DELAY_WRITE_CHARACTERISTIC,
                                                            checkSettingValueSetDelaySec);
                    }
                    else if (settingValueSet == ASSettingValueSet.Turbo) {
                        isSetWriteCharacteristic = false;
                    }
                }
                else if (odb2 == ASOdb2.SettingAutoSet && isSetWriteCharacteristic) {
                    isSetWriteCharacteristic = false;
                }
                else if (odb2 == ASOdb2.RenameCall && isSetWriteCharacteristic) {
                    isSetWriteCharacteristic = false;
                }
                else if (odb2 == ASOdb2.FaultCodeGet && isSetWriteCharacteristic) {
                    // n[0] is the count, and code i comes from bytes 2i-1 and 2i. Set mode stays
                    // on after this reply, so the 5 s cycle keeps skipping reads until something
                    // clears the flag, for example recallGetWriteCharacteristic.
                    int count = n[0];
                    faultCodeCount = count;
                    faultCodeArray.clear();
                    if (count > 0) {
                        // Each fault code is sent as two BCD-encoded bytes
                        for (int i = 1; i <= count; i++) {
                            int value = 0;
                            if (i == 1) {
                                // For example, 0x23 (35) gives 3*10... that is, 35/16*10 + 35%16 =
                                // 20 + 3 = 23. Code bytes 0x01 and 0x23 give 1*100 + 23 = 123.
                                int highBit = n[1] / 16 * 10 + n[1] % 16;
                                int lowBit = n[2] / 16 * 10 + n[2] % 16;
                                value = highBit * 100 + lowBit;
                            }
                            else if (i == 2) {
                                int highBit = n[3] / 16 * 10 + n[3] % 16;
                                int lowBit = n[4] / 16 * 10 + n[4] % 16;
                                value = highBit * 100 + lowBit;
                            }
                            else if (i == 3) {
                                int highBit = n[5] / 16 * 10 + n[5] % 16;
                                int lowBit = n[6] / 16 * 10 + n[6] % 16;
                                value = highBit * 100 + lowBit;
                            }
                            else if (i == 4) {
                                int highBit = n[7] / 16 * 10 + n[7] % 16;
                                int lowBit = n[8] / 16 * 10 + n[8] % 16;
                                value = highBit * 100 + lowBit;
                            }
                            else if (i == 5) {
                                int highBit = n[9] / 16 * 10 + n[9] % 16;
                                int lowBit = n[10] / 16 * 10 + n[10] % 16;
                                value = highBit * 100 + lowBit;
                            }
                            else if (i == 6) {
                                int highBit = n[11] / 16 * 10 + n[11] % 16;
                                int lowBit = n[12] / 16 * 10 + n[12] % 16;
                                value = highBit * 100 + lowBit;
                            }
                            
                            String code = value + "";
                            // Left-pads to four digits and then prefixes P, so 123 becomes P0123.
                            for (int j = code.length(); j < 4; j++) {
                                code = "0" + code;
                            }
                            code = "P" + code;
                            faultCodeArray.add(code);
                        }
                    }
                    // Sent even when the count is 0, which leaves observers an empty list.
                    setChanged();
                    notifyObservers("GetFaultCodeArray");
                    clearChanged();
                }
            }
        }
        
    };
    
    public void setServiceCharacteristic(BluetoothGatt gatt) {
        // A null handle does nothing and leaves ssstep unchanged. If the service or characteristic
        // is missing, the exception is printed before the increment runs, so the step is not
        // advanced.
        if (gatt != null) {
            try {
                BluetoothGattCharacteristic characteristic;
                BluetoothGattDescriptor descriptor;
                switch (ssstep) {
                    case 0: {
                        characteristic = gatt.getService(SensorTag.UUID_CAN_SERV).getCharacteristic(SensorTag.UUID_CAN_CONF);
                        // Both parts are needed: setCharacteristicNotification only enables local
                        // delivery, while the descriptor write asks the peripheral to send
                        // notifications.
                        gatt.setCharacteristicNotification(characteristic, true);
                        descriptor = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        break;
                    }
                    case 1: {
                        gattWriteCharacteristic(gatt);
                        break;
                    }
                }
                
                // Increments on every call, even past 1, so later write callbacks fall through the
                // switch.
                ssstep++;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private void gattWriteCharacteristic(BluetoothGatt gatt) {
        // The request is picked by odb2 together with the set flag and written to CAN_DATA, and
        // the reply returns as a CAN_CONF notification. A state with no match leaves the request
        // empty, so nothing is sent and no write callback follows.
        byte[] request = new byte[0];
        if (odb2 == ASOdb2.BoostGet) {
            // Live-value requests are five bytes long. Their replies are parsed but do not advance
            // any chain.
            request = new byte[] { 0x01, 0x03, 0x00, 0x0B, (byte)0x8F };
        }
        else if (odb2 == ASOdb2.RpmGet) {
            request = new byte[] { 0x01, 0x03, 0x00, 0x0C, (byte)0x8F };
        }
        else if (odb2 == ASOdb2.ThrottleGet) {
            request = new byte[] { 0x01, 0x03, 0x00, 0x11, (byte)0x8F };
        }
        else if (odb2 == ASOdb2.GateStatusDefaultGet && !isSetWriteCharacteristic) {
            // Read requests share the prefix 01 06 04 07 01, and the decoders check that same
            // prefix in replies.
            request = new byte[] { 0x01, 0x06, 0x04, 0x07, 0x01, 0x04 };
        }
        else if (odb2 == ASOdb2.GateStatusDefaultSet && isSetWriteCharacteristic) {
            if (gateStatusDefault == ASGateStatusDefault.OFF) {
                request = new byte[] { 0x01, 0x06, 0x04, 0x03, 0x01, 0x06 };
            }
            else if (gateStatusDefault == ASGateStatusDefault.ON) {
                request = new byte[] { 0x01, 0x06, 0x04, 0x03, 0x01, 0x05 };
            }
            else if (gateStatusDefault == ASGateStatusDefault.AUTO) {
                request = new byte[] { 0x01, 0x06, 0x04, 0x03, 0x01, 0x07 };
            }
        }
        else if (odb2 == ASOdb2.GateStatusGet && !isSetWriteCharacteristic) {
            request = new byte[] { 0x01, 0x06, 0x04, 0x07, 0x01, 0x08 };
        }
        else if (odb2 == ASOdb2.GateStatusSet && isSetWriteCharacteristic) {
            if (gateStatus == ASGateStatus.OFF) {
                request = new byte[] { 0x01, 0x06, 0x04, 0x03, 0x01, 0x01 };
            }
            else if (gateStatus == ASGateStatus.ON) {
                request = new byte[] { 0x01, 0x06, 0x04, 0x03, 0x01, 0x02 };
            }
            else if (gateStatus == ASGateStatus.AUTO) {
                request = new byte[] { 0x01, 0x06, 0x04, 0x03, 0x01, 0x04 };
            }
        }
        else if (odb2 == ASOdb2.SettingValueGet && !isSetWriteCharacteristic) {
            if (settingValueGet == ASSettingValueGet.Rpm) {
                request = new byte[] { 0x01, 0x06, 0x04, 0x07, 0x01, 0x01 };
            }
            else if (settingValueGet == ASSettingValueGet.Speed) {
                request = new byte[] { 0x01, 0x06, 0x04, 0x07, 0x01, 0x02 };
            }
            else if (settingValueGet == ASSettingValueGet.Turbo) {
                request = new byte[] { 0x01, 0x06, 0x04, 0x07, 0x01, 0x03 };
            }
        }
        else if (odb2 == ASOdb2.SettingValueSet && isSetWriteCharacteristic) {
            if (settingValueSet == ASSettingValueSet.Rpm) {
                int valueInt = Integer.parseInt(rpmSettingValue);
                // Encodes big-endian in base 256, the base the reply decoder uses. For example,
                // 1000 becomes bytes 3 and 232.
                byte value1 =  (byte)(valueInt / 256);
                byte value2 =  (byte)(valueInt % 256);
                // Values of 5000 or more are sent as bytes 19 and 0x88, which decode to 19*256+136
                // = 5000.
                if (valueInt >= 5000) {
                    value1 = 19;
                    value2 = -120;
                }
                
                request = new byte[] { 0x01, 0x06, 0x04, 0x06, 0x01, 0x01, value1, value2 };
            }
            else if (settingValueSet == ASSettingValueSet.Speed) {
                int valueInt = Integer.parseInt(speedSettingValue);
                // Same base-256 encoding as rpm but with no upper clamp. For example, 20 becomes
                // bytes 0 and 20.
                byte value1 =  (byte)(valueInt / 256);
                byte value2 =  (byte)(valueInt % 256);
                
                request = new byte[] { 0x01, 0x06, 0x04, 0x06, 0x01, 0x02, value1, value2 };
            }
            else if (settingValueSet == ASSettingValueSet.Turbo) {
                // parseInt needs a whole-number string here, such as 10.
                int valueInt = Integer.parseInt(turboSettingValue);
                float valueFloat = valueInt;
                
                // Without an activity the request stays empty and nothing is sent for the turbo
                // step.
                if (mActivity != null) {
                	String boostKey = "Is Turbo Unit Psi Value Key";
                    // ASSetActivity keeps the unit flag in its getPreferences store, the file named
                    // after that activity, so it is read there. It defaults to true when unset.
                    SharedPreferences preferences = mActivity.getSharedPreferences("ASSetActivity", Activity.MODE_PRIVATE);
                    boolean isTurboBoostUnitPsi = preferences.getBoolean(boostKey, true);
                    
                    // Inputs of 1 or less and of 15 or more are pinned to fixed raw values: 15 or
                    // 218 when the unit flag is psi, and 10 or 100 otherwise.
                    if (valueFloat <= 1) {
                        if (isTurboBoostUnitPsi) {
                            valueFloat = 15;
                        }
                        else {
                            valueFloat = 10;
                        }
                    }
                    else if (valueFloat >= 15) {
                        if (isTurboBoostUnitPsi) {
                            valueFloat = 218;
                        }
                        else {
                            valueFloat = 100;
                        }
                    }
                    else {
                        // psi times 0.0689475729 gives bar, then times 100. For example, 10 gives
                        // 68.947, which rounds to 69 and is sent as bytes 0 and 69. The reply
                        // decoder turns 69 back into 69*14.503/100 = 10.007.
                        valueFloat = (float)(valueFloat * 0.0689475729 * 100);
                    }
                    
                    valueInt = Math.round(valueFloat);
                    
                    byte value1 =  (byte)(valueInt / 256);
                    byte value2 =  (byte)(valueInt % 256);
                    
                    request = new byte[] { 0x01, 0x06, 0x04, 0x06, 0x01, 0x03, value1, value2 };
                }
            }
        }
        else if (odb2 == ASOdb2.SettingAutoGet && !isSetWriteCharacteristic) {
            request = new byte[] { 0x01, 0x06, 0x04, 0x07, 0x01, 0x05 };
        }
        else if (odb2 == ASOdb2.SettingAutoSet && isSetWriteCharacteristic) {
            if (settingAutoSet == ASSettingAutoSet.Rpm) {
                request = new byte[] { 0x01, 0x06, 0x04, 0x05, 0x01, 0x01 };
            }
            else if (settingAutoSet == ASSettingAutoSet.Speed) {
                request = new byte[] { 0x01, 0x06, 0x04, 0x05, 0x01, 0x02 };
            }
            else if (settingAutoSet == ASSettingAutoSet.Turbo) {
                request = new byte[] { 0x01, 0x06, 0x04, 0x05, 0x01, 0x03 };
            }
        }
        else if (odb2 == ASOdb2.RenameValue && isSetWriteCharacteristic) {
            // Used only for the empty check and the log. The write below sends the same text
            // through setValue(String).
            request = ("AT+NAME" + BTDeviceName).getBytes();
        }
        else if (odb2 == ASOdb2.RenameCall && isSetWriteCharacteristic) {
            request = new byte[] { 0x01, 0x06, 0x04, 0x03, 0x01, 0x0A };
        }
        else if (odb2 == ASOdb2.FaultCodeGet && isSetWriteCharacteristic) {
            request = new byte[] { 0x01, 0x06, 0x04, 0x07, 0x01, 0x0A };
        }
        else if (odb2 == ASOdb2.FaultCodeClear && isSetWriteCharacteristic) {
            request = new byte[] { 0x01, 0x06, 0x04, 0x07, 0x01, 0x0B };
        }
        
        if (request == null || request.length == 0) {
            return;
        }
        
        changeLog(request, "Send Data");
        
        if (odb2 == ASOdb2.RenameValue) {
            // Rename runs in three timed parts: this AT+NAME write, RenameCall 100 ms later, then
            // the end of set mode 1 s after that.
            if (isSetWriteCharacteristic) {
                String value = "AT+NAME" + BTDeviceName;
                BluetoothGattCharacteristic characteristic = gatt.getService(SensorTag.UUID_CAN_SERV).getCharacteristic(SensorTag.UUID_CAN_DATA);
                characteristic.setValue(value);
                gatt.writeCharacteristic(characteristic);
                myHandler.sendEmptyMessageDelayed(MESSAGE_RENAME_WRITE_CHARACTERISTIC, 100);
            }
        }
        else {
            BluetoothGattCharacteristic characteristic = gatt.getService(SensorTag.UUID_CAN_SERV).getCharacteristic(SensorTag.UUID_CAN_DATA);
            characteristic.setValue(request);
            gatt.writeCharacteristic(characteristic);
            if (odb2 == ASOdb2.RenameCall && isSetWriteCharacteristic) {
                // Ends set mode on a timer, because a RenameCall reply may not arrive.
                myHandler.sendEmptyMessageDelayed(MESSAGE_WAIT_GET_WRITE_CHARACTERISTIC, reloadWaitSec);
            }
            else if (!isSetWriteCharacteristic || !isSetWriteReadyGetData) {
                // Stamps the send time used with the ready marker.
                isSetWriteReadyGetData = true;
                lastSendDataTime = System.currentTimeMillis();
            }
        }
    }
    
    // BluetoothAdapter
    
    public BluetoothAdapter.LeScanCallback DeviceLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Deduplicated with contains, and BluetoothDevice.equals compares addresses. Only
            // newly seen devices are published and stored as currentScanBluetoothDevice.
            if (!bluetoothDeviceArrayList.contains(device)) {
                bluetoothDeviceArrayList.add(device);
                currentScanBluetoothDevice = device;
                
                setChanged();
                notifyObservers("ReloadBluetoothDeviceArrayList");
                clearChanged();
            }
        }
    };
    
    public void setBTAdapter(Activity activity) {
        // Must run before connectDevice and before a turbo set, which use the activity for the
        // application context and preferences.
        final BluetoothManager BTManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BTAdapter = BTManager.getAdapter();
        mActivity = activity;
    }
    
    public void startScan() {
        // Rebuilds the list from scratch, keeping the held device, if any, as its first entry.
        bluetoothDeviceArrayList.clear();
        if (BTDevice != null) {
            bluetoothDeviceArrayList.add(BTDevice);
        }
        if (BTAdapter != null) {
            BTAdapter.startLeScan(DeviceLeScanCallback);
        }
    }
    
    public void stopScan() {
        if (BTAdapter != null) {
            BTAdapter.stopLeScan(DeviceLeScanCallback);
        }
    }
    
    public void startDiscovery() {
        if (BTAdapter != null) {
            BTAdapter.startDiscovery();
        }
    }
    
    public void cancelDiscovery() {
        if (BTAdapter != null) {
            BTAdapter.cancelDiscovery();
        }
    }
    
    public void disconnectGatt() {
        // Only asks for a disconnect. close and clearing BTGatt happen in onConnectionStateChange.
        // The flag is lowered only when a handle exists.
        if (BTGatt != null) {
            BTGatt.disconnect();
            isConnectionStatus = false;
        }
    }
    
    private void removeAllMessages() {
        // Cancels every timer chain. removeCallbacksAndMessages(null) also drops any other message
        // or runnable on this handler.
        myHandler.removeMessages(MESSAGE_ERROR_DELAY_WRITE_CHARACTERISTIC);
        myHandler.removeMessages(MESSAGE_SETTING_VALUE_SET_DELAY_WRITE_CHARACTERISTIC);
        myHandler.removeMessages(MESSAGE_RENAME_WRITE_CHARACTERISTIC);
        myHandler.removeMessages(MESSAGE_DELAY_CONNECT);
        myHandler.removeMessages(MESSAGE_WAIT_GET_WRITE_CHARACTERISTIC);
        myHandler.removeMessages(MESSAGE_RELOAD_GET_WRITE_CHARACTERISTIC);
        myHandler.removeMessages(MESSAGE_WAIT_CHECK_IS_CONNECTED);
        myHandler.removeMessages(MESSAGE_WAIT_CHECK_IS_DISCONNECTED);
        myHandler.removeCallbacksAndMessages(null);
    }
    
    public void stopBluetooth() {
        // Cleared first so the next connectDevice opens a new connection instead of treating the
        // device as already held.
        BTDevice = null;
        stopScan();
        disconnectGatt();
        cancelDiscovery();
        removeAllMessages();
    }
    
    public void connectDevice(BluetoothDevice device) {
        // Switching to a device with another address tears down the old link and all timers first.
        if (BTDevice != null && !BTDevice.getAddress().equals(device.getAddress())) {
            disconnectGatt();
            removeAllMessages();
        }
        
        // Flags reset on every call, even for the device already held.
        isFirstGateDefaultSelect = true;
        isFirstRpmSettingValue = true;
        isFirstSpeedSettingValue = true;
        isFirstTurboSettingValue = true;
        isSetWriteReadyGetData = false;
        isSetWriteCharacteristic = false;
        
        // For the same device nothing is reconnected. Only the flags above are reset.
        if (BTDevice == null || !BTDevice.equals(device)) {
            BTDevice = device;
            try {
                BTDeviceName = BTDevice.getName();
                // autoConnect false requests a direct connection. mActivity must already be set
                // through setBTAdapter.
                BTGatt = BTDevice.connectGatt(mActivity.getApplicationContext(), false, GattCallback);
                // Raised before the link exists. If it never comes up, the callback drops BTGatt
                // and the watchdog notices within about 100 ms.
                isConnectionStatus = true;
                // The first read cycle starts after 2 s, and the watchdog starts ticking after 100
                // ms.
                myHandler.sendEmptyMessageDelayed(MESSAGE_RELOAD_GET_WRITE_CHARACTERISTIC, reloadWaitSec2);
                myHandler.sendEmptyMessageDelayed(MESSAGE_WAIT_CHECK_IS_DISCONNECTED, checkDisconnectWaitSec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public BluetoothDevice getBTDevice() {
        return BTDevice;
    }
    
    // Utils
    
    public boolean callGattWriteCharacteristic() {
        try {
            // Sends whatever request the caller put in odb2. Returns true once the write was
            // attempted with a handle and an enabled adapter. Otherwise, including when BTAdapter
            // is null, it marks the link lost and drops the device, which a running watchdog then
            // turns into a teardown and rescan.
            if (BTGatt != null && BTAdapter.isEnabled()) {
                gattWriteCharacteristic(BTGatt);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        isConnectionStatus = false;
        BTDevice = null;
        
        return false;
    }
    
    // get & set
    
    public ArrayList<String> getFaultCodeArray() {
        // The same list that fault replies clear and refill, so its contents change after each
        // GetFaultCodeArray event.
        return faultCodeArray;
    }
    
    public String getRpmSettingValue() {
		return rpmSettingValue;
	}

	public void setRpmSettingValue(String rpmSettingValue) {
		// The next SettingValueSet Rpm step sends this value, so it must parse as a whole number.
		// Values of 5000 or more are sent as 5000.
		this.rpmSettingValue = rpmSettingValue;
	}

	public String getSpeedSettingValue() {
		return speedSettingValue;
	}

	public void setSpeedSettingValue(String speedSettingValue) {
		this.speedSettingValue = speedSettingValue;
	}

	public String getTurboSettingValue() {
		return turboSettingValue;
	}

	public void setTurboSettingValue(String turboSettingValue) {
		this.turboSettingValue = turboSettingValue;
	}

	/**
	 * Must be called before setting odb2 to a set state; otherwise gattWriteCharacteristic sends
	 * nothing for it. A pending read step is dropped, so it cannot send the set a second time.
	 */
	public void willSetWriteCharacteristic() {
        // Removing the queued read step and retry stops an in-flight read chain from resending
        // while set mode is on.
        isSetWriteCharacteristic = true;
        myHandler.removeMessages(MESSAGE_DELAY_GET_WRITE_CHARACTERISTIC);
        myHandler.removeMessages(MESSAGE_ERROR_DELAY_WRITE_CHARACTERISTIC);
    }
    
	public void stopGetWriteCharacteristic() {
		// Ends the 5 s read cycle by removing its pending message. A chain step already queued
		// still runs.
		myHandler.removeMessages(MESSAGE_RELOAD_GET_WRITE_CHARACTERISTIC);
	}
	
    public void recallGetWriteCharacteristic() {
        // Leaves set mode and restarts the read cycle after 3 s.
        isSetWriteCharacteristic = false;
        myHandler.sendEmptyMessageDelayed(MESSAGE_RELOAD_GET_WRITE_CHARACTERISTIC, reloadWaitSec3);
    }

	public boolean isConnectionStatus() {
		return isConnectionStatus;
	}

	public void setConnectionStatus(boolean isConnectionStatus) {
		// The watchdog and the connected check act on this flag. Setting it false leads to
		// teardown and a rescan at the next watchdog tick.
		this.isConnectionStatus = isConnectionStatus;
	}

	public String getLogStr() {
		// The rolling log built by changeLog, about 6000 characters at most plus one entry.
		return logStr;
	}
}
