/*
 * Keeps a self-reposting tick on the main looper's Handler. start posts it, and each tick runs the
 * task and reposts itself while running is set. stop clears the flag and removes the pending post,
 * so the task runs every half second from start until stop.
 */
package com.evdenix.djlivemusik;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval until stopped. The screens use it to make
 * the current-time view blink while playback is paused: each tick flips the view.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    /**
     * Reposts itself only while running is set, so the chain ends once stop clears the flag. The
     * first tick comes 500 ms after start, not at once.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        } // run()
    }; // tick

    public BlinkTimer(Runnable task) {
        this.task = task;
    } // BlinkTimer()

    /**
     * Starts ticking; a timer that is already running is left as it is.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    } // start()

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    } // stop()

} // class BlinkTimer
