/*
 * A Runnable that gets the engine's experiment list, stops with an info log unless the image
 * loader reports those experiments as cached, and otherwise hands them to the view tree. When
 * asked to, it also queues a LayoutRunnable that runs once the activity runner sees the activity
 * resumed.
 */
package com.apptimize;

import java.util.List;

class LayoutApplyTask implements Runnable {
    private static final String message;

    // Decodes the string constant.
    static {
        // The key is picked by position modulo 5 and repeats every five chars; the interned result
        // is stored in message.
        char[] sourceChars = "".toCharArray();
        int length = sourceChars.length;
        int position = 0;
        int limit = length;
        char[] buffer = sourceChars;
        int state;
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] target = buffer;
                int index = position;
                while (true) {
                    char ch = target[index];
                    int key;
                    switch (position % 5) {
                        case 0:
                            key = 104;
                            break;
                        case 1:
                            key = 64;
                            break;
                        case 2:
                            key = 126;
                            break;
                        case 3:
                            key = 75;
                            break;
                        default:
                            key = 96;
                            break;
                    }
                    target[index] = (char) (ch ^ key);
                    position++;
                    if (limit != 0) {
                        break;
                    }
                    target = buffer;
                    index = limit;
                }
                state = 1;
                continue;
            }
            if (limit <= position) {
                String decoded = new String(buffer).intern();
                message = decoded;
                break;
            }
            state = 0;
        }
    }

    final ExperimentRunner runner;

    /**
     * Set when the experiments should also be applied, not only tracked.
     */
    final boolean applyImmediately;

    LayoutApplyTask(ExperimentRunner runner, boolean applyImmediately) {
        this.runner = runner;
        this.applyImmediately = applyImmediately;
    }

    /**
     * Validates the active experiments, hands them to the change tracker and, if requested,
     * schedules them to be applied.
     */
    @Override
    public void run() {
        final List activeExperiments = runner.engine.getExperimentList();
        // Nothing is tracked until all images are cached, so the view tree never receives
        // experiments whose images are still loading.
        if (!runner.imageLoader.isCached(activeExperiments)) {
            Logger.info(ExperimentRunner.TAG, message);
            return;
        }

        runner.viewTree.track(activeExperiments);
        if (applyImmediately) {
            // Applying is deferred through the activity runner instead of running here, so it
            // happens only while an activity is resumed.
            runner.activityRunner.runWhenResumed(new LayoutRunnable(this));
        }
    }
}
