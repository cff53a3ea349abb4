package com.apptimize;

import android.util.Log;

// The SDK's log: every level the files call, routed to android.util.Log.
public class Logger {
    // opaque flags of the obfuscator, left at 0 / false
    public static int counter;
    public static int flag;
    public static int level;
    public static int traceLevel;
    public static boolean toggle;

    private static void log(int priority, String tag, String msg, Throwable t) {
        Log.println(priority, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
    }

    public static void verbose(String tag, String msg) { log(Log.VERBOSE, tag, msg, null); }
    public static void verbose(String tag, String msg, Throwable t) { log(Log.VERBOSE, tag, msg, t); }
    public static void trace(String tag, String msg) { log(Log.VERBOSE, tag, msg, null); }
    public static void debug(String tag, String msg) { log(Log.DEBUG, tag, msg, null); }
    public static void debug(String tag, String msg, Throwable t) { log(Log.DEBUG, tag, msg, t); }
    public static void info(String tag, String msg) { log(Log.INFO, tag, msg, null); }
    public static void info(String tag, String msg, Throwable t) { log(Log.INFO, tag, msg, t); }
    public static void notice(String tag, String msg) { log(Log.INFO, tag, msg, null); }
    public static void notice(String tag, String msg, Throwable t) { log(Log.INFO, tag, msg, t); }
    public static void warn(String tag, String msg) { log(Log.WARN, tag, msg, null); }
    public static void warn(String tag, String msg, Throwable t) { log(Log.WARN, tag, msg, t); }
    public static void warning(String tag, String msg, Throwable t) { log(Log.WARN, tag, msg, t); }
    public static void warnThrowable(String tag, String msg, Throwable t) { log(Log.WARN, tag, msg, t); }
    public static void warnWithCause(String tag, String msg, Throwable t) { log(Log.WARN, tag, msg, t); }
    public static void error(String tag, String msg) { log(Log.ERROR, tag, msg, null); }
    public static void error(String tag, String msg, Throwable t) { log(Log.ERROR, tag, msg, t); }
    public static void errorThrowable(String tag, String msg, Throwable t) { log(Log.ERROR, tag, msg, t); }
    public static void exception(String tag, String msg, Throwable t) { log(Log.ERROR, tag, msg, t); }
    public static void logException(String tag, String msg, Throwable t) { log(Log.ERROR, tag, msg, t); }
    public static void failure(String tag, String msg, Throwable t) { log(Log.ERROR, tag, msg, t); }
    public static void severe(String tag, String msg) { log(Log.ERROR, tag, msg, null); }
    public static void severe(String tag, String msg, Throwable t) { log(Log.ERROR, tag, msg, t); }
    public static void critical(String tag, String msg) { log(Log.ASSERT, tag, msg, null); }
    public static void fatal(String tag, String msg) { log(Log.ASSERT, tag, msg, null); }

    // the short names the obfuscator left in ExperimentEngine and ApptimizeCore
    public static void a(String tag, String msg) { log(Log.WARN, tag, msg, null); }
    public static void c(String tag, String msg) { log(Log.DEBUG, tag, msg, null); }
    public static void c(String tag, String msg, Throwable t) { log(Log.ERROR, tag, msg, t); }
    public static void e(String tag, String msg) { log(Log.ERROR, tag, msg, null); }
    public static void e(String tag, String msg, Throwable t) { log(Log.ERROR, tag, msg, t); }
    public static void g(String tag, String msg) { log(Log.VERBOSE, tag, msg, null); }
    public static void h(String tag, String msg) { log(Log.DEBUG, tag, msg, null); }
    public static void i(String tag, String msg) { log(Log.INFO, tag, msg, null); }
    public static void j(String tag, String msg) { log(Log.INFO, tag, msg, null); }
    public static void k(String tag, String msg, Throwable t) { log(Log.WARN, tag, msg, t); }
}
