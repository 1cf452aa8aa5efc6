package com.mivorio.dev492494.app700707;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every BLINK_INTERVAL_MS while started (the player screen
 * uses it to blink the current time while playback is paused).
 */
public class Blinker {
    static final long BLINK_INTERVAL_MS = 500L;

    /**
     * The handler is bound to the main looper, so the action runs on the main thread whichever
     * thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked again so that no further tick is posted once stop has cleared the flag.
            if (running) {
                action.run();
                handler.postDelayed(this, BLINK_INTERVAL_MS);
            }
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    /**
     * Starts the repeats; a second start while running does not add a second loop.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first tick runs at once, without the 500 ms delay.
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
