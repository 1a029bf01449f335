/*
 * Settings screen where the user sets RPM, speed and turbo-boost thresholds on three seek bars and
 * picks a default gate mode, all sent through the shared ASBluetoothManager. Seek-bar progress is
 * an offset from a fixed start value, and each change is redrawn as digit images. Speed is
 * converted to mph and turbo to bar when the unit toggles stored in activity preferences say so.
 * Gate buttons write at once, while the three thresholds are written only when leaving by the back
 * button or back key, which returns the write's boolean result under the extra isOk. Between
 * onStart and onStop the activity observes the manager's string notifications and ACL broadcasts
 * to keep the connection icon and controls in step, and it reconnects when the remembered device
 * shows up in a scan.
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
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisania.shadowmotor_android.Enum.ASGateStatusDefault;
import com.brisania.shadowmotor_android.Enum.ASOdb2;
import com.brisania.shadowmotor_android.Enum.ASSettingValueSet;
import com.brisania.shadowmotor_android.manager.ASBluetoothManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer registration is tied to onStart and onStop, so update only runs on this instance while
 * it is started.
 */
public class ASSetActivity extends AppCompatActivity implements Observer
{

    /**
     * Containers whose background drawable is swapped to match the current speed or turbo unit.
     */
    private RelativeLayout mLayoutSpeed;
    private RelativeLayout mLayoutTurboBoost;
    /**
     * Each seek bar holds an offset from its start value below, not the reading itself.
     */
    private SeekBar mSeekBarRpm;
    private SeekBar mSeekBarSpeed;
    private SeekBar mSeekBarTurboBoost;
    private Button mBtnChangeSpeedUnit;
    private Button mBtnChangeTurboBoostUnit;

    /**
     * The three gate-mode buttons form a one-of-three choice shown through alpha: the selected one
     * at 1.0, the other two at 0.1.
     */
    private ImageView mBtnGateDefaultAutoOn;
    private ImageView mBtnGateDefaultAutoOff;
    private ImageView mBtnGateDefaultAutoAuto;
    /**
     * Its selected state mirrors the Bluetooth connection and is set in onStart, by the
     * ChangeConnectStatus notification and by the ACL receiver.
     */
    private ImageView mBtnBluetoothState;

    private Button mBtnOdb2;
    private Button mBtnAbout;
    private Button mBtnBack;

    /**
     * RPM digit images, most significant first; resetRpmNumber fills all four.
     */
    private ImageView mImageRpmNum1;
    private ImageView mImageRpmNum2;
    private ImageView mImageRpmNum3;
    private ImageView mImageRpmNum4;

    /**
     * Speed digits; the second and third are hidden when the shown value has fewer digits.
     */
    private ImageView mImageSpeedNum1;
    private ImageView mImageSpeedNum2;
    private ImageView mImageSpeedNum3;

    /**
     * Two turbo digits plus a text view for the dot, whose visibility depends on the unit and, in
     * psi, on the value.
     */
    private ImageView mImageTurboBoostNum1;
    private ImageView mImageTurboBoostNum2;
    private TextView mTvTurboBoostDot;

    /**
     * Offsets added to progress to get a reading and subtracted when a stored reading is loaded
     * back, so progress 0 means 1000 rpm, 20 speed or 1 turbo.
     */
    private static final int mRpmStartValue = 1000;
    private static final int mSpeedStartValue = 20;
    private static final int mTurboBoostStartValue = 1;

    /**
     * True means km/h and psi. resetSpeedUnit and resetTurboBoostUnit reload these flags from
     * activity preferences, and the toggle buttons write them there.
     */
    private boolean isSpeedUnitKm = true;
    private boolean isTurboBoostUnitPsi = true;

    /**
     * Last dialog built, kept so a new one is only shown once the previous one is no longer
     * showing.
     */
    private AlertDialog mAlertDialog;

    /**
     * Copy of the manager's default gate mode, taken by setGateStatusDefault.
     */
    private ASGateStatusDefault gateStatusDefault = ASGateStatusDefault.OFF;

