/*
 * Repeating task on the main looper: after restart() the Runnable runs every interval ms until
 * stop(). A one-shot use stops itself from inside its Runnable.
 */
package com.talvoza.ibeacon;

import android.os.Handler;
import android.os.Looper;

public class Timer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private int interval;
    private boolean ticking = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!ticking) return;
            handler.postDelayed(this, interval);
            task.run();
        }
    };

    public Timer(int ms, Runnable task) {
        this.interval = ms;
        this.task = task;
    }

    public void setInterval(int ms) {
        interval = ms;
    }

    public boolean getIsTicking() {
        return ticking;
    }

    /** Starts counting a full interval from now, whether or not the timer was running. */
    public void restart() {
        handler.removeCallbacks(tick);
        ticking = true;
        handler.postDelayed(tick, interval);
    }

    public void stop() {
        ticking = false;
        handler.removeCallbacks(tick);
    }
}
