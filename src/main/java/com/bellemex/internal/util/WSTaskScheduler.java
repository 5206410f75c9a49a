/*
 * Runs one Runnable once on the main thread after a delay, and lets that countdown be paused,
 * resumed and stopped. Shared fields record the delay, when the countdown started, the task and
 * the state. scheduleTask must be called first, and resume acts only after pause.
 */
package com.bellemex.internal.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Scheduler class for executing a task after a time delay
 */
public class WSTaskScheduler {

    private static final String TAG = WSTaskScheduler.class.getSimpleName();

    /**
     * The smallest delay, in milliseconds, that resume will use.
     */
    private static final int BUFFER_WAIT_TIME = 5000;

    public enum State {
        RUNNING, PAUSED, STOPPED
    }

    private Handler taskHandler;

    private State currentState;

    private long waitingTime;

    private long timerStartTime;

    private Runnable taskTobeExecuted;

    public WSTaskScheduler() {
        // The main looper makes the task run on the UI thread whichever thread schedules it.
        taskHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * @param taskToExecuted  task to run on the main thread
     * @param updateFrequency delay in milliseconds before the task runs
     */
    public void scheduleTask(final Runnable taskToExecuted, final long updateFrequency) {

        this.waitingTime = updateFrequency;
        // Start of the countdown, used by resume to work out the time remaining.
        timerStartTime = System.currentTimeMillis();
        taskHandler.postDelayed(taskToExecuted, updateFrequency);
        taskTobeExecuted = taskToExecuted;
        currentState = State.RUNNING;
    }

    public synchronized void pause() {
        taskHandler.removeCallbacks(taskTobeExecuted);
        currentState = State.PAUSED;
    }

    public synchronized void resume() {

        if (currentState == State.PAUSED) {
            // Remaining time is the delay minus the time elapsed, so 10000 ms with 3000 ms elapsed
            // leaves 7000 ms.
            long delay = waitingTime - (System.currentTimeMillis() - timerStartTime);

            // Any remaining time under 5000 ms, including a negative one, is raised to 5000 ms.
            if (delay < BUFFER_WAIT_TIME) {
                delay = BUFFER_WAIT_TIME;
            }
            // A later pause and resume measures from this new delay and start time.
            waitingTime = delay;
            timerStartTime = System.currentTimeMillis();

            if (taskTobeExecuted != null) {
                taskHandler.postDelayed(taskTobeExecuted, delay);
            }
            currentState = State.RUNNING;
        }
    }

    public State getSchedulerState() {
        return currentState;
    }

    public synchronized void stop() {
        // Removes the pending run so the task does not execute after stop.
        if (taskTobeExecuted != null) {
            taskHandler.removeCallbacks(taskTobeExecuted);
        }
        currentState = State.STOPPED;
    }

}
