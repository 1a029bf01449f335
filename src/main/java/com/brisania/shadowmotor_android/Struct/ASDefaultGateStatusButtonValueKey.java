/*
 * Groups three public static string keys for default gate status button values, referenced through
 * the class by field name.
 */
package com.brisania.shadowmotor_android.Struct;

public class ASDefaultGateStatusButtonValueKey {

    public static String valveOnButtonValueKey = "Valve On Button Value Key";
    public static String valveOffButtonValueKey = "Valve Off Button Value Key";
    public static String xeF1ExhaustButtonValueKey = "Xe F1 Exhaust Button Value Key";

}
