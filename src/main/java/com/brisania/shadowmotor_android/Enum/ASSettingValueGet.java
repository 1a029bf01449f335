/*
 * Three readable setting kinds, in the same order as ASSettingValueSet.
 */
package com.brisania.shadowmotor_android.Enum;

public enum ASSettingValueGet {
    Rpm,
    Speed,
    Turbo
}
