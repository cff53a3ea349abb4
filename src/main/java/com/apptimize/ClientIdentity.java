/*
 * An immutable pair of strings, the device make/model and the SDK version, fixed when constructed.
 */
package com.apptimize;

// The device and SDK version that requests are sent for.
final class ClientIdentity {
    final String deviceMakeModel;
    final String sdkVersion;

    ClientIdentity(String deviceMakeModel, String sdkVersion) {
        this.deviceMakeModel = deviceMakeModel;
        this.sdkVersion = sdkVersion;
    }
}
