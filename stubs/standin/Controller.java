/*
 * Plays the valve controller in tests. It advertises while reachable and unlinked, and sits
 * between the app's GATT callback and Robolectric's shadow GATT. It records each written frame in
 * hex and answers from its own fields after short delays on the main looper.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.brisania.shadowmotor_android.Utils.SensorTag;
import com.brisania.shadowmotor_android.manager.ASDirector;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the exhaust valve controller, a Bluetooth LE device: a plain stand-in, not its
 * firmware. While the phone's Bluetooth is on and it is powered and not linked, it advertises to
 * the app's LE scans; it takes the app's GATT link and answers each request written to its serial
 * characteristic from its own state, by a notification that reaches the app later on the main
 * looper, as on a real link.
 */
public class Controller {
    /** Gate codes as the replies carry them. */
    public static final int ON = 5, OFF = 6, AUTO = 7;
    /** Auto modes, and the numbers of the three setting values. */
    public static final int RPM = 1, SPEED = 2, TURBO = 3;

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long CONNECT_MS = 300, CALLBACK_MS = 20, REPLY_MS = 40;

    public final String address;
    public String name = "Autojaw";
    public int gate = OFF;
    public int defaultGate = OFF;
    public int autoMode = RPM;
    /** Indexed by RPM, SPEED, TURBO: 16-bit values, turbo in bar x 100. */
    public final int[] values = {0, 2500, 80, 69};
    public final List<String> faults = new ArrayList<>();
    public String pendingName;
    /** Answers with a frame whose header is wrong. */
    public boolean garble;
    public boolean powered = true;
    /** Every frame received, in hex. */
    public final List<String> received = new ArrayList<>();

    final BluetoothDevice device;
    private final Phone phone;
    private final BluetoothAdapter adapter;
    private final BluetoothGattService service = new BluetoothGattService(SensorTag.UUID_CAN_SERV, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(SensorTag.UUID_CAN_DATA,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Link link;

    Controller(Phone phone, BluetoothAdapter adapter, String address) {
        this.phone = phone;
        this.adapter = adapter;
        this.address = address;
        serial.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            Link l = new Link(gatt);
            handler.postDelayed(() -> {
                if (reachable()) {
                    shadowOf(l.gatt).notifyConnection(address);
                }
            }, CONNECT_MS);
        });
    }

    public boolean reachable() {
        return powered && adapter.isEnabled();
    }

    public boolean linked() {
        return link != null;
    }

    /** One advertisement, to every LE scan the app has running. */
    void advertise() {
        if (reachable() && link == null) {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                // Each advertisement carries a fixed RSSI of -60 and an empty scan record. A real
                // Android LE scan reports the measured signal strength and the advertised data
                // bytes.
                callback.onLeScan(device, -60, new byte[0]);
            }
        }
    }

    /** The link ends from this side: out of range, powered off, or the phone's radio off. */
    void drop() {
        if (link != null) {
            shadowOf(link.gatt).notifyDisconnection(address);
        }
    }

    public void power(boolean on) {
        powered = on;
        if (!on) {
            drop();
        }
    }

    public void setFaults(List<String> codes) {
        faults.clear();
        for (String code : codes) {
            faults.add(code.startsWith("P") ? code : "P" + code);
        }
    }

    private byte[] answer(byte[] request) {
        String text = new String(request, StandardCharsets.US_ASCII);
        if (text.startsWith("AT+NAME")) {
            pendingName = text.substring(7);
            return request;
        }
        if (request.length < 6 || request[0] != 1 || request[1] != 6 || request[2] != 4 || request[4] != 1) {
            return null;
        }
        int x = request[5] & 0xff;
        switch (request[3]) {
            case 7:
                if (x == 4) {
                    return frame(1, 6, 4, 7, 1, 4, 0, defaultGate);
                } else if (x == 8) {
                    return frame(1, 6, 4, 7, 1, gate);
                } else if (x >= RPM && x <= TURBO) {
                    return frame(1, 6, 4, 7, 1, x, values[x] >> 8, values[x] & 0xff);
                } else if (x == 5) {
                    return frame(1, 6, 4, 7, 1, 5, 0, autoMode);
                } else if (x == 0x0A) {
                    byte[] codes = new byte[1 + 2 * faults.size()];
                    codes[0] = (byte) faults.size();
                    for (int i = 0; i < faults.size(); i++) {
                        String digits = faults.get(i).substring(1);
                        codes[1 + 2 * i] = (byte) Integer.parseInt(digits.substring(0, 2), 16);
                        codes[2 + 2 * i] = (byte) Integer.parseInt(digits.substring(2, 4), 16);
                    }
                    return codes;
                } else if (x == 0x0B) {
                    faults.clear();
                    return request;
                }
                return null;
            case 3:
                if (x == 1 || x == 2 || x == 4) {
                    gate = x == 1 ? OFF : x == 2 ? ON : AUTO;
                } else if (x >= 5 && x <= 7) {
                    defaultGate = x;
                } else if (x == 0x0A && pendingName != null) {
                    name = pendingName;
                    shadowOf(device).setName(name);
                    pendingName = null;
                }
                return request;
            case 5:
                autoMode = x;
                return request;
            case 6:
                if (x >= RPM && x <= TURBO && request.length == 8) {
                    values[x] = (request[6] & 0xff) << 8 | request[7] & 0xff;
                }
                return request;
            default:
                return null;
        }
    }

    private static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return frame;
    }

    @Override
    public String toString() {
        return "controller " + name + " " + address + (powered ? "" : " powered off") + (link != null ? " linked" : "")
                + "\n  gate " + gate + ", default gate " + defaultGate + " (5 on, 6 off, 7 auto), auto mode " + autoMode
                + " (1 rpm, 2 speed, 3 turbo)\n  rpm " + values[RPM] + ", speed " + values[SPEED] + ", turbo " + values[TURBO]
                + " (bar x 100)\n  faults " + faults + (pendingName != null ? ", pending name " + pendingName : "")
                + (garble ? ", garbling" : "");
    }

    /**
     * One GATT connection: put in front of the app's callback, it sees each write at once and
     * hands every callback on to the app later.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        boolean notifying;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(serial);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                link = this;
                phone.acl(device, true);
            } else if (link == this) {
                link = null;
                phone.acl(device, false);
            }
            handler.postDelayed(() -> app.onConnectionStateChange(g, status, newState), CALLBACK_MS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.postDelayed(() -> app.onServicesDiscovered(g, status), CALLBACK_MS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (link != this) {
                return; // the link is gone: the write reaches nothing
            }
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            handler.postDelayed(() -> app.onDescriptorWrite(g, descriptor, status), CALLBACK_MS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (link != this) {
                return;
            }
            byte[] request = characteristic.getValue().clone();
            received.add(ASDirector.bytesToHex(request));
            handler.postDelayed(() -> app.onCharacteristicWrite(g, characteristic, status), CALLBACK_MS);
            byte[] reply = answer(request);
            if (reply == null || !notifying) {
                return;
            }
            if (garble) {
                reply[0] = (byte) 0x7F;
            }
            handler.postDelayed(() -> {
                if (link == this && notifying) {
                    serial.setValue(reply);
                    app.onCharacteristicChanged(gatt, serial, reply);
                }
            }, REPLY_MS);
        }
    }
}
