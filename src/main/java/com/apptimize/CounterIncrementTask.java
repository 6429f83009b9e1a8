/*
 * Advances the owner's sequence number by one on each run, wrapping from Integer.MAX_VALUE back to
 * zero, then traces the new value after a fixed message.
 */
package com.apptimize;

class CounterIncrementTask extends BaseRunnable {
    final SequenceCounter owner;
    CounterIncrementTask(SequenceCounter owner) { this.owner = owner; }
    private static final String SEQUENCE_MESSAGE;
    static {
        // The message is built once at class load by XORing each character with one of five values
        // chosen by its index modulo 5.
        char[] concealedChars = "".toCharArray();
        for (int i = 0; i < concealedChars.length; i++) {
            char c = concealedChars[i];
            switch (i % 5) {
                case 0: c ^= 107; break;
                case 1: c ^= 43; break;
                case 2: c ^= 121; break;
                case 3: c ^= 114; break;
                default: c ^= 96;
            }
            concealedChars[i] = c;
        }
        String result = new String(concealedChars);
        SEQUENCE_MESSAGE = result.intern();
    }
    @Override
    public void run() {
        // Wraps back to zero instead of overflowing.
        owner.sequence = owner.sequence == Integer.MAX_VALUE ? 0 : owner.sequence + 1;
        Logger.trace(SessionTracker.TAG, SEQUENCE_MESSAGE + owner.sequence);
    }
}
