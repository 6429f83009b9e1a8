package com.apptimize;

/**
 * Thread a task is posted to.
 */
enum ThreadKind {
    MAIN
}
