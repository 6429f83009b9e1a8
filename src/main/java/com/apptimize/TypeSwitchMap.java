/*
 * Maps each SwitchType ordinal to a case number from 1 to 3, for use when switching on that enum.
 * Each NoSuchFieldError is swallowed, so a constant absent at run time leaves its slot at 0.
 */
package com.apptimize;

class TypeSwitchMap {
    static final int[] enumOrdinalMap = new int[SwitchType.values().length];

    static {
        try {
            enumOrdinalMap[SwitchType.FIRST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            enumOrdinalMap[SwitchType.SECOND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            enumOrdinalMap[SwitchType.THIRD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
