package com.apptimize;

import android.os.Handler;

/** Runs SessionController's activation after a short delay on the channel's thread; cancel drops a pending one. */
class SessionScheduler {
    private final Handler handler;
    private final Runnable activation;

    SessionScheduler(final SessionController controller) {
        this.handler = new Handler(LocalBroadcaster.getInstance().getLooper());
        this.activation = new Runnable() {
            @Override
            public void run() {
                controller.activate();
            }
        };
    }

    void schedule(long delayMs) {
        handler.removeCallbacks(activation);
        handler.postDelayed(activation, delayMs);
    }

    void cancel() {
        handler.removeCallbacks(activation);
    }
}
