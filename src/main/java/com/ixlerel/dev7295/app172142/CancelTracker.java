/*
 * A one-way cancel flag, volatile so that a cancel made on one thread shows on the task's thread.
 */
package com.ixlerel.dev7295.app172142;

public class CancelTracker implements CancelSignal {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
