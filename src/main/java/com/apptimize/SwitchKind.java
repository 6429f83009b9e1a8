package com.apptimize;

/** Cases of the switch that EnumSwitchMap numbers (leftover). */
enum SwitchKind {
    FIRST, SECOND, THIRD, FOURTH
}
