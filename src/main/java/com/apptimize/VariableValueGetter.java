package com.apptimize;

/**
 * A ConfigSupplier that returns one variable's value under Apptimize.lock. Active overrides win
 * first, then the default is used when no core exists yet, and otherwise the value comes from the
 * core after a metadata post for variable access. Three log messages are decoded once in the
 * static initializer by XOR with a five-value repeating key; nextCase -1 stores slot 0 first, then
 * slots 1 and 2 follow.
 */
final class VariableValueGetter implements ConfigSupplier {
    /**
     * Returned whenever no override or core value can be used.
     */
    final Object defaultValue;
    final ApptimizeVar apptimizeVar;
    final ApptimizeOptions options;
    private static final String[] strings;

    // Decodes the string constants.
    static {
        String[] decodedStrings = new String[3];
        String[] targetArray = decodedStrings;
        int slot = 0;
        String source = "";
        int nextCase = -1;
        decode:
        while (true) {
            int currentCase = nextCase;
            char[] sourceChars = source.toCharArray();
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
                                key = 42;
                                break;
                            case 1:
                                key = 122;
                                break;
                            case 2:
                                key = 49;
                                break;
                            case 3:
                                key = 61;
                                break;
                            default:
                                key = 88;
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
                    // Case 0 fills slot 1 and points to slot 2; case 1 fills slot 2 and publishes
                    // the array.
                    switch (currentCase) {
                        case 0:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 2;
                            source = "";
                            nextCase = 1;
                            continue decode;
                        case 1:
                            targetArray[slot] = decoded;
                            strings = decodedStrings;
                            break decode;
                        default:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 1;
                            source = "";
                            nextCase = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    VariableValueGetter(Object defaultValue, ApptimizeVar apptimizeVar, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.apptimizeVar = apptimizeVar;
        this.options = options;
    }

    @Override
    public Object getValue() {
        // Holding the lock keeps the override flag, override map and core from changing between
        // the checks below.
        synchronized (Apptimize.lock) {
            if (null != Apptimize.logListener) {
                Apptimize.logListener.onLog(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, strings[0]);
            }

            // When overrides are on, the core is never consulted, even for variables without an
            // override.
            if (Apptimize.overridesEnabled) {
                // A missing entry and an entry stored as null are both treated as no override, so
                // the default is returned with a warning.
                if (Apptimize.overriddenConfiguration.get(apptimizeVar) == null) {
                    Logger.warn(Apptimize.logTag, strings[1] + apptimizeVar.name);
                    return defaultValue;
                } else {
                    return Apptimize.overriddenConfiguration.get(apptimizeVar);
                }
            }

            // If we don't yet have a config
            if (Apptimize.core == null) {
                Logger.error(Apptimize.logTag, strings[2]);
                return defaultValue;
            }

            // Posted before the read so the access is reported for the same options this getter
            // was built with.
            Apptimize.post(this.options, MetaDataWaitReason.VARIABLE_ACCESS);

            return Apptimize.core.getVariable(apptimizeVar);
        }
    }
}
