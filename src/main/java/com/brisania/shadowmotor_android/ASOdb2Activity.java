/*
 * Reads and erases vehicle fault codes through the shared ASBluetoothManager. onCreate shows a
 * loading dialog and calls the manager's stopGetWriteCharacteristic and
 * willSetWriteCharacteristic. One second later the handler sets the manager's odb2 mode to
 * FaultCodeGet and starts the write, and two seconds after that it dismisses the dialog and
 * updates the no-codes text. A GetFaultCodeArray notification from the manager replaces the shown
 * list. Erasing asks for confirmation, empties the list and sends FaultCodeClear, and every way of
 * leaving calls recallGetWriteCharacteristic before finishing.
 */
package com.brisania.shadowmotor_android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brisania.shadowmotor_android.Enum.ASOdb2;
import com.brisania.shadowmotor_android.adapter.ASOdb2ListAdapter;
import com.brisania.shadowmotor_android.manager.ASBluetoothManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ASOdb2Activity extends AppCompatActivity implements Observer {
    private ListView mListView;
    private Button mBtnBack;
    private Button mBtnAbout;
    private Button mBtnSet;
    private Button mBtnFaultCodeBack;
    private Button mBtnFaultCodeDelete;
    private TextView mTvNoDtcs;
    private LinearLayout mLayoutButtonNoFaultCode;
    private LinearLayout mLayoutButtonFaultCode;

    private ProgressDialog mProgressDialog;

    private ASOdb2ListAdapter mOdb2ListAdapter;
    /**
     * Starts empty and is replaced by whatever getFaultCodeArray returns on each GetFaultCodeArray
     * notification.
     */
    private ArrayList<String> faultCodeArray = new ArrayList<>();

    private final static int MESSAGE_CHECK_IF_NO_DTCS = 100;
    private final static int MESSAGE_DELAY_FAULT_CODE_GET = 200;

    MyHandler myHandler = new MyHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odb2);

        mListView = findViewById(R.id.list_view_odb2);
        mLayoutButtonNoFaultCode = findViewById(R.id.layout_button_no_fault_code);
        mLayoutButtonFaultCode = findViewById(R.id.layout_button_fault_code);

        mBtnBack = findViewById(R.id.btn_back);
        mBtnAbout = findViewById(R.id.btn_about);
        mBtnSet = findViewById(R.id.btn_set);
        mBtnFaultCodeBack = findViewById(R.id.btn_fault_code_back);
        mBtnFaultCodeDelete = findViewById(R.id.btn_fault_code_delete);
        mTvNoDtcs = findViewById(R.id.tv_no_dtcs);

        createButtonListener ();
        createListItemListener ();

        // An indeterminate dialog that stays up until codes arrive or the two-second check fires.
        mProgressDialog = ProgressDialog.show(this, null, "loading", true);
        mTvNoDtcs.setVisibility(View.GONE);

        ASBluetoothManager.getSharedInstance().stopGetWriteCharacteristic();
        ASBluetoothManager.getSharedInstance().willSetWriteCharacteristic();

        // The fault-code request goes out one second after the two manager calls above.
        myHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_FAULT_CODE_GET, 1000);

        // Starts with the fault-code button row shown and the other row hidden but still taking up
        // its space.
        mLayoutButtonNoFaultCode.setVisibility(View.INVISIBLE);
        mLayoutButtonFaultCode.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observes only while started, so notifications that arrive while the screen is stopped
        // are not applied.
        ASBluetoothManager.getSharedInstance().addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ASBluetoothManager.getSharedInstance().deleteObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen rebuilt after a rotation sends its own request: this one's dialog and pending
        // messages end here.
        mProgressDialog.dismiss();
        myHandler.removeCallbacksAndMessages(null);
    }

    private void createButtonListener () {
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both back buttons and the hardware back key call recallGetWriteCharacteristic
                // before finishing.
                ASBluetoothManager.getSharedInstance().recallGetWriteCharacteristic();
                finish();
            }
        });

        mBtnFaultCodeBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ASBluetoothManager.getSharedInstance().recallGetWriteCharacteristic();
                finish();
            }
        });

        mBtnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mBtnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mBtnFaultCodeDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
    }

    private void createListItemListener () {
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press rebuilds the adapter with that row marked selected. Returning true
                // consumes the press, so it does not also count as a normal click.
                resetAdapter(position);

                return true;
            }
        });
    }

    /**
     * Callers pass -1 for row when no row should be marked selected.
     */
    private void resetAdapter(int row){
        mOdb2ListAdapter = new ASOdb2ListAdapter(ASOdb2Activity.this,faultCodeArray);
        mOdb2ListAdapter.setSelectedItemRow(row);
        mListView.setAdapter(mOdb2ListAdapter);
        mOdb2ListAdapter.notifyDataSetChanged();
    }

    /**
     * Both request methods follow the same order: prepare the write, set the manager's odb2 mode,
     * reset ssstep to 0, then start the write. Only the mode differs between them.
     */
    private void setServiceCharacteristicFaultCodeGet(){
        ASBluetoothManager.getSharedInstance().willSetWriteCharacteristic();
        ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.FaultCodeGet;
        ASBluetoothManager.getSharedInstance().ssstep =0x00;
        ASBluetoothManager.getSharedInstance().callGattWriteCharacteristic();
    }

    private void setServiceCharacteristicFaultCodeClear(){
        ASBluetoothManager.getSharedInstance().willSetWriteCharacteristic();
        ASBluetoothManager.getSharedInstance().odb2 = ASOdb2.FaultCodeClear;
        ASBluetoothManager.getSharedInstance().ssstep =0x00;
        ASBluetoothManager.getSharedInstance().callGattWriteCharacteristic();
    }

    private void resetFaultCodeStatus(){
        // The no-codes text shows only when the list is empty.
        if(faultCodeArray.size() == 0){
            mTvNoDtcs.setVisibility(View.VISIBLE);
        }else{
            mTvNoDtcs.setVisibility(View.GONE);
        }
    }

    public void showDeleteDialog() {
        // YES is attached as the dialog's negative button and runs the erase. NO only closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("Message")
                .setMessage("Are you sure you want to erase the fault memory?")
                .setNegativeButton("YES",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllItem();
                    }
                })
                .setPositiveButton("NO", null)
                .show();
    }

    private void deleteAllItem() {
        // Clears the screen first and then sends the clear request, so the list is emptied without
        // waiting for any reply from the device.
        faultCodeArray.clear();
        resetAdapter(-1);
        resetFaultCodeStatus();

        setServiceCharacteristicFaultCodeClear();
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage (Message msg) {
            try {
                switch (msg.what) {
                    case MESSAGE_CHECK_IF_NO_DTCS:
                        resetFaultCodeStatus();
                        // Runs even when codes already arrived. In that case the text is
                        // recomputed from the same list and the dialog is already gone.
                        mProgressDialog.dismiss();
                        break;
                    case MESSAGE_DELAY_FAULT_CODE_GET:
                        // The two-second check is queued before the request is sent, so it fires
                        // even if no reply ever comes.
                        myHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_IF_NO_DTCS,2000);
                        setServiceCharacteristicFaultCodeGet();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        final String notifyStr = (String) arg;
        if(notifyStr.equals("GetFaultCodeArray")){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    faultCodeArray = ASBluetoothManager.getSharedInstance()
                            .getFaultCodeArray();
                    // The status text and list are refreshed from the new array before the dialog
                    // closes.
                    resetFaultCodeStatus();
                    resetAdapter(-1);
                    mProgressDialog.dismiss();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same exit path as the two back buttons, and returning true stops
        // the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ASBluetoothManager.getSharedInstance().recallGetWriteCharacteristic();
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
