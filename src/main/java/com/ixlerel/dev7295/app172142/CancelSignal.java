package com.ixlerel.dev7295.app172142;

/**
 * Lets one thread ask a long task on another thread to stop.
 */
public interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
