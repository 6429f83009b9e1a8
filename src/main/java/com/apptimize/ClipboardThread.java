package com.apptimize;

import android.content.ClipData;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/** Reads the primary clip on a thread of its own (ClipboardReader) into clipRef. */
class ClipboardThread extends Thread {
    final Context ctx;
    final AtomicReference<ClipData> clipRef;

    ClipboardThread(Context ctx, AtomicReference<ClipData> clipRef) {
        this.ctx = ctx;
        this.clipRef = clipRef;
    }

    @Override
    public void run() {
        new ClipboardReader(this).run();
    }
}
