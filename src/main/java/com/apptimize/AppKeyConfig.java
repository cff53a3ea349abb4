/*
 * A mutable holder that AppKeyLoader fills in; publicKey stays null until it is set.
 */
package com.apptimize;

// What pairs the app with its app key: the public key that the key is checked against.
final class AppKeyConfig {
    String publicKey;
}
