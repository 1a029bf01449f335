/*
 * Enumerates four gate status values, with None first as ordinal zero.
 */
package com.brisania.shadowmotor_android.Enum;

public enum ASGateStatus {
    None,
    OFF,
    ON,
    AUTO
}
