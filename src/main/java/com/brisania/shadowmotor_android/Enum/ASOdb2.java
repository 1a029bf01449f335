/*
 * Names the requests exchanged with the device, mostly as Get/Set pairs, plus rename and
 * fault-code operations; the adapters store one in the manager's odb2 field before connecting or
 * writing.
 */
package com.brisania.shadowmotor_android.Enum;

public enum ASOdb2 {
    BoostGet,
    RpmGet,
    ThrottleGet,

    GateStatusGet,
    GateStatusSet,

    GateStatusDefaultGet,
    GateStatusDefaultSet,

    SettingValueGet,
    SettingValueSet,

    SettingAutoGet,
    SettingAutoSet,

    RenameCall,
    RenameValue,

    FaultCodeGet,
    FaultCodeClear
}