    /**
     * Guards unregisterReceiver in onStop, which throws IllegalArgumentException for a receiver
     * that is not registered.
     */
    private boolean isRegistered = false;
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        mLayoutSpeed = findViewById(R.id.layout_speed);
        mLayoutTurboBoost = findViewById(R.id.layout_turbo_boost);
        mSeekBarRpm = findViewById(R.id.seekBar_rpm);
        mSeekBarSpeed = findViewById(R.id.seekBar_speed);
        mSeekBarTurboBoost = findViewById(R.id.seekBar_turbo_boost);
        mBtnChangeSpeedUnit = findViewById(R.id.btn_change_speed_unit);
        mBtnChangeTurboBoostUnit = findViewById(R.id.btn_change_turbo_boost_unit);
        mBtnGateDefaultAutoOn = findViewById(R.id.btn_gate_default_auto_on);
        mBtnGateDefaultAutoOff = findViewById(R.id.btn_gate_default_auto_off);
        mBtnGateDefaultAutoAuto = findViewById(R.id.btn_gate_default_auto_auto);
        mBtnBluetoothState = findViewById(R.id.btn_bluetooth_state);
        mBtnOdb2 = findViewById(R.id.btn_odb2);
        mBtnAbout = findViewById(R.id.btn_about);
        mBtnBack = findViewById(R.id.btn_back);
        mImageRpmNum1 = findViewById(R.id.image_rpm_num1);
        mImageRpmNum2 = findViewById(R.id.image_rpm_num2);
        mImageRpmNum3 = findViewById(R.id.image_rpm_num3);
        mImageRpmNum4 = findViewById(R.id.image_rpm_num4);
        mImageSpeedNum1 = findViewById(R.id.image_speed_num1);
        mImageSpeedNum2 = findViewById(R.id.image_speed_num2);
        mImageSpeedNum3 = findViewById(R.id.image_speed_num3);
        mImageTurboBoostNum1 = findViewById(R.id.image_turbo_booset_num1);
        mImageTurboBoostNum2 = findViewById(R.id.image_turbo_booset_num2);
        mTvTurboBoostDot = findViewById(R.id.tv_turbo_boost_dot);
        // Listeners are attached before setSettingValue, so the setProgress calls it makes already
        // redraw the digits through them.
        createSeekBarListener();
        createButtonListener();
        setSettingValue();
        setGateStatusDefault();
        // Let touches outside the window pass through and report them as ACTION_OUTSIDE
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        // Android ties Bluetooth device scanning to a location permission, which is requested only
        // when fine location is not already granted.
        int permission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION_PERMISSION);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The observer is added before discovery starts, so update is registered by the time the
        // scan begins.
        ASBluetoothManager.getSharedInstance().addObserver(this);
        restartDiscovery();
        // The icon is re-synced on every start, because ACL broadcasts that came while the
        // activity was stopped were not received.
        boolean isConnectionStatus = ASBluetoothManager.getSharedInstance().isConnectionStatus();
        if (isConnectionStatus)
        {
            mBtnBluetoothState.setSelected(true);
        }
        else
        {
            mBtnBluetoothState.setSelected(false);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Undoes the observer and the receiver registration made in onStart; the flag makes a stop
        // without a matching registration a no-op.
        ASBluetoothManager.getSharedInstance().deleteObserver(this);
        if(isRegistered)
        {
            unregisterReceiver(searchDevices);
            isRegistered = false;
        }
    }

    /**
     * Starts a manager scan and registers the receiver for ACL connected, disconnect-requested and
     * disconnected broadcasts; onStop undoes the registration.
     */
    private void restartDiscovery()
    {
        ASBluetoothManager.getSharedInstance().startDiscovery();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(searchDevices, filter);
        isRegistered = true;
    }

    /**
     * Each listener adds its start value to the progress and redraws that readout, for user drags
     * and for setProgress calls alike; for example, RPM progress 2500 draws 3500.
     */
    private void createSeekBarListener()
    {
        mSeekBarRpm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                int rpmValue = progress + mRpmStartValue;
                resetRpmNumber(rpmValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        mSeekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                int speedValue = progress + mSpeedStartValue;
                resetSpeedNumber(speedValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        mSeekBarTurboBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Reading in psi, before any bar conversion in resetTurboBoostNumber; progress 9
                // gives 10.
                int turboBoostValue = progress + mTurboBoostStartValue;
                resetTurboBoostNumber(turboBoostValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
    }

    /**
     * The three gate handlers run the same sequence and differ only in the mode they send and the
     * button they highlight.
     */
    private void createButtonListener()
    {
        mBtnGateDefaultAutoOn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Sets the manager's odb2 mode, requested gate mode and ssstep to 0 right after
                // willSetWriteCharacteristic, before callGattWriteCharacteristic runs.
                ASBluetoothManager.getSharedInstance().willSetWriteCharacteristic();
                ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.GateStatusDefaultSet;
                ASBluetoothManager.getSharedInstance().gateStatusDefault = ASGateStatusDefault.ON;
                ASBluetoothManager.getSharedInstance().ssstep = 0;
                // A false result shows the alert and leaves the highlight where it was; true moves
                // the highlight to this button.
                boolean isOk = ASBluetoothManager.getSharedInstance().callGattWriteCharacteristic();
                if(!isOk)
                {
                    showAlertDialog("The device may not be paired or can not be found. Please try again later");
                }
                else
                {
                    mBtnGateDefaultAutoOn.setAlpha(1.0f);
                    mBtnGateDefaultAutoOff.setAlpha(0.1f);
                    mBtnGateDefaultAutoAuto.setAlpha(0.1f);
                }
            }
        });

        mBtnGateDefaultAutoOff.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ASBluetoothManager.getSharedInstance().willSetWriteCharacteristic();
                ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.GateStatusDefaultSet;
                // Same sequence as the ON button, with OFF.
                ASBluetoothManager.getSharedInstance().gateStatusDefault = ASGateStatusDefault.OFF;
                ASBluetoothManager.getSharedInstance().ssstep = 0;
                boolean isOk = ASBluetoothManager.getSharedInstance().callGattWriteCharacteristic();
                if(!isOk)
                {
                    showAlertDialog("The device may not be paired or can not be found. Please try again later");
                }
                else
                {
                    mBtnGateDefaultAutoOn.setAlpha(0.1f);
                    mBtnGateDefaultAutoOff.setAlpha(1.0f);
                    mBtnGateDefaultAutoAuto.setAlpha(0.1f);
                }
            }
        });

        mBtnGateDefaultAutoAuto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ASBluetoothManager.getSharedInstance().willSetWriteCharacteristic();
                ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.GateStatusDefaultSet;
                // Same sequence as the ON button, with AUTO.
                ASBluetoothManager.getSharedInstance().gateStatusDefault = ASGateStatusDefault.AUTO;
                ASBluetoothManager.getSharedInstance().ssstep = 0;
                boolean isOk = ASBluetoothManager.getSharedInstance().callGattWriteCharacteristic();
                if(!isOk)
                {
                    showAlertDialog("The device may not be paired or can not be found. Please try again later");
                }
                else
                {
                    mBtnGateDefaultAutoOn.setAlpha(0.1f);
                    mBtnGateDefaultAutoOff.setAlpha(0.1f);
                    mBtnGateDefaultAutoAuto.setAlpha(1.0f);
                }
            }
        });

        mBtnBluetoothState.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent();
                // Opens ASBluetoothListActivity with startActivity, so no result comes back from
                // it.
                intent.setClass(ASSetActivity.this,ASBluetoothListActivity.class);
                startActivity(intent);
            }
        });

        mBtnOdb2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

            }
        });

        mBtnAbout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Saves and leaves through the same path as the hardware back key.
                backAndSettingValueSet();
            }
        });

        mBtnChangeSpeedUnit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Flips the flag, writes it with commit, which saves synchronously, and then has
                // resetSpeedUnit read the same key back and swap the background.
                ASSetActivity.this.isSpeedUnitKm = !ASSetActivity.this.isSpeedUnitKm;
                // Must match the key read in resetSpeedUnit, which falls back to km/h when the key
                // is absent.
                String key = "Is Speed Unit Km Value Key";

                SharedPreferences settings = ASSetActivity.this.getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(key, ASSetActivity.this.isSpeedUnitKm);
                editor.commit();

                resetSpeedUnit();
                // Redraws from the current slider in the new unit; progress 80 gives 100, which
                // shows as 62 in mph.
                int speedValue = mSeekBarSpeed.getProgress() + mSpeedStartValue;
                resetSpeedNumber(speedValue);
            }
        });

        mBtnChangeTurboBoostUnit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ASSetActivity.this.isTurboBoostUnitPsi = !ASSetActivity.this.isTurboBoostUnitPsi;
                // Must match the key read in resetTurboBoostUnit, whose default is psi.
                String key = "Is Turbo Unit Psi Value Key";

                SharedPreferences settings = ASSetActivity.this.getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(key, ASSetActivity.this.isTurboBoostUnitPsi);
                editor.commit();

                resetTurboBoostUnit();
                // Progress 9 gives 10 psi, which in bar redraws as 0 and 7 with the dot shown.
                int turboBoostValue = mSeekBarTurboBoost.getProgress() + mTurboBoostStartValue;
                resetTurboBoostNumber(turboBoostValue);
            }
        });
    }

    /**
     * Sends the three readings as decimal strings and starts a write in SettingValueSet mode, with
     * settingValueSet at Rpm and ssstep at 0. The readings are the slider values, km/h and psi,
     * whatever unit is shown. It then finishes with the write's result in the isOk extra.
     */
    private void backAndSettingValueSet()
    {
        ASBluetoothManager.getSharedInstance().willSetWriteCharacteristic();
        int rpmValue = mSeekBarRpm.getProgress() + mRpmStartValue;
        int speedValue = mSeekBarSpeed.getProgress() + mSpeedStartValue;
        int turboBoostValue = mSeekBarTurboBoost.getProgress() + mTurboBoostStartValue;
        ASBluetoothManager.getSharedInstance().setRpmSettingValue(String.valueOf(rpmValue));
        ASBluetoothManager.getSharedInstance().setSpeedSettingValue(String.valueOf(speedValue));
        ASBluetoothManager.getSharedInstance().setTurboSettingValue(String.valueOf(turboBoostValue));

        ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.SettingValueSet;
        ASBluetoothManager.getSharedInstance().settingValueSet = ASSettingValueSet.Rpm;
        ASBluetoothManager.getSharedInstance().ssstep = 0;
        boolean isOk = ASBluetoothManager.getSharedInstance().callGattWriteCharacteristic();

        Bundle bundle = new Bundle();
        bundle.putBoolean("isOk",isOk);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // RESULT_OK is set whether or not the write started; the caller tells the two apart by
        // isOk.
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Unit flags load first because the digit redraws below convert with them. The explicit
     * redraws also cover a slider whose progress did not change, since setProgress with an
     * unchanged value does not call the listener.
     */
    private void setSettingValue()
    {
        resetSpeedUnit();
        resetTurboBoostUnit();
        getDefaultsSettingValue();
        int rpmValue = mSeekBarRpm.getProgress() + mRpmStartValue;
        resetRpmNumber(rpmValue);
        int speedValue = mSeekBarSpeed.getProgress() + mSpeedStartValue;
        resetSpeedNumber(speedValue);
        int turboBoostValue = mSeekBarTurboBoost.getProgress() + mTurboBoostStartValue;
        resetTurboBoostNumber(turboBoostValue);
    }

    /**
     * Subtracts the start values from the manager's stored readings; rpm "3500" gives progress
     * 2500. Turbo is parsed as a float and truncated after the subtraction, so "12" gives 11 and
     * "2.5" gives 1. A non-integer rpm or speed string makes Integer.parseInt throw
     * NumberFormatException.
     */
    private void getDefaultsSettingValue()
    {
        String rpmValueStr = ASBluetoothManager.getSharedInstance().getRpmSettingValue();
        int rpmValueProgress = Integer.parseInt(rpmValueStr) - mRpmStartValue;
        mSeekBarRpm.setProgress(rpmValueProgress);
        String speedValueStr = ASBluetoothManager.getSharedInstance().getSpeedSettingValue();
        int speedValueProgress = Integer.parseInt(speedValueStr) - mSpeedStartValue;
        mSeekBarSpeed.setProgress(speedValueProgress);
        String turboBoostValueStr = ASBluetoothManager.getSharedInstance().getTurboSettingValue();
        float turboBoostValueProgress = Float.parseFloat(turboBoostValueStr) - mTurboBoostStartValue;
        mSeekBarTurboBoost.setProgress((int) turboBoostValueProgress);
    }

    /**
     * Highlights the button for the manager's gate mode; any other value leaves the alphas as they
     * were.
     */
    private void setGateStatusDefault()
    {
        gateStatusDefault = ASBluetoothManager.getSharedInstance().gateStatusDefault;
        if(gateStatusDefault == ASGateStatusDefault.ON)
        {

            mBtnGateDefaultAutoOn.setAlpha(1.0f);
            mBtnGateDefaultAutoOff.setAlpha(0.1f);
            mBtnGateDefaultAutoAuto.setAlpha(0.1f);
        }
        else if(gateStatusDefault == ASGateStatusDefault.OFF)
        {

            mBtnGateDefaultAutoOn.setAlpha(0.1f);
            mBtnGateDefaultAutoOff.setAlpha(1.0f);
            mBtnGateDefaultAutoAuto.setAlpha(0.1f);
        }
        else if(gateStatusDefault == ASGateStatusDefault.AUTO)
        {

            mBtnGateDefaultAutoOn.setAlpha(0.1f);
            mBtnGateDefaultAutoOff.setAlpha(0.1f);
            mBtnGateDefaultAutoAuto.setAlpha(1.0f);
        }
    }

    /**
     * Reads the speed flag from activity preferences, default true (km/h), and picks the matching
     * background; the digits are not redrawn here.
     */
    private void resetSpeedUnit()
    {
        String key = "Is Speed Unit Km Value Key";

        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        this.isSpeedUnitKm = settings.getBoolean(key, true);

        if(this.isSpeedUnitKm)
        {
            mLayoutSpeed.setBackgroundResource(R.drawable.speed_km_seekbar);

        }
        else
        {
            mLayoutSpeed.setBackgroundResource(R.drawable.speed_ml_seekbar);
        }
    }

    /**
     * Reads the turbo flag the same way, default true (psi); bar mode also shows the dot text and
     * psi mode hides it.
     */
    private void resetTurboBoostUnit()
    {
        String key = "Is Turbo Unit Psi Value Key";

        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        this.isTurboBoostUnitPsi = settings.getBoolean(key, true);

        if(this.isTurboBoostUnitPsi)
        {
            mLayoutTurboBoost.setBackgroundResource(R.drawable.turbo_psi_seekbar);
            mTvTurboBoostDot.setVisibility(View.GONE);
        }
        else
        {
            mLayoutTurboBoost.setBackgroundResource(R.drawable.turbo_bar_seekbar);
            mTvTurboBoostDot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws the first four characters of the reading; readings start at 1000, so there are at
     * least four. For example, 3500 draws 3, 5, 0 and 0.
     */
    private void resetRpmNumber(int value)
    {
        String valueStr = String.valueOf(value);
        for (int index = 0; index < 4; index++)
        {
            String s = valueStr.substring(index, index+1);
            if (index == 0)
            {
                setNumberImage(mImageRpmNum1, s);
            }
            else if (index == 1)
            {
                setNumberImage(mImageRpmNum2, s);
            }
            else if (index == 2)
            {
                setNumberImage(mImageRpmNum3, s);
            }
            else if (index == 3)
            {
                setNumberImage(mImageRpmNum4, s);
            }
        }
    }

    /**
     * In miles the km/h value is multiplied and truncated to whole mph, so 100 gives 62.137 and
     * then 62. Up to three digits are drawn, and each trailing image past the string length is
     * cleared and hidden, so 62 leaves the third image gone.
     */
    private void resetSpeedNumber(int value)
    {
        double valueFloat = value;
        if(!this.isSpeedUnitKm)
        {
            // km/h to mph
            valueFloat = valueFloat*0.621371192;
        }
        int speedValue = (int)valueFloat;
        String valueStr = String.valueOf(speedValue);
        int valueStrLength = valueStr.length();
        // Both trailing images are shown again first, so a longer value that follows a shorter one
        // reappears.
        mImageSpeedNum2.setVisibility(View.VISIBLE);
        mImageSpeedNum3.setVisibility(View.VISIBLE);
        for (int index = 0; index < 3; index++)
        {
            if(index >= valueStrLength)
            {
                if(index == 1)
                {
                    mImageSpeedNum2.setImageBitmap(null);
                    mImageSpeedNum2.setVisibility(View.GONE);
                }
                else if(index == 2)
                {
                    mImageSpeedNum3.setImageBitmap(null);
                    mImageSpeedNum3.setVisibility(View.GONE);
                }
            }
            else
            {
                String s = valueStr.substring(index, index+1);
                if (index == 0)
                {
                    setNumberImage(mImageSpeedNum1, s);
                }
                else if (index == 1)
                {
                    setNumberImage(mImageSpeedNum2, s);
                }
                else if (index == 2)
                {
                    setNumberImage(mImageSpeedNum3, s);
                }
            }
        }
    }

    private void resetTurboBoostNumber(int value)
    {
        double valueFloat = value;
        if(!this.isTurboBoostUnitPsi)
        {
            // psi to bar, rounded to one decimal and scaled by 100
            int valueInt = (int)Math.round((0.0689475729*valueFloat*100.0)/10.0);
            valueFloat = valueInt*10.0;
        }
        // In bar mode this holds tenths of a bar times ten; 10 psi gives round(6.89) = 7, and so
        // 70.
        int turboBoostValue = (int)valueFloat;
        String valueStr = String.valueOf(turboBoostValue);
        int valueStrLength = valueStr.length();
        if(this.isTurboBoostUnitPsi)
        {
            // A reading of 1 psi is drawn as 1 and 5 with the dot visible, not as a single 1.
            if(turboBoostValue == 1)
            {
                setNumberImage(mImageTurboBoostNum1, "1");
                setNumberImage(mImageTurboBoostNum2, "5");
                mImageTurboBoostNum2.setVisibility(View.VISIBLE);
                mTvTurboBoostDot.setVisibility(View.VISIBLE);
            }
            else
            {
                // Other psi readings draw up to two digits: 8 shows 8 with the second image
                // hidden, and 15 shows 1 and 5. The second image is shown again with each digit
                // drawn, and hidden at index 1 when there is only one digit.
                for (int index = 0; index < 2; index++)
                {
                    if(index >= valueStrLength)
                    {
                        if(index == 1)
                        {
                            mImageTurboBoostNum2.setImageBitmap(null);
                            mImageTurboBoostNum2.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        String s = valueStr.substring(index, index+1);
                        if (index == 0)
                        {
                            setNumberImage(mImageTurboBoostNum1, s);
                        }
                        else if (index == 1)
                        {
                            setNumberImage(mImageTurboBoostNum2, s);
                        }
                        mImageTurboBoostNum2.setVisibility(View.VISIBLE);
                    }
                }
                mTvTurboBoostDot.setVisibility(View.GONE);
            }
        }
        else
        {
            // Bar is drawn by digit count: 0 shows 0 and 1; a two-digit result such as 70 shows 0
            // and its tens digit 7; 100 or more shows 1 and 0. That happens from 14 psi on, since
            // 0.689 × 14 rounds to 10.
            if(valueStrLength == 1)
            {
                setNumberImage(mImageTurboBoostNum1, "0");
                setNumberImage(mImageTurboBoostNum2, "1");
                mImageTurboBoostNum2.setVisibility(View.VISIBLE);
            }
            else if(valueStrLength == 2)
            {
                for (int index = 0; index < 2; index++)
                {
                    if(index == 0)
                    {
                        setNumberImage(mImageTurboBoostNum1, "0");
                    }
                    else if(index == 1)
                    {
                        // At index 1, substring(0, 1) takes the tens digit, so 70 yields 7.
                        String s = valueStr.substring(index-1, index);
                        setNumberImage(mImageTurboBoostNum2, s);
                    }
                }
                mImageTurboBoostNum2.setVisibility(View.VISIBLE);
            }
            else if(valueStrLength > 2)
            {
                setNumberImage(mImageTurboBoostNum1, "1");
                setNumberImage(mImageTurboBoostNum2, "0");
                mImageTurboBoostNum2.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps a one-digit string to its drawable. A value outside 0 to 9 leaves the image as it was,
     * and a non-numeric string makes Integer.parseInt throw NumberFormatException.
     */
    private void setNumberImage(ImageView imageView,String value)
    {
        int valueInt = Integer.parseInt(value);
        if(valueInt == 0)
        {
            imageView.setImageResource(R.drawable.xh_b0);
        }
        else if(valueInt == 1)
        {
            imageView.setImageResource(R.drawable.xh_b1);
        }
        else if(valueInt == 2)
        {
            imageView.setImageResource(R.drawable.xh_b2);
        }
        else if(valueInt == 3)
        {
            imageView.setImageResource(R.drawable.xh_b3);
        }
        else if(valueInt == 4)
        {
            imageView.setImageResource(R.drawable.xh_b4);
        }
        else if(valueInt == 5)
        {
            imageView.setImageResource(R.drawable.xh_b5);
        }
        else if(valueInt == 6)
        {
            imageView.setImageResource(R.drawable.xh_b6);
        }
        else if(valueInt == 7)
        {
            imageView.setImageResource(R.drawable.xh_b7);
        }
        else if(valueInt == 8)
        {
            imageView.setImageResource(R.drawable.xh_b8);
        }
        else if(valueInt == 9)
        {
            imageView.setImageResource(R.drawable.xh_b9);
        }
    }

    /**
     * Shows at most one dialog at a time: a new one is built only when none exists or the last one
     * is no longer showing, so a message that arrives while one is visible is dropped. The empty
     * button listener just lets the button close the dialog.
     */
    private void showAlertDialog(String message)
    {
        if(mAlertDialog == null)
        {
            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle("訊息")
                    .setMessage(message)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    })
                    .show();
        }
        else
        {
            if(!mAlertDialog.isShowing())
            {
                mAlertDialog = new AlertDialog.Builder(this)
                        .setTitle("訊息")
                        .setMessage(message)
                        .setPositiveButton("確定", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed and routed to backAndSettingValueSet, so the values are sent
        // and a result is set before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            backAndSettingValueSet();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A touch outside the window, reported because of FLAG_WATCH_OUTSIDE_TOUCH, finishes
        // without sending the settings or setting a result, so the caller gets RESULT_CANCELED
        // with no data.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction())
        {
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Receives the manager's string notifications on whatever thread sends them, so every view
     * change goes through runOnUiThread. Strings not matched here are ignored, and a non-String
     * argument throws ClassCastException at the cast.
     */
    @Override
    public void update(Observable observable, Object o)
    {
        String notifyStr = (String)o;
        // The three button-selected notifications move the gate highlight just as a successful
        // click would.
        if(notifyStr.equals("SetDefaultValveOnButtonSelected"))
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mBtnGateDefaultAutoOn.setAlpha(1.0f);
                    mBtnGateDefaultAutoOff.setAlpha(0.1f);
                    mBtnGateDefaultAutoAuto.setAlpha(0.1f);
                }
            });
        }
        else if(notifyStr.equals("SetDefaultValveOffButtonSelected"))
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mBtnGateDefaultAutoOn.setAlpha(0.1f);
                    mBtnGateDefaultAutoOff.setAlpha(1.0f);
                    mBtnGateDefaultAutoAuto.setAlpha(0.1f);
                }
            });
        }
        else if(notifyStr.equals("SetDefaultXeF1ExhaustButtonSelected"))
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mBtnGateDefaultAutoOn.setAlpha(0.1f);
                    mBtnGateDefaultAutoOff.setAlpha(0.1f);
                    mBtnGateDefaultAutoAuto.setAlpha(1.0f);
                }
            });
        }
        else if(notifyStr.equals("SetRpmSettingValue"))
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only the first notification after the manager sets isFirstRpmSettingValue
                    // moves the slider; clearing the flag makes later ones leave the user's
                    // position alone until the manager sets it again.
                    if (ASBluetoothManager.getSharedInstance().isFirstRpmSettingValue)
                    {
                        ASBluetoothManager.getSharedInstance().isFirstRpmSettingValue = false;

                        String rpmValueStr = ASBluetoothManager.getSharedInstance().getRpmSettingValue();
                        int rpmValueProgress = Integer.parseInt(rpmValueStr) - mRpmStartValue;
                        mSeekBarRpm.setProgress(rpmValueProgress);
                    }
                }
            });
        }
        else if(notifyStr.equals("SetSpeedSettingValue"))
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Same one-time load for speed, offset by its start value.
                    if (ASBluetoothManager.getSharedInstance().isFirstSpeedSettingValue)
                    {
                        ASBluetoothManager.getSharedInstance().isFirstSpeedSettingValue = false;

                        String speedValueStr = ASBluetoothManager.getSharedInstance().getSpeedSettingValue();
                        int speedValueProgress = Integer.parseInt(speedValueStr) - mSpeedStartValue;
                        mSeekBarSpeed.setProgress(speedValueProgress);
                    }
                }
            });
        }
        else if(notifyStr.equals("SetTurboSettingValue"))
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Same one-time load for turbo, parsed as a float and truncated as in
                    // getDefaultsSettingValue.
                    if (ASBluetoothManager.getSharedInstance().isFirstTurboSettingValue)
                    {
                        ASBluetoothManager.getSharedInstance().isFirstTurboSettingValue = false;

                        String turboBoostValueStr = ASBluetoothManager.getSharedInstance().getTurboSettingValue();
                        float turboBoostValueProgress = Float.parseFloat(turboBoostValueStr) - mTurboBoostStartValue;
                        mSeekBarTurboBoost.setProgress((int) turboBoostValueProgress);
                    }
                }
            });
        }
        else if(notifyStr.equals("ShowErrorDialog"))
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Goes through showAlertDialog, so it is dropped while another alert is
                    // visible.
                    showAlertDialog("Error");
                }
            });
        }
        else if(notifyStr.equals("ChangeConnectStatus"))
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Reads the state from the manager rather than from the notification, so the
                    // icon matches isConnectionStatus.
                    boolean isConnectionStatus = ASBluetoothManager.getSharedInstance().isConnectionStatus();
                    if (isConnectionStatus)
                    {
                        mBtnBluetoothState.setSelected(true);
                    }
                    else
                    {
                        mBtnBluetoothState.setSelected(false);
                    }
                }
            });
        }
        else if(notifyStr.equals("ReloadBluetoothDeviceArrayList"))
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The latest scanned device is compared with the address saved in the DATA
                    // preferences file under Peripheral Identifier Value Key.
                    BluetoothDevice device = ASBluetoothManager.getSharedInstance().currentScanBluetoothDevice;
                    String sharedPreferencesData = "DATA";
                    SharedPreferences settings = getSharedPreferences(sharedPreferencesData, Context.MODE_PRIVATE);
                    String key = "Peripheral Identifier Value Key";
                    String id = settings.getString(key, "");

                    // Reconnect automatically when the remembered peripheral shows up in the scan
                    if(device.getAddress().equals(id))
                    {
                        // Stops the scan, sets ssstep and errorCount to 0 and selects
                        // GateStatusDefaultGet, all before connectDevice runs.
                        ASBluetoothManager.getSharedInstance().stopScan();
                        ASBluetoothManager.getSharedInstance().ssstep = 0;
                        ASBluetoothManager.getSharedInstance().errorCount = 0;
                        ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.GateStatusDefaultGet;
                        ASBluetoothManager.getSharedInstance().connectDevice(device);
                    }
                }
            });
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch views
     * directly. Only events for the manager's current device count; others are ignored, and so is
     * every event while getBTDevice returns null.
     */
    private final BroadcastReceiver searchDevices = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothDevice BTDevice = ASBluetoothManager.getSharedInstance().getBTDevice();
            if(BTDevice != null)
            {
                // A disconnect request clears the icon already, before the disconnected broadcast
                // arrives.
                if (device.getAddress().equals(BTDevice.getAddress()))
                {
                    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
                    {
                        mBtnBluetoothState.setSelected(true);
                    }
                    else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action))
                    {
                        mBtnBluetoothState.setSelected(false);
                    }
                    else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
                    {
                        mBtnBluetoothState.setSelected(false);
                    }
                }
            }
        }
    };
}
