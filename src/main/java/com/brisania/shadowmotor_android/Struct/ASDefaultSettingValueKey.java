/*
 * Groups three public static string keys for the rpm, speed and turbo boost setting values.
 */
package com.brisania.shadowmotor_android.Struct;

public class ASDefaultSettingValueKey {

    public static String rpmSettingValueKey = "Rpm Setting Value Key";
    public static String speedSettingValueKey = "Speed Setting Value Key";
    public static String turboBoostSettingValueKey = "Turbo Boost Setting Value Key";

}
