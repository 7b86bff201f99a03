package com.ixlerel.dev7295.app172142;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ for each PendingIntent of the app's run.
 */
public class IdGenerator {

    private static final AtomicInteger next = new AtomicInteger(1);

    public static int next() {
        return next.getAndIncrement();
    }
}
