/*
 * Serializes work against the currently resumed Activity. Callers post runnables into a TaskQueue
 * on the main handler, and each dispatched task becomes an ActivityAction queued in activityState.
 * Resuming an activity schedules a drain on that activity's UI thread. drainQueue runs queued
 * actions only for the activity that is still current. While work runs, ownerThread and
 * insideCallback are set under this object's monitor and restored afterwards, so nested runs
 * unwind to the outer values. checkThread, checkActivity and checkResumed read that state and
 * throw when a call is made outside such a run.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ActivityRunner {

    static final String TAG = ActivityRunner.class.getSimpleName();
    /**
     * Global flag read by postToView, runWhenResumed and drainQueue. When it is set, the first two
     * also take their deferred path after running inline, and drainQueue stops after one action.
     */
    public static boolean aborted = false;
    /**
     * Log and exception texts looked up by position; the static block fills all eight slots.
     */
    private static final String[] MESSAGES;
    /**
     * Holds the current activity and the actions waiting for it; drainQueue, scheduleDrain and
     * checkActivity all read it.
     */
    private final ActivityState activityState = new ActivityState(this, null);
    private final TaskQueue taskQueue;
    /**
     * Thread running inside one of the synchronized run methods, or null; it is saved and restored
     * around each run.
     */
    private Thread ownerThread;
    /**
     * True only while runOnUiThreadSync or drainQueue is executing work; runSynchronized leaves it
     * unchanged.
     */
    private boolean insideCallback;
    /**
     * Activity whose queue is being drained, reset to the prior value when drainQueue finishes.
     */
    private Activity currentActivity;

    static {
        // XOR-decodes each literal with a repeating five-value key
        String[] strings = { "", "", "", "", "", "", "", "" };
        for (int index = 0; index < strings.length; index++) {
            char[] chars = strings[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 79;
                        break;
                    case 2:
                        key = 30;
                        break;
                    case 3:
                        key = 120;
                        break;
                    default:
                        key = 111;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[index] = new String(chars).intern();
        }
        MESSAGES = strings;
    }

    public ActivityRunner() {
        // Work given to enqueue is handed to a TaskQueue built on AppContext.mainHandler.
        this.taskQueue = new TaskQueue(AppContext.mainHandler);
        this.ownerThread = null;
        this.insideCallback = false;
        this.currentActivity = null;
    }

    public void resumeActivity(Activity activity) {
        // activityState is updated first so that scheduleDrain finds this activity as current and
        // posts a drain to its UI thread.
        this.activityState.onResumed(activity);
        this.scheduleDrain();
    }

    public void pauseActivity(Activity activity) {
        // Only updates activityState; nothing is scheduled here.
        this.activityState.onPaused(activity);
    }

    /**
     * On the main thread the runnable runs at once, wrapped so that it executes under the monitor
     * with the caller as owner. From other threads it is posted to the view and later runs in the
     * same wrapper.
     */
    public void postToView(View view, final Runnable runnable) {
        if (AppEnvironment.isMainThread()) {
            runOnUiThreadSync(wrapRunnable(runnable));
            if (!ActivityRunner.aborted) {
                return;
            }
        }
        view.post(wrapRunnable(runnable));
    }

    private Runnable wrapRunnable(final Runnable runnable) {
        return new ActivityRunner.WrappedRunnable(runnable);
    }

    /**
     * ownerThread is restored in finally even if the runnable throws. Unlike runOnUiThreadSync, it
     * leaves insideCallback untouched and lets exceptions propagate.
     */
    private synchronized void runSynchronized(final Runnable runnable) {
        Thread thread = this.ownerThread;
        this.ownerThread = Thread.currentThread();
        try {
            runnable.run();
        } finally {
            this.ownerThread = thread;
        }
    }

    /**
     * Runs the runnable immediately on the calling thread, with ownerThread and insideCallback set
     * so that checkResumed passes inside it. It goes through BuildFlags.safeRun, and the previous
     * state is restored in finally.
     */
    public synchronized void runOnUiThreadSync(final Runnable runnable) {
        final Thread previousThread = ownerThread;
        ownerThread = Thread.currentThread();
        boolean previousInside = insideCallback;
        insideCallback = true;
        try {
            BuildFlags.safeRun(TAG, runnable);
        } finally {
            ownerThread = previousThread;
            insideCallback = previousInside;
        }
    }

    /**
     * The dispatch has two stages: the task queue runs a TaskDispatchRunnable, which then hands
     * the runnable to runWhenResumed.
     */
    public void post(final Runnable runnable) {
        this.enqueue(new ActivityRunner.TaskDispatchRunnable(runnable));
    }

    /**
     * Adds a third stage: the runnable is finally run through runOnUiThreadSync, so checkResumed
     * passes inside it however it was reached.
     */
    public void postNow(final Runnable runnable) {
        this.post(new ActivityRunner.PostRunnable(runnable));
    }

    public void runWhenResumed(final ActivityAction activityAction) {
        // When already inside a callback on the owning thread, the action runs inline with the
        // current activity; otherwise it is queued and a drain is scheduled.
        if (insideCallback && ownerThread == Thread.currentThread()) {
            activityAction.run(activityState.current());
            if (!aborted)
                return;
        }
        activityState.enqueue(activityAction);
        scheduleDrain();
    }

    private void scheduleDrain() {
        // With no current activity this only logs, and queued actions wait for the next
        // resumeActivity. Otherwise the posted ActivityRunnable is bound to this activity, so the
        // drain can detect a change before it runs.
        Activity activity = activityState.current();
        if (activity == null) {
            Logger.warn(TAG, MESSAGES[4]);
            return;
        } else {
            activity.runOnUiThread(new ActivityRunner.ActivityRunnable(activity));
            return;
        }
    }

    synchronized void drainQueue(final Activity activity) {
        // Read once on entry; if set, the loop returns after the first action.
        boolean flag = aborted;
        // Skips the drain when another activity has become current since the drain was scheduled.
        if (activityState.current() != activity) {
            Logger.info(TAG, MESSAGES[5]);
        } else {
            final Thread previousThread;
            boolean previousInside;
            Activity previousActivity;
            previousThread = ownerThread;
            ownerThread = Thread.currentThread();
            previousInside = insideCallback;
            insideCallback = true;
            previousActivity = currentActivity;
            currentActivity = activity;
            try {
                ActivityAction activityAction = activityState.poll(activity);
                while (activityAction != null) {
                    // Each action goes through safeRun, and the next one is polled for the same
                    // activity until poll returns null.
                    BuildFlags.safeRun(TAG, new ActivityRunner.ResumeRunnable(activityAction, activity));
                    activityAction = activityState.poll(activity);
                    if (flag)
                        return;
                }
            } finally {
                ownerThread = previousThread;
                insideCallback = previousInside;
                currentActivity = previousActivity;
            }
        }
    }

    public void enqueue(final Runnable runnable) {
        this.taskQueue.execute(runnable);
    }

    public void checkThread() {
        // Only active when DebugConfig.checkThreads is set. With no run in progress ownerThread is
        // null, so every caller fails.
        if (DebugConfig.checkThreads) {
            synchronized (this) {
                if (ownerThread != Thread.currentThread()) {
                    Logger.error(TAG, MESSAGES[7]);
                    throw new IllegalStateException(MESSAGES[6]);
                }
            }
        }
    }

    public synchronized void checkActivity(final Activity activity) {
        // Throws unless the given activity is the one activityState reports as current.
        if (activityState.current() != activity) {
            Logger.error(TAG, MESSAGES[2]);
            throw new IllegalStateException(MESSAGES[3]);
        }
    }

    public synchronized void checkResumed() {
        checkThread();
        // runSynchronized sets the owner but not insideCallback, so a caller inside it alone fails
        // here.
        if (!insideCallback) {
            Logger.error(TAG, MESSAGES[0]);
            throw new IllegalStateException(MESSAGES[1]);
        }
    }

    public OwnerCallback newHandle() {
        return new OwnerCallback(this);
    }

    /**
     * Carries the activity the drain was scheduled for, so that drainQueue can compare it with the
     * one current when it runs.
     */
    private class ActivityRunnable implements Runnable {

        final Activity activity;

        private ActivityRunnable(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            ActivityRunner.this.drainQueue(activity);
        }
    }

    private class PostRunnable implements Runnable {

        final Runnable runnable;

        PostRunnable(final Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            runOnUiThreadSync(this.runnable);
        }
    }

    /**
     * Adapts an ActivityAction to Runnable so that safeRun can run it with the activity being
     * drained.
     */
    private class ResumeRunnable implements Runnable {

        final ActivityAction action;
        final Activity activity;

        private ResumeRunnable(ActivityAction activityAction, Activity activity) {
            this.action = activityAction;
            this.activity = activity;
        }

        @Override
        public void run() {
            this.action.run(this.activity);
        }
    }

    /**
     * Runs from the task queue and defers the caller's runnable to runWhenResumed, ignoring the
     * activity argument.
     */
    private class TaskDispatchRunnable implements Runnable {

        final Runnable runnable;

        TaskDispatchRunnable(final Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            runWhenResumed(new ActivityAction() {
                @Override
                public void run(Activity activity) {
                    runnable.run();
                }
            });
        }
    }

    private class WrappedRunnable implements Runnable {

        final Runnable runnable;

        public WrappedRunnable(final Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            ActivityRunner.this.runSynchronized(this.runnable);
        }

        /**
         * Forwards to the inner runnable, so a posted wrapper prints as the task it wraps.
         */
        public String toString() {
            return this.runnable.toString();
        }
    }
}
