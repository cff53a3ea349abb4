/*
 * When the core's options have waiting enabled, this blocks the calling thread on
 * Apptimize.metaDataLatch for at most the update-metadata timeout from the options it was given.
 * Afterwards it warns with the reason's message if the latch is still closed. When waiting is
 * disabled it never blocks. In that case it only logs at debug level, and only if a timeout is set
 * and the latch is still closed. Every message it logs takes its text from STRINGS.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

final class AwaitMetaDataTask implements Runnable {

    /**
     * Filled once by the static block below; run uses the entries only as log text.
     */
    private static final String[] STRINGS = new String[8];

    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    final ApptimizeOptions options;
    final MetaDataWaitReason reason;

    AwaitMetaDataTask(ApptimizeOptions options, MetaDataWaitReason reason) {
        this.options = options;
        this.reason = reason;
    }

    @Override //Runnable
    public void run() {
        // Whether to wait comes from the global core options, while the timeout comes from this
        // task's own options.
        if(Apptimize.core.getOptions().isWaitEnabled()) {
            try {
                //if the update timeout is defined
                Long awaitTimeout = options.getUpdateMetaDataTimeout();
                if (awaitTimeout != null) {
                    // Out-of-range timeouts are clamped to 5000 ms. For example, 0, -1 and 8000
                    // all become 5000, while 2000 is kept as is.
                    if (awaitTimeout <= 0 || awaitTimeout > 5000) {
                        Logger.info(Apptimize.logTag, STRINGS[3] + awaitTimeout + STRINGS[4] + 5000L + "");
                        awaitTimeout = 5000L;
                    }

                    // The start time is logged, then the wait begins. await returns as soon as the
                    // latch reaches zero, and its boolean result is ignored, so the count check
                    // after the try decides whether to warn.
                    Logger.verbose(Apptimize.logTag, STRINGS[0] + awaitTimeout + STRINGS[5] + System.currentTimeMillis());
                    //block until the meta-data latch is released or the timeout elapses
                    Apptimize.metaDataLatch.await(awaitTimeout, TimeUnit.MILLISECONDS);
                    Logger.verbose(Apptimize.logTag, STRINGS[1] + System.currentTimeMillis());
                } else {
                    //no update timeout specified, nothing to wait for
                    Logger.verbose(Apptimize.logTag, STRINGS[6]);
                }
            } catch (InterruptedException e) {
                //an interruption occurred
                Thread.currentThread().interrupt();
                // The interrupt flag is restored just above so code further up the thread still
                // sees it. The wait ends early and falls through to the latch check.
                Logger.error(Apptimize.logTag, STRINGS[2], e);
            }
            //if the latch is active still
            if (Apptimize.metaDataLatch.getCount() > 0) {
                Logger.warn(Apptimize.logTag, reason.getMessage());
            }
            return;
        }
        // This is reached only when waiting is disabled. Without a timeout nothing happens; with
        // one, a closed latch is merely logged.
        if (options.getUpdateMetaDataTimeout() == null) {
            return;
        }
        if (Apptimize.metaDataLatch.getCount() > 0) {
            Logger.debug(Apptimize.logTag, STRINGS[7]);
        }
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
