/*
 * Every request goes through open. It checks NetworkStatus, opens the connection through the
 * HttpTransport, then stamps four headers before handing the connection back. The caller then sets
 * the method and body, as ResultsUploader does.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;

// Opens the SDK's requests to its servers, marked with the app key, the client's identity and a
// random nonce; none while the network is down.
final class RequestSigner {
    private final HttpTransport transport;
    private final SecureRandom random;
    private final ClientIdentity identity;
    private final String appKey;
    private final NetworkStatus networkStatus;

    RequestSigner(HttpTransport transport, SecureRandom random, ClientIdentity identity, String appKey, Config config, NetworkStatus networkStatus) {
        this.transport = transport;
        this.random = random;
        this.identity = identity;
        this.appKey = appKey;
        this.networkStatus = networkStatus;
    }

    // null when the network is down
    HttpURLConnection open(String url) throws IOException {
        // This check comes before anything is opened, so a blocked network costs no connection;
        // callers must treat null as nothing sent.
        if (networkStatus.isBlocked()) {
            return null;
        }
        HttpURLConnection connection = transport.open(url);
        connection.setRequestProperty("X-Client-Key", appKey);
        connection.setRequestProperty("X-Client-Device", identity.deviceMakeModel);
        connection.setRequestProperty("X-Client-Version", identity.sdkVersion);
        // A fresh SecureRandom value per request, written by Long.toHexString as unsigned hex
        // without leading zeros. For example, -1 gives ffffffffffffffff and 255 gives ff, so the
        // nonce is 1 to 16 digits long.
        connection.setRequestProperty("X-Client-Nonce", Long.toHexString(random.nextLong()));
        return connection;
    }
}
