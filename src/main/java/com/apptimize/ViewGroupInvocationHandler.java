/*
 * Hook callback for calls on ViewGroups. It looks the group up in the tracker's view registry and,
 * if the group is found, runs a ViewRunnable for it at once through the runner's
 * runOnUiThreadSync. Other receivers are logged, and groups missing from the registry are ignored
 * without logging.
 */
package com.apptimize;

import android.view.ViewGroup;

import java.lang.reflect.Method;

class ViewGroupInvocationHandler extends MethodHook {

    final ViewEventTracker watcher;
    private static final String UNEXPECTED_TARGET_FORMAT;

    static {
        // XOR-decodes the literal with a repeating five-value key
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        UNEXPECTED_TARGET_FORMAT = new String(chars).intern();
    }

    ViewGroupInvocationHandler(ViewEventTracker viewWatcher) {
        this.watcher = viewWatcher;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        if (!(receiver instanceof ViewGroup)) {
            // A null receiver also takes this path.
            Logger.warn(ViewEventTracker.TAG, String.format(UNEXPECTED_TARGET_FORMAT, receiver));
            return;
        }
        ViewGroup viewGroup = (ViewGroup)receiver;
        ViewRecord viewRecord = this.watcher.viewRegistry.find(viewGroup);
        // Unlike ViewInvocationHandler, an unregistered group is dropped without a log entry.
        if (viewRecord == null)
            return;
        // Runs synchronously on the calling thread with ownerThread and insideCallback set, and
        // the run passes through BuildFlags.safeRun.
        this.watcher.runner.runOnUiThreadSync(new ViewRunnable(this, viewRecord));
    }
}
