/*
 * The binary handler gunzips each frame; if a frame is not gzip, its raw bytes are recorded as
 * UTF-8 text instead, so received can hold text that is not JSON. startNew waits at most 10 s for
 * onStart and returns either way. Close and error events are ignored, and opened only grows.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Replaces the maker's dashboard, the other end of developer mode's live link: a WebSocket server on
 * 127.0.0.1 (a free port) that records what the SDK sends (gzip-compressed JSON in binary frames, or
 * text) and can send the SDK commands or drop its connections. Point the SDK at {@link #url()}
 * through DebugConfig.endpointOverride.
 */
public class DashboardServerStub extends WebSocketServer {
    /** The JSON texts received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile int opened;

    private DashboardServerStub() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    public static DashboardServerStub startNew() throws InterruptedException {
        DashboardServerStub stub = new DashboardServerStub();
        stub.start();
        stub.started.await(10, TimeUnit.SECONDS);
        return stub;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    /** How many connections the SDK has opened so far. */
    public int openedCount() {
        return opened;
    }

    /** Sends a command (JSON) to every connected SDK in a text frame, which the SDK reads as plain JSON. */
    public void sendCommand(String json) {
        broadcast(json);
    }

    /** Drops every connection, as a dashboard going away does. */
    public void dropAll() {
        for (WebSocket connection : getConnections()) {
            connection.close(1001, "");
        }
    }

    /** Waits until `count` messages are recorded; true if they were. */
    public boolean awaitMessages(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (received.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return received.size() >= count;
    }

    public void stopQuietly() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        opened++;
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        received.add(message);
    }

    @Override
    public void onMessage(WebSocket connection, ByteBuffer message) {
        byte[] data = new byte[message.remaining()];
        message.get(data);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            received.add(text.toString("UTF-8"));
        } catch (IOException e) {
            received.add(new String(data, StandardCharsets.UTF_8));
        }
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception ex) {
    }
}
