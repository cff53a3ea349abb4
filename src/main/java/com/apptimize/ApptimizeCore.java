/*
 * Runs experiment code and reads experiment variables through an ExperimentEngine, and reads and
 * checks configuration Properties. runTest looks up the stored value for an experiment; a
 * TestExecutionRequest found there is passed to invokeTest, which finds a public no-argument
 * method on the test object by reflection, records enrollment and calls it. Every failure there
 * ends in a call to baseline() or in a RuntimeException being returned, never thrown. getVariable
 * checks the stored value's type and class name against the variable before it enrolls. The static
 * helpers and validateProperties use the string table and lookup maps that the static initializer
 * fills when the class loads.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeCore {
	private static final String TAG = ApptimizeCore.class.getSimpleName();

    /**
     * Every experiment lookup, enrollment, attribute change and listener registration goes through
     * this engine; it is set once in the constructor and never replaced.
     */
    private final ExperimentEngine experimentManager;
    private final EventReporter eventReporter;
    /**
     * Supplies the timer and the reporter that records variable type mismatches.
     */
    private final Config config;

    private final Context context;
    private final String appId;
    /**
     * Flushed together with secondaryStorage by flushAll.
     */
    private final Storage storage;
    private final Storage secondaryStorage;
    private final ApptimizeOptions options;
    private final Properties properties;


    /**
     * Stores each reference as given, with no checks; of these, only eventReporter is tested for
     * null later, in the put and clear methods.
     */
    public ApptimizeCore(ExperimentEngine experimentManager,
                         EventReporter eventReporter,
                         Config config,
                         Context context,
                         String appId,
                         Storage storage,
                         Storage secondaryStorage,
                         ApptimizeOptions options,
                         Properties properties)
    {
        this.experimentManager = experimentManager;
        this.eventReporter = eventReporter;
        this.config = config;

        this.context = context;
        this.appId = appId;
        this.storage = storage;
        this.secondaryStorage = secondaryStorage;
        this.options = options;
        this.properties = properties;
    }

    // invokes the method named by the request (or baseline), falling back to baseline when it cannot be used
	public static RuntimeException invokeTest(final ApptimizeTest requestedTest, TestExecutionRequest request, final String experimentName, final ExperimentEngine experimentManager) {
		// Used as the method name only when request is null, as when runTest finds no usable
		// stored value.
		String methodName = strings[34];

		try {
			if(request != null) {
				// A request overrides the default name; a null name here makes getMethod throw a
				// NullPointerException, which the outer catch logs and returns.
				methodName = request.getMethodName();
			}

			// trying a few different conversions
			String originalMethodName = methodName;
			Method method = null;
			try {
				// getMethod finds only public methods, inherited ones included, and here only ones
				// with no parameters.
				method = requestedTest.getClass().getMethod(methodName);
			} catch(NoSuchMethodException e) {
				String tempMethodName = null;
				// On a miss, at most one rewritten name is tried: the first matching contains()
				// test picks the replacement, and the second branch also changes the name shown in
				// the error log.
				if (methodName.contains(strings[18])) {
					tempMethodName = methodName.replace(strings[14], strings[6]);
				} else if (methodName.contains(strings[26])) {
					tempMethodName = methodName.replace(strings[9], strings[25]);
					originalMethodName = tempMethodName;
				}

				if (tempMethodName != null) {
					try {
						method = requestedTest.getClass().getMethod(tempMethodName);
						methodName = tempMethodName;
					} catch (NoSuchMethodException ee) {
						// couldn't find it, fall back to calling baseline
						method = null;
					}
				}
			}

			// No method could be found under either name, so baseline runs in its place; an
			// exception from baseline reaches the outer catch and is returned.
			if (method == null) {
				Logger.error(TAG, strings[15] + originalMethodName + strings[24] + experimentName + strings[10]);
				methodName = strings[33];
				requestedTest.baseline();
				return null;
			}

			if(request != null) {
				Logger.info(TAG, strings[13] + experimentName + strings[16] + methodName + strings[22]);
			}

			// check if the method throws anything we can't catch, if so error
			for(Class<?> exceptionType : method.getExceptionTypes()) {
				// A method that declares a checked exception, such as one declaring IOException,
				// is never invoked, because this method can only hand back RuntimeExceptions;
				// baseline runs instead.
				if(!RuntimeException.class.isAssignableFrom(exceptionType)) {
					Logger.error(TAG, strings[12] + methodName + strings[20] + experimentName + strings[28]);
					methodName = strings[29];
					requestedTest.baseline();
					return null;
				}
			}

			// a resolved request records participation for the experiment
			if (request != null && experimentManager != null ) {
				// Enrollment is recorded before the invoke, so it stands even if the method then
				// throws. Calls with no request, or with no engine, skip it.
				experimentManager.enroll(Constants.buildKey(strings[5], null, experimentName));
			}

			try {
				// Calls the resolved method on the test object with no arguments.
				method.invoke(requestedTest);
			} catch (IllegalAccessException e) {
				// The method was found but could not be accessed reflectively, so baseline runs as
				// if it did not exist.
				Logger.logException(TAG, strings[27] + methodName + strings[32] + experimentName + strings[7], e);
				methodName = strings[17];
				requestedTest.baseline();
				return null;

			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof RuntimeException) {
					// a RuntimeException from the application code is returned to the caller
					Logger.logException(TAG, strings[11] + methodName + strings[8] + experimentName + strings[3], e);
					return (RuntimeException)e.getCause();
				} else {
					// any other cause is logged and swallowed
					Logger.logException(TAG, strings[31] + methodName + strings[21] + experimentName + strings[30], e);
					return null;
				}
			}

		} catch (RuntimeException e) {

			// Any RuntimeException raised above, including one from baseline() on a fallback path,
			// is logged with the method name current at that moment and returned rather than
			// thrown.
			Logger.logException(TAG, strings[23] + methodName + strings[4] + experimentName + strings[19], e);
			return e;
		}
		// Reached after a successful invoke; null means nothing failed.
		return null;
	}

	public RuntimeException runTest(String experimentName, ApptimizeTest test) {
		TestExecutionRequest request = null;

		try {
			// The lookup key joins a fixed prefix and the experiment name through
			// Constants.buildKey.
			String eventName = Constants.buildKey(strings[69], null, experimentName);
			StoredValue storedValue = experimentManager.getExperiment(eventName);
			// No stored value leaves request null, so invokeTest falls back to the default method
			// name.
			if (storedValue == null) {
				Logger.debug(TAG, strings[70] + experimentName + strings[67]);
			} else {
				// Only a TestExecutionRequest can choose a method; any other stored type is logged
				// and treated like no request.
				if (storedValue instanceof TestExecutionRequest) {
					request = (TestExecutionRequest) storedValue;
				} else {
					Logger.info(TAG, strings[68] + experimentName + strings[65]);
				}
			}
		} catch (Exception e) {
			// A failed lookup skips invokeTest entirely, so no enrollment happens and only
			// baseline runs.
			Logger.error(TAG, strings[66], e);

            // default to baseline
            try {
                test.baseline();
                return null;
            } catch (RuntimeException baselineException) {
                // exceptions thrown by baseline are returned to the caller
                return baselineException;
            }
		}

        // Every path that gets here, with or without a request, hands method resolution and
        // invocation to invokeTest.
        return invokeTest(test, request, experimentName, experimentManager);
	}

	public ExperimentEngine getExperimentManager() {
		return experimentManager;
	}

	public EventReporter getEventReporter() { return eventReporter; }

    public Timer getTimer() {
        return config.getTimer();
    }
    /**
     * Removal is passed to the engine as a null attribute value; unlike putValue, it does not call
     * sendKeys afterwards.
     */
    public void removeValue(String key) {
        experimentManager.setUserAttribute(key, null);
    }

    public void setDouble(String name, double value) {
        experimentManager.trackValue(name, value);
    }

    /**
     * Adds to the tracked value through incrementValue, where setDouble sets it through
     * trackValue.
     */
    public void recordDouble(String name, double value) { experimentManager.incrementValue(name, value); }

    public void trackEvent(String name, EventCategory category, Map<String, Object> attributes) {
        // The engine gets its own copy, so later changes to the caller's map do not reach it; a
        // null map makes the HashMap constructor throw a NullPointerException.
        HashMap<String, Object> attributesCopy = new HashMap<>(attributes);

        experimentManager.trackEventType(name, category, attributesCopy);
    }

    public <T> T getVariable(ApptimizeVar<T> var) {
        // The default is fetched first because each rejection path below returns it.
        T defaultValue = VariableAccessor.getDefaultValue(var);
        String variableName = VariableAccessor.getName(var);
        StoredValue storedValue = experimentManager.getExperiment(variableName);

        if (storedValue == null) {
            Logger.debug(TAG, strings[38] + Constants.formatKey(variableName) + strings[42]);
            return defaultValue;
        } else if (!storedValue.getType().equals(VariableAccessor.getType(var))) {
            Logger.error(TAG, strings[47] + Constants.formatKey(variableName) + strings[45] + storedValue.getType() + strings[40]);
            config.getReporter().record(ApptimizeEvent.VARIABLE_TYPE_MISMATCH);
            return defaultValue;
        }

        String variableClass = VariableAccessor.getClassName(var);
        // Variables that carry a class name also need a StoredStringValue whose class name matches
        // exactly.
        if (variableClass != null) {
            if (!(storedValue instanceof StoredStringValue)) {
                Logger.error(TAG, strings[41] + Constants.formatKey(variableName) + strings[44]);
                config.getReporter().record(ApptimizeEvent.VARIABLE_TYPE_MISMATCH);
                return defaultValue;
            }

            String storedVariableClass = ((StoredStringValue) storedValue).getClassName();
            if (!variableClass.equals(storedVariableClass)) {
                Logger.error(TAG, strings[43] + Constants.formatKey(variableName) + strings[46] + storedVariableClass + strings[48]);
                config.getReporter().record(ApptimizeEvent.VARIABLE_TYPE_MISMATCH);
                return defaultValue;
            }
        }

        // Enrollment happens only after every check passes; mismatches return the default without
        // enrolling.
        experimentManager.enroll(variableName);

        T value;
        // A value can ask for the default even when enrolled, so enrollment and the returned value
        // are decided separately.
        if (storedValue.useDefaultValue()) {
            value = defaultValue;
        } else {
            // The unchecked cast depends on the type comparison above having matched.
            value = (T) storedValue.getValue();
        }

        Logger.info(TAG, strings[37] + Constants.formatKey(variableName) + strings[39] + value + "");

        return value;
    }

    public void putValue(String name, Object value) {
        experimentManager.setUserAttribute(name, value);

        // Read through the getter; when no reporter was given, the attribute change is still made
        // but no keys are sent.
        EventReporter eventReporter = getEventReporter();
        if (eventReporter != null){
            eventReporter.sendKeys();
        }
    }

    /**
     * Like putValue, but the attribute is stored under the given scope, and keys are sent
     * afterwards when a reporter exists.
     */
    public void putScopedValue(EventNames scope, String key, Object value) {
        experimentManager.setAttributeForRule(scope, key, value);

        EventReporter eventReporter = getEventReporter();
        if (eventReporter != null){
            eventReporter.sendKeys();
        }
    }

    /**
     * Replaces a scope's attributes with the given map through onRulesChanged, then sends keys if
     * a reporter exists.
     */
    public void putScopedValues(EventNames scope, Map<String, Object> values) {
        experimentManager.onRulesChanged(scope, values);

        EventReporter eventReporter = getEventReporter();
        if (eventReporter != null){
            eventReporter.sendKeys();
        }
    }

    /**
     * Passes only the scope to onRuleChanged, then sends keys if a reporter exists.
     */
    public void clearScope(EventNames scope) {
        experimentManager.onRuleChanged(scope);

        EventReporter eventReporter = getEventReporter();
        if (eventReporter != null){
            eventReporter.sendKeys();
        }
    }

    public Map<String, Object> getScopedValues(EventNames scope) {
        return experimentManager.getRuleAttributes(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return experimentManager.getTestInfo();
    }

    public Map<Long, Map<String, Object>> getTestHistory() {
        return experimentManager.getEnrolledMetadata();
    }

    public String getUserId() {
        return experimentManager.getClientKey();
    }

    public void setRunListener(Apptimize.OnExperimentRunListener onExperimentRunListener) {
        experimentManager.setRunListener(onExperimentRunListener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener onExperimentsProcessedListener) {
        experimentManager.addProcessedListener(onExperimentsProcessedListener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener onExperimentsProcessedListener) {
        experimentManager.removeProcessedListener(onExperimentsProcessedListener);
    }


    /**
     * Property names accepted by validateProperties; filled and made unmodifiable in the static
     * initializer.
     */
    static final Set<String> allowedKeys;

    /**
     * Stops with an ApptimizeException at the first unknown name, or at a value that getProperty
     * returns as null, such as a non-string value. Accepted values are trimmed in place, so the
     * caller's Properties object is changed.
     */
    public static void validateProperties(Properties properties) {
    	Enumeration<?> propertyNames = properties.propertyNames();
    	while(propertyNames.hasMoreElements()) {
    		final String propertyKey = (String) propertyNames.nextElement();
    		final String value = properties.getProperty(propertyKey);
    		if(value == null || !allowedKeys.contains(propertyKey)) {
    			throw new ApptimizeException(strings[60] + propertyKey);
    		} else {
    			// trim whitespace
    			properties.setProperty(propertyKey, value.trim());
    		}
    	}
    }

    /**
     * An explicit property wins; otherwise the value of another property is translated through
     * defaultStringMap; with neither present, the result is null.
     */
    public static String getEnvironment(Properties properties) {
        if(properties.containsKey(strings[1])) {
            return properties.getProperty(strings[2]);
        }

        return mapProperty(properties, strings[0], defaultStringMap);
    }

    /**
     * Same rule as getEnvironment, translated through secondaryStringMap; the poll and upload
     * interval getters depend on this result.
     */
    public static String getAppKey(Properties properties) {
        if(properties.containsKey(strings[51])) {
            return properties.getProperty(strings[50]);
        }

        return mapProperty(properties, strings[49], secondaryStringMap);
    }

    /**
     * A plain lookup with no translation; without the key, the result is null.
     */
    public static String getEndpoint(Properties properties) {
        if(properties.containsKey(strings[53])) {
            return properties.getProperty(strings[52]);
        }

        return null;
    }

    /**
     * A present value must be a key in the map, or an ApptimizeException naming the property and
     * its value is thrown; an absent property gives null.
     */
    private static String mapProperty(Properties properties, String propertyName, Map<String, String> map) {
        if (properties.containsKey(propertyName)){
            final String propertyValue = properties.getProperty(propertyName);
            if (!map.containsKey(propertyValue)){
                throw new ApptimizeException(strings[61] + propertyName + strings[62] + propertyValue);
            } else {
                return map.get(propertyValue);
            }
        }

        return null;
    }

    /**
     * Returns null unless an app key resolves; getAppKey can itself throw when its value is not in
     * the map.
     */
    public static Long getPollIntervalMs(Properties properties) {
    	// if app key isn't set, then we ignore this
    	final String appKey = getAppKey(properties);
    	if(appKey == null) {
    		return null;
    	}

    	try {

    		final String timeString =  properties.getProperty(strings[59]);
    		if (timeString != null) {
    			// Values below 3000 are raised to 3000 with a warning: "1000" gives 3000, "5000"
    			// stays 5000, and "abc" throws an ApptimizeException.
    			Long result = Long.parseLong(timeString);
    			if (result == null) return null;
    			if(result < 3000) {
    				result = 3000l;
    				Logger.warn(TAG, strings[57]);
    			}
    			return result;
    		}

    		return null;

    	} catch (NumberFormatException e) {
    		throw new ApptimizeException(strings[58]);
    	}
    }

    /**
     * Same rules as getPollIntervalMs, applied to a different property, with its own warning and
     * error messages.
     */
    public static Long getUploadIntervalMs(Properties properties) {
    	// if app key isn't set, then we ignore this
        final String appKey = getAppKey(properties);
        if(appKey == null) {
        	return null;
        }

    	try {

    		final String timeString =  properties.getProperty(strings[56]);
            if (timeString != null) {
                // As with polling, "1000" becomes 3000, larger values pass through, and
                // non-numeric text throws.
                Long result = Long.parseLong(timeString);
                if (result == null) return null;
                if(result < 3000) {
                    result = 3000l;
                    Logger.warn(TAG, strings[54]);
                }
                return result;
            }

            return null;
        } catch (NumberFormatException e) {
            throw new ApptimizeException(strings[55]);
        }
    }

    /**
     * Three states: absent gives null, "true" in any letter case gives TRUE, and any other text
     * gives FALSE.
     */
    public static Boolean getOptionalBoolean(Properties properties) {
    	 final String enabledString =  properties.getProperty(strings[36]);
    	 return enabledString != null ? Boolean.valueOf(enabledString) : null;
    }

    public static String getDisplayName(Properties properties) {
        return properties.getProperty(strings[35]);
    }

    /**
     * Absent or non-"true" text both give false.
     */
    public static boolean isDebugMode(Properties properties) {
        final String debugString = properties.getProperty(strings[64]);
        return debugString != null ? Boolean.valueOf(debugString) : false;
    }

    /**
     * Same parsing as isDebugMode, with false when the property is absent.
     */
    public static boolean isOfflineMode(Properties properties) {
    	final String offlineModeString = properties.getProperty(strings[63]);
    	return offlineModeString != null ? Boolean.valueOf(offlineModeString) : false;
    }

    /**
     * Primary storage is flushed first; if that throws, the secondary cache is not flushed.
     */
    public void flushAll() {
        storage.getCache().flush();
        secondaryStorage.getCache().flush();
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Builds the request directly instead of looking one up, so invokeTest always tries the named
     * method and enrolls if it resolves.
     */
    public RuntimeException runTestByName(ApptimizeTest test, String requestedTestName, String experimentName) {
        TestExecutionRequest request = new TestExecutionRequest(requestedTestName, experimentName, false, null, null);
        return invokeTest(test, request, experimentName, experimentManager);
    }

	/**
	 * Lookup table for getEnvironment through mapProperty; keys are the accepted property values.
	 */
	final static Map<String, String> defaultStringMap;
	/**
	 * Lookup table for getAppKey through mapProperty.
	 */
	final static Map<String, String> secondaryStringMap;
	/**
	 * Assigned once by the static initializer from its own decoded entry.
	 */
	public static String defaultSetting;

	/**
	 * Message fragments and property names, read by fixed index across the class; the initializer
	 * fills all 71 slots before any method can use them.
	 */
	private static final String[] strings;
	static {
		// Each slot is filled by passing a fresh array from toXorChars through decodeString.
		String[] s = new String[71];

		char[] chars = toXorChars("");
		s[0] = decodeString(chars);
		chars = toXorChars("");
		s[1] = decodeString(chars);
		chars = toXorChars("");
		s[2] = decodeString(chars);
		chars = toXorChars("");
		s[3] = decodeString(chars);
		chars = toXorChars("");
		s[4] = decodeString(chars);
		chars = toXorChars("");
		s[5] = decodeString(chars);
		chars = toXorChars("");
		s[6] = decodeString(chars);
		chars = toXorChars("");
		s[7] = decodeString(chars);
		chars = toXorChars("");
		s[8] = decodeString(chars);
		chars = toXorChars("");
		s[9] = decodeString(chars);
		chars = toXorChars("");
		s[10] = decodeString(chars);
		chars = toXorChars("");
		s[11] = decodeString(chars);
		chars = toXorChars("");
		s[12] = decodeString(chars);
		chars = toXorChars("");
		s[13] = decodeString(chars);
		chars = toXorChars("");
		s[14] = decodeString(chars);
		chars = toXorChars("");
		s[15] = decodeString(chars);
		chars = toXorChars("");
		s[16] = decodeString(chars);
		chars = toXorChars("");
		s[17] = decodeString(chars);
		chars = toXorChars("");
		s[18] = decodeString(chars);
		chars = toXorChars("");
		s[19] = decodeString(chars);
		chars = toXorChars("");
		s[20] = decodeString(chars);
		chars = toXorChars("");
		s[21] = decodeString(chars);
		chars = toXorChars("");
		s[22] = decodeString(chars);
		chars = toXorChars("");
		s[23] = decodeString(chars);
		chars = toXorChars("");
		s[24] = decodeString(chars);
		chars = toXorChars("");
		s[25] = decodeString(chars);
		chars = toXorChars("");
		s[26] = decodeString(chars);
		chars = toXorChars("");
		s[27] = decodeString(chars);
		chars = toXorChars("");
		s[28] = decodeString(chars);
		chars = toXorChars("");
		s[29] = decodeString(chars);
		chars = toXorChars("");
		s[30] = decodeString(chars);
		chars = toXorChars("");
		s[31] = decodeString(chars);
		chars = toXorChars("");
		s[32] = decodeString(chars);
		chars = toXorChars("");
		s[33] = decodeString(chars);
		chars = toXorChars("");
		s[34] = decodeString(chars);
		chars = toXorChars("");
		s[35] = decodeString(chars);
		chars = toXorChars("");
		s[36] = decodeString(chars);
		chars = toXorChars("");
		s[37] = decodeString(chars);
		chars = toXorChars("");
		s[38] = decodeString(chars);
		chars = toXorChars("");
		s[39] = decodeString(chars);
		chars = toXorChars("");
		s[40] = decodeString(chars);
		chars = toXorChars("");
		s[41] = decodeString(chars);
		chars = toXorChars("");
		s[42] = decodeString(chars);
		chars = toXorChars("");
		s[43] = decodeString(chars);
		chars = toXorChars("");
		s[44] = decodeString(chars);
		chars = toXorChars("");
		s[45] = decodeString(chars);
		chars = toXorChars("");
		s[46] = decodeString(chars);
		chars = toXorChars("");
		s[47] = decodeString(chars);
		chars = toXorChars("");
		s[48] = decodeString(chars);
		chars = toXorChars("");
		s[49] = decodeString(chars);
		chars = toXorChars("");
		s[50] = decodeString(chars);
		chars = toXorChars("");
		s[51] = decodeString(chars);
		chars = toXorChars("");
		s[52] = decodeString(chars);
		chars = toXorChars("");
		s[53] = decodeString(chars);
		chars = toXorChars("");
		s[54] = decodeString(chars);
		chars = toXorChars("");
		s[55] = decodeString(chars);
		chars = toXorChars("");
		s[56] = decodeString(chars);
		chars = toXorChars("");
		s[57] = decodeString(chars);
		chars = toXorChars("");
		s[58] = decodeString(chars);
		chars = toXorChars("");
		s[59] = decodeString(chars);
		chars = toXorChars("");
		s[60] = decodeString(chars);
		chars = toXorChars("");
		s[61] = decodeString(chars);
		chars = toXorChars("");
		s[62] = decodeString(chars);
		chars = toXorChars("");
		s[63] = decodeString(chars);
		chars = toXorChars("");
		s[64] = decodeString(chars);
		chars = toXorChars("");
		s[65] = decodeString(chars);
		chars = toXorChars("");
		s[66] = decodeString(chars);
		chars = toXorChars("");
		s[67] = decodeString(chars);
		chars = toXorChars("");
		s[68] = decodeString(chars);
		chars = toXorChars("");
		s[69] = decodeString(chars);
		chars = toXorChars("");
		s[70] = decodeString(chars);
		strings = s;

		defaultSetting = decodeString(toXorChars(""));

		Set<String> keys = new HashSet<String>();

		chars = toXorChars("");
		keys.add(decodeString(chars));

		chars = toXorChars("");
		keys.add(decodeString(chars));

		chars = toXorChars("");
		keys.add(decodeString(chars));

		chars = toXorChars("");
		keys.add(decodeString(chars));

		chars = toXorChars("");
		keys.add(decodeString(chars));

		chars = toXorChars("");
		keys.add(decodeString(chars));

		chars = toXorChars("");
		keys.add(decodeString(chars));

		chars = toXorChars("");
		keys.add(decodeString(chars));

		chars = toXorChars("");
		keys.add(decodeString(chars));

		chars = toXorChars("");
		keys.add(decodeString(chars));

		// Wrapped so that neither validateProperties nor outside code can change the accepted
		// names.
		allowedKeys = Collections.unmodifiableSet(keys);


		Map<String, String> map = new HashMap<String, String>();

		chars = toXorChars("");
		String key = decodeString(chars);
		chars = toXorChars("");
		String value = decodeString(chars);
		map.put(key, value);

		chars = toXorChars("");
		key = decodeString(chars);
		chars = toXorChars("");
		value = decodeString(chars);
		map.put(key, value);

		chars = toXorChars("");
		key = decodeString(chars);
		chars = toXorChars("");
		value = decodeString(chars);
		map.put(key, value);

		chars = toXorChars("");
		key = decodeString(chars);
		chars = toXorChars("");
		value = decodeString(chars);
		map.put(key, value);

		// Made read-only after its key and value pairs are added.
		defaultStringMap = Collections.unmodifiableMap(map);


		map = new HashMap<String, String>();

		chars = toXorChars("");
		key = decodeString(chars);
		chars = toXorChars("");
		value = decodeString(chars);
		map.put(key, value);

		chars = toXorChars("");
		key = decodeString(chars);
		chars = toXorChars("");
		value = decodeString(chars);
		map.put(key, value);

		chars = toXorChars("");
		key = decodeString(chars);
		chars = toXorChars("");
		value = decodeString(chars);
		map.put(key, value);

		chars = toXorChars("");
		key = decodeString(chars);
		chars = toXorChars("");
		value = decodeString(chars);
		map.put(key, value);

		// Built the same way as defaultStringMap, into a new HashMap.
		secondaryStringMap = Collections.unmodifiableMap(map);

	}

	// single-character input gets its only character pre-masked; longer input is returned unchanged
	private static char[] toXorChars(final String s) {

		// toCharArray gives a new array on each call, so the masking here and in decodeString
		// never touches shared data.
		final char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if(length != 1) {
				return chars;
			}
		} while (length == 0);
		// A one-character input is masked twice at index 0, first with 0x23 here and then with 122
		// in decodeString, for a combined mask of 35 ^ 122 = 89.
		chars[0] ^= 0x23;
		return chars;
	}

	/**
	 * XORs each character with a key picked by its index modulo 5: indexes 0, 2, 5 and 7 use 122,
	 * index 1 uses 89, index 3 uses 56 and index 4 uses 35. The initial 35 is always overwritten,
	 * since the switch covers every remainder.
	 */
	private static String decodeString(final char[] chars) {
		for (int i = 0, length = chars.length; i < length; i++) {
			char keyChar = 35;
			switch (i % 5) {
			case 0:
				keyChar = 122;
				break;
			case 1:
				keyChar = 89;
				break;
			case 2:
				keyChar = 122;
				break;
			case 3:
				keyChar = 56;
				break;
			case 4:
				keyChar = 35;
				break;
			}
			// The input array is changed in place, which is allowed because each caller passes a
			// new array.
			chars[i] ^= keyChar;
		}
		// Interning makes equal decoded results share one String instance.
		return new String(chars).intern();
	}
}
