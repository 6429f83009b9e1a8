/*
 * Stores the runnable's id under the session id key. A guard can claim the call through its log
 * method and stop it there. Otherwise a deferred writer, when present, records a PUT, and the id
 * reaches the pending values map only when there is no writer or write-through is on.
 */
package com.apptimize;

class IdSetTask extends BaseRunnable {
    final IdRunnable idRunnable;
    IdSetTask(IdRunnable idRunnable) { this.idRunnable = idRunnable; }
    private static final String logMessage;
    static {
        char[] concealedChars = "".toCharArray();
        for (int i = 0; i < concealedChars.length; i++) {
            char c = concealedChars[i];
            switch (i % 5) {
                case 0: c ^= 114; break;
                case 1: c ^= 8; break;
                case 2: c ^= 57; break;
                case 3: c ^= 76; break;
                default: c ^= 43;
            }
            concealedChars[i] = c;
        }
        String result = new String(concealedChars);
        logMessage = result.intern();
    }
    @Override
    public void run() {
        if (Apptimize.guard != null) {
            if (Apptimize.guard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, logMessage)) {
                return;
            }
        }
        if (Apptimize.deferredWriter != null) {
            Apptimize.deferredWriter.write(UpdateKind.PUT, ApptimizeSession.idKey, idRunnable.id);
            // Without write-through, the deferred write is the only record of the id.
            if (!Apptimize.writeThrough) {
                return;
            }
        }
        Apptimize.pendingValues.put(ApptimizeSession.idKey, idRunnable.id);
    }
}
