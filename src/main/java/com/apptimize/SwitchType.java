package com.apptimize;

/** Cases of the switch that TypeSwitchMap numbers (leftover). */
enum SwitchType {
    FIRST, SECOND, THIRD
}
