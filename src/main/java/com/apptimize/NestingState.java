package com.apptimize;

/** One thread's nesting depth, kept by NestingCounter. */
class NestingState {
    int depth;
}
