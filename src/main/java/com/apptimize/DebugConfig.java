/*
 * Process-wide mutable switches and URLs held as static fields. Nothing here synchronizes access
 * to them.
 */
package com.apptimize;

// Developer settings of the SDK itself. endpointOverride replaces the dashboard's endpoint; with
// debugBuild the HTTP transport goes to localServer (this machine). metadataUrl names the metadata
// server, whose own address is a hidden string.
public final class DebugConfig {
    public static String endpointOverride;
    public static String metadataUrl;
    public static boolean debugBuild;
    public static String localServer;
    public static boolean developerModeDisabled;
    public static boolean checkThreads;
    public static boolean active;
    public static boolean traceBindings;

    static void initLocalServer() {
        // Must be called explicitly; until then localServer stays null. The address it sets
        // carries no port.
        localServer = "http://127.0.0.1";
    }
}
