package com.apptimize;

import java.util.Date;

/** A Date made from milliseconds since the epoch. */
class EpochDate extends Date {
    /** The second argument is an unused tag (kept for the existing caller). */
    EpochDate(Long msSinceEpoch, Object unused) {
        super(msSinceEpoch);
    }
}
