package com.apptimize;

import java.util.TimerTask;

/** The DebugLogger's one-second tick: advances the elapsed time and records the session. */
class LoggerTimerTask extends TimerTask {
    static final long PERIOD_MS = 1000;

    @Override
    public void run() {
        DebugLogger.elapsedTime += PERIOD_MS;
        try {
            DebugLogger.logSession();
        } catch (RuntimeException e) {
            // keep the timer alive
            Logger.error(DebugLogger.tag, "session record failed", e);
        }
    }
}
