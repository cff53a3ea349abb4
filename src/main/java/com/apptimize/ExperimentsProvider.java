/*
 * Supplies the recorded test history, keyed by Long, to a config consumer. getValue runs under the
 * shared Apptimize lock and may pass a verbose message to the log listener. It warns and returns
 * null when no core instance exists. Otherwise it posts the stored options with an experiment-info
 * wait reason and then returns the core's test history.
 */
package com.apptimize;

import java.util.Map;

final class ExperimentsProvider implements ConfigSupplier<Map<Long, Map<String, Object>>>
{
    /**
     * Passed to Apptimize.post on each getValue call.
     */
    final ApptimizeOptions options;
    private static final String[] STRINGS;

    static
    {
        // Index 0 is the warning for a missing core; index 1 is the verbose listener message.
        STRINGS = new String[] { decode(""), decode("") };
    }

    // Decodes a string constant XORed with a repeating five-value key
    private static String decode(String encoded)
    {
        // Same position-mod-5 XOR scheme as elsewhere, with this class's own five keys.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    ExperimentsProvider(ApptimizeOptions options)
    {
        this.options = options;
    }

    @Override
    public Map<Long, Map<String, Object>> getValue()
    {
    	// Holding the lock keeps Apptimize.core from changing between the null check and the
    	// history read.
    	synchronized (Apptimize.lock)
        {
            // The log listener may take the message; the experiment info is given either way
            if (Apptimize.logListener != null)
            {
                Apptimize.logListener.onLog(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, STRINGS[1]);
            }

            if (Apptimize.core == null)
            {
                Logger.warn(Apptimize.logTag, STRINGS[0]);
                return null;
            }

            // The wait request is posted before the history is read and returned.
            Apptimize.post(options, MetaDataWaitReason.EXPERIMENT_INFO);
            return Apptimize.core.getTestHistory();
        }
    }
}
