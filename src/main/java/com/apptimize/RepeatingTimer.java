package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RepeatingTimer {

    private final ScheduledExecutorService executor;
    private final Runnable task;
    private ScheduledFuture<?> future;

    private long interval;
    private boolean idle = true;

    private boolean stopped;
    private boolean pendingRun;

    long lastTime;

    RepeatingTimer(ScheduledExecutorService executor, Runnable task,
            Long lastTime) {
        this.task = new ThrottledRunnable(this, task);

        this.executor = executor;

        if (lastTime != null) {
            this.lastTime = lastTime;
        }
    }

    /**
     * Stops the timer. Once stopped, no further runs will be performed, and the
     * timer cannot be restarted. Calling this multiple times has no effect.
     * May block briefly, if another thread is calling this method.
     */
    public synchronized void stop() {
        if (stopped) {
            return;
        }

        cancelScheduled();

        stopped = true;
    }

    /**
     * Starts scheduling runs, unless the timer is stopped or already started.
     * May block briefly, if another thread is calling this method.
     */
    public synchronized void start() {
        if (stopped) return;
        if (!idle) return;

        cancelScheduled();

        schedule();

        idle = false;
    }

    /**
     * Requests an immediate run. If the timer has not been started yet, the
     * run happens as soon as it starts.
     * May block briefly, if another thread is calling this method.
     */
    public synchronized void triggerNow() {
        if (stopped) return;

        pendingRun = true;

        if (idle) {
            return;
        }

        cancelScheduled();

        schedule();
    }

    /**
     * Sets a new interval for the timer. A started timer is rescheduled
     * right away.
     */
    public synchronized void setInterval(long interval) {
        if (stopped) return;

        this.interval = interval;

        if (idle) {
            return;
        }

        cancelScheduled();

        schedule();
    }

    private void cancelScheduled() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }

    private void schedule() {
        long initialDelay;

        // Run immediately and then every interval
        if (pendingRun) {
            initialDelay = 0;
            pendingRun = false;
            if (BuildFlags.flag == 0) {
                future = executor.scheduleWithFixedDelay(task, initialDelay,
                        interval, TimeUnit.MILLISECONDS);
                return;
            }
        }

        // If a run has occurred previously, use the remaining time in the
        // current interval
        initialDelay = interval - (System.currentTimeMillis() - lastTime);

        if (initialDelay < 0) {
            initialDelay = 0;
        }

        if (initialDelay > interval) {
            initialDelay = interval;
        }

        future = executor.scheduleWithFixedDelay(task, initialDelay, interval,
                TimeUnit.MILLISECONDS);
    }

}
