/*
 * Hook callback for calls on Views. When the view is found in the tracker's registry, a ViewTask
 * is posted through the runner instead of being run inside the hooked call. Non-View receivers and
 * unregistered views are logged and ignored.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

class ViewInvocationHandler extends MethodHook
{

    final ViewEventTracker tracker;
    /**
     * Slot 0 is a format that takes the receiver; slot 1 is a prefix placed before the
     * unregistered view.
     */
    private static final String[] MESSAGES;

    static {
        // XOR-decodes each literal with a repeating five-value key
        String[] strings = { "", "" };
        for (int index = 0; index < strings.length; index++) {
            char[] chars = strings[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 56;
                        break;
                    case 1:
                        key = 104;
                        break;
                    case 2:
                        key = 42;
                        break;
                    case 3:
                        key = 98;
                        break;
                    default:
                        key = 26;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[index] = new String(chars).intern();
        }
        MESSAGES = strings;
    }

    ViewInvocationHandler(final ViewEventTracker viewEventTracker) {
        this.tracker = viewEventTracker;
    }

    @Override
    public void invoke(final Method method, final Object receiver, final Object[] args) {
        if (!(receiver instanceof View)) {
            // A null receiver also takes this path, because null is not an instance of View.
            Logger.warn(ViewEventTracker.TAG, String.format(ViewInvocationHandler.MESSAGES[0], receiver));
            return;
        }
        final View view = (View)receiver;
        final ViewRecord viewRecord = this.tracker.viewRegistry.find(view);
        if (viewRecord == null) {
            Logger.info(ViewEventTracker.TAG, ViewInvocationHandler.MESSAGES[1] + view);
            return;
        }
        // post goes through the task queue and then runWhenResumed, unlike
        // ViewGroupInvocationHandler, which runs its work synchronously.
        this.tracker.runner.post(new ViewTask(this, viewRecord));
    }
}
