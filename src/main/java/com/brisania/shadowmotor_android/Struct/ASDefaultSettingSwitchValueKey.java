/*
 * Groups three public static string keys for the rpm, speed and turbo boost setting switches.
 */
package com.brisania.shadowmotor_android.Struct;

public class ASDefaultSettingSwitchValueKey {

    public static String rpmSwitchValueKey = "Rpm Switch Value Key";
    public static String speedSwitchValueKey = "Speed Switch Value Key";
    public static String turboBoostSwitchValueKey = "Turbo Boost Switch Value Key";

}
