/*
 * Four auto-setting choices; unlike the two value enums, it adds a None entry.
 */
package com.brisania.shadowmotor_android.Enum;

public enum ASSettingAutoSet {
    None,
    Rpm,
    Speed,
    Turbo
}
