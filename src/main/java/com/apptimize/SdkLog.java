/*
 * Each method forwards unchanged to the Logger method of the same level, so tags, messages and
 * throwables reach Logger exactly as given; mode plays no part in this.
 */
package com.apptimize;

// The log that SyncManager and OperationBuilder write to: the same sink as Logger.
class SdkLog {
    // a flag that nothing sets; left at 0
    static int mode;

    static void verbose(String tag, String msg) { Logger.verbose(tag, msg); }
    static void debug(String tag, String msg) { Logger.debug(tag, msg); }
    static void info(String tag, String msg) { Logger.info(tag, msg); }
    static void notice(String tag, String msg) { Logger.notice(tag, msg); }
    static void warn(String tag, String msg, Throwable t) { Logger.warn(tag, msg, t); }
    static void error(String tag, String msg, Throwable t) { Logger.error(tag, msg, t); }
}
