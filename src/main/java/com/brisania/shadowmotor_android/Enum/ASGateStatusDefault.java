/*
 * Holds the same four constants as ASGateStatus, but as a distinct type for the default setting.
 */
package com.brisania.shadowmotor_android.Enum;

public enum ASGateStatusDefault {
    None,
    OFF,
    ON,
    AUTO
}
