/*
 * Three writable setting kinds, in the same order as ASSettingValueGet.
 */
package com.brisania.shadowmotor_android.Enum;

public enum ASSettingValueSet {
    Rpm,
    Speed,
    Turbo
}
