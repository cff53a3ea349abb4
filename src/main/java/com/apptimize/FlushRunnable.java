/*
 * Runnable that logs one verbose message under the engine's tag and then passes the engine's
 * active ids to its event syncer for sending. It holds its owning engine and reads all state from
 * it at run time.
 */
package com.apptimize;

class FlushRunnable implements Runnable {
    final ExperimentEngine owner;

    FlushRunnable(ExperimentEngine owner) {
        this.owner = owner;
    }

    /**
     * Decoded once when the class loads and reused on every run.
     */
    private static final String logMessage = decode("");
    @Override
    public void run() {
        Logger.verbose(ExperimentEngine.TAG, logMessage);
        // The ids are fetched on each run, so every send uses the set that is active at that
        // moment.
        owner.eventSyncer.sendWithIds(owner.getActiveIds());
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
