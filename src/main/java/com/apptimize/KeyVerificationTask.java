/*
 * A Runnable that logs the public key at notice level and then sets verificationResult to false,
 * so whoever shares the AtomicBoolean reads false once run has finished. Only the key and the flag
 * are kept from the constructor.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

// Stand-in for the maker's verification of an app key's pairing (a request through the
// RequestSigner to its servers): it always refuses, verificationResult stays false.
class KeyVerificationTask implements Runnable {
    private static final String TAG = KeyVerificationTask.class.getSimpleName();
    private final String publicKey;
    private final AtomicBoolean verificationResult;

    KeyVerificationTask(String publicKey, RequestSigner requestSigner, Context context, Config config, AtomicBoolean verificationResult) {
        this.publicKey = publicKey;
        this.verificationResult = verificationResult;
    }

    @Override
    public void run() {
        Logger.notice(TAG, publicKey);
        verificationResult.set(false);
    }
}
