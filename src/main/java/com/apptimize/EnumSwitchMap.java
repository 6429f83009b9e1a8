/*
 * Maps each SwitchKind ordinal to a case number from 1 to 4, for use when switching on that enum;
 * any constant not listed keeps 0.
 */
package com.apptimize;

class EnumSwitchMap {
    static final int[] enumOrdinalMap;

    static {
        enumOrdinalMap = new int[SwitchKind.values().length];
        // Catching NoSuchFieldError lets the table still load if a constant is absent at run time;
        // that slot then stays 0.
        try {
            EnumSwitchMap.enumOrdinalMap[SwitchKind.FIRST.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            EnumSwitchMap.enumOrdinalMap[SwitchKind.SECOND.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            EnumSwitchMap.enumOrdinalMap[SwitchKind.THIRD.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            EnumSwitchMap.enumOrdinalMap[SwitchKind.FOURTH.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {
        }
    }
}
