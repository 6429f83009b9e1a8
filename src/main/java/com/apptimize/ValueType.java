package com.apptimize;

/**
 * Kind of value a {@link TargetingRule} compares against, decided by its operator.
 */
enum ValueType {
    SCALAR,
    LIST,
    SET,
    MAP,
    COMPOSITE,
    LOOKUP,
    INVALID
}
