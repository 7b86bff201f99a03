/*
 * The task first runs half a second after start(), then posts itself again after each run. start()
 * removes any pending run first, so calling it twice still leaves only one chain of runs.
 */
package com.ixlerel.dev7295.app172142;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start until stop.
 */
public class DelayedRunner {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    public DelayedRunner(final Runnable task) {
        repeat = new Runnable() {
            @Override
            public void run() {
                // The next run is posted only after task.run() returns, so a slow task spreads the
                // runs more than 500 ms apart.
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        stop();
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
