/*
 * A mutable, fluent options holder: each setter returns this so calls can chain, and setup reads
 * the values from it.
 */
package com.apptimize;

// What the app chooses at setup.
public class ApptimizeOptions {
    public enum LogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR, OFF }

    /**
     * Null by default, which isWaitEnabled reads as no waiting; any non-null value, even 0, turns
     * waiting on.
     */
    private Long updateMetaDataTimeout;
    /**
     * Null unless set.
     */
    private String deviceName;
    private boolean developerModeDisabled;
    private boolean multiprocessModeEnabled;
    private boolean explicitEnablingRequired;
    /**
     * Importing and exporting third-party events default to on; the other flags default to off.
     */
    private boolean thirdPartyEventExportingEnabled = true;
    private boolean thirdPartyEventImportingEnabled = true;

    // how long (ms, at most 5000) a variable read waits for the metadata after setup; null: no wait
    public ApptimizeOptions setUpdateMetaDataTimeout(Long timeout) { updateMetaDataTimeout = timeout; return this; }
    /**
     * The setters don't validate, so null or out-of-range values pass straight through.
     */
    public ApptimizeOptions setDeviceName(String name) { deviceName = name; return this; }
    public ApptimizeOptions setDeveloperModeDisabled(boolean disabled) { developerModeDisabled = disabled; return this; }
    public ApptimizeOptions setMultiprocessModeEnabled(boolean enabled) { multiprocessModeEnabled = enabled; return this; }
    public ApptimizeOptions setExplicitEnablingRequired(boolean required) { explicitEnablingRequired = required; return this; }
    public ApptimizeOptions setThirdPartyEventExportingEnabled(boolean enabled) { thirdPartyEventExportingEnabled = enabled; return this; }
    public ApptimizeOptions setThirdPartyEventImportingEnabled(boolean enabled) { thirdPartyEventImportingEnabled = enabled; return this; }

    public Long getUpdateMetaDataTimeout() { return updateMetaDataTimeout; }
    public String getDeviceName() { return deviceName; }
    public boolean isDeveloperModeDisabled() { return developerModeDisabled; }
    public boolean isMultiprocessModeEnabled() { return multiprocessModeEnabled; }
    public boolean isExplicitEnablingRequired() { return explicitEnablingRequired; }
    public boolean isThirdPartyEventExportingEnabled() { return thirdPartyEventExportingEnabled; }
    public boolean isThirdPartyEventImportingEnabled() { return thirdPartyEventImportingEnabled; }
    /**
     * Decides whether to wait from the timeout alone.
     */
    boolean isWaitEnabled() { return updateMetaDataTimeout != null; }
}
