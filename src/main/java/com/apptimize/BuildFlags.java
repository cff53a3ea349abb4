/*
 * Runs a Runnable so that anything it throws, Errors included, is caught and passed to
 * Logger.logException with the tag and an empty message. execute only delegates to safeRun.
 */
package com.apptimize;

// Runs a step so that its failure is logged instead of thrown. The two ints are flags that
// nothing sets; left at 0.
final class BuildFlags {
    static int flag;
    static int controlFlag;

    static void safeRun(String tag, Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            Logger.logException(tag, "", t);
        }
    }

    static void execute(String tag, Runnable runnable) {
        safeRun(tag, runnable);
    }
}
