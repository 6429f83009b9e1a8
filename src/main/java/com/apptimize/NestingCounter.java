/*
 * Tracks a per-thread nesting depth, so increments and decrements on one thread never change
 * another thread's count.
 */
package com.apptimize;

public class NestingCounter {
    private ThreadLocal<NestingState> depthHolder = new NestingStateFactory(this);

    public NestingCounter() {
    }

    public void increment() {
        this.depthHolder.get().depth++;
    }

    public void decrement() {
        this.depthHolder.get().depth--;
    }

    public int getDepth() {
        return this.depthHolder.get().depth;
    }
}
