package com.brisania.shadowmotor_android.Utils;

import java.util.UUID;

/**
 * GATT UUIDs. The controller is a BLE serial module: one service whose single characteristic
 * takes the requests and notifies the replies. IRT, ACC and KEY are the SensorTag data
 * characteristics.
 */
public class SensorTag {

    public static final UUID UUID_CAN_SERV = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CAN_CONF = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CAN_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_IRT_DATA = UUID.fromString("f000aa01-0451-4000-b000-000000000000");
    public static final UUID UUID_ACC_DATA = UUID.fromString("f000aa11-0451-4000-b000-000000000000");
    public static final UUID UUID_KEY_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

}
