/*
 * Drives RealtimeConnection through a fake socket factory that keeps the listener the connection
 * hands it and returns a WebSocketConnection that only records open, close and the bytes it is
 * sent. Each test calls the connection or fires socket callbacks (onConnect, onMessage,
 * onDisconnect, onError) straight into that listener. It then checks the state field, the recorded
 * socket calls and the events logged by the ConnectionListener. Opening is deferred: setListener
 * with true only reaches STARTING, and the socket opens once the Robolectric main looper is idled.
 * One test swaps the fake for RequestFactory against a real local HTTP server.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The state rules of RealtimeConnection, driven through a socket that records what it is told.
@RunWith(RobolectricTestRunner.class)
public class RealtimeConnectionTest {
    /**
     * Socket calls in order: "open" for each connect, "close" for each close.
     */
    private final List<String> socketCalls = new ArrayList<>();
    /**
     * Payloads handed to send; it stays empty whenever the connection drops a send.
     */
    private final List<byte[]> sent = new ArrayList<>();
    /**
     * Listener callbacks in order: "connected", "disconnected", or the text of a delivered JSON
     * message.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Reassigned on every factory call, so it always refers to the listener of the most recently
     * created socket.
     */
    private SocketListener socket;
    private RealtimeConnection connection;

    /**
     * Logs the three callbacks in order, so tests can check which ones fired and in what sequence.
     */
    private final ConnectionListener listener = new ConnectionListener() {
        @Override public void onConnected() { events.add("connected"); }
        @Override public void onMessage(JSONObject message) { events.add(message.toString()); }
        @Override public void onDisconnected() { events.add("disconnected"); }
    };

    @Before
    public void setUp() {
        // The factory ignores the URI and headers, so nothing is ever dialed in the tests that use
        // it.
        connection = new RealtimeConnection("ws://127.0.0.1:9/", (uri, socketListener, headers) -> {
            socket = socketListener;
            return new WebSocketConnection() {
                @Override public void connect() { socketCalls.add("open"); }
                @Override public void close() { socketCalls.add("close"); }
                @Override public void send(byte[] data) { sent.add(data); }
            };
        }, new Config());
    }

    /**
     * Brings the connection to the connected state: register and start, run the looper so the
     * socket opens, then report the open.
     */
    private void connect() {
        connection.setListener(listener, true);
        shadowOf(Looper.getMainLooper()).idle();
        socket.onConnect();
    }

    @Test
    public void opensThroughStartingAndConnecting() {
        // With true, setListener starts the connection, but no socket is opened until the looper
        // runs.
        connection.setListener(listener, true);
        assertEquals(ConnectionState.STARTING, connection.state);
        assertTrue(socketCalls.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionState.CONNECTING, connection.state);
        // Calling connect while already CONNECTING changes nothing and opens no second socket, as
        // the single recorded call shows.
        connection.connect();
        assertEquals(ConnectionState.CONNECTING, connection.state);
        assertEquals(1, socketCalls.size());

        socket.onConnect();
        assertTrue(connection.isConnected());
        assertEquals("[connected]", events.toString());
    }

    @Test
    public void readsOnlyWhileConnected() throws Exception {
        // With false the connection is not started, so the send and the incoming message below are
        // both dropped.
        connection.setListener(listener, false);
        connection.send(new JSONObject("{\"a\":1}"));
        socket.onMessage("{\"b\":2}");
        assertTrue(sent.isEmpty());
        assertTrue(events.isEmpty());

        connection.connect();
        shadowOf(Looper.getMainLooper()).idle();
        socket.onConnect();
        socket.onMessage("{\"b\":2}");
        // Text that is not JSON yields no event and does not throw.
        socket.onMessage("not json");
        assertEquals("[connected, {\"b\":2}]", events.toString());

        // binary messages and sends go through gzip with a hidden (blank) charset name: dropped
        socket.onMessage(gzip("{\"b\":3}"));
        connection.send(new JSONObject("{\"a\":1}"));
        assertEquals("[connected, {\"b\":2}]", events.toString());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void closeWaitsToReconnect() {
        connect();
        // close shuts the socket and enters CLOSING, but the listener hears nothing until the
        // socket reports its disconnect.
        connection.close();
        assertEquals(ConnectionState.CLOSING, connection.state);
        assertEquals("[open, close]", socketCalls.toString());

        // The disconnect report, not close(), delivers "disconnected" and moves to
        // WAITING_TO_RECONNECT.
        socket.onDisconnect(1000, "");
        assertEquals(ConnectionState.WAITING_TO_RECONNECT, connection.state);
        assertEquals("[connected, disconnected]", events.toString());

        // Calling the timer handler directly takes the place of waiting for the reconnect delay;
        // it opens a new socket.
        connection.onReconnectTimer();
        assertEquals(ConnectionState.CONNECTING, connection.state);
        assertEquals("[open, close, open]", socketCalls.toString());
    }

    @Test
    public void errorWhileConnectingWaitsToReconnect() {
        connection.setListener(listener, true);
        shadowOf(Looper.getMainLooper()).idle();
        // A failure before onConnect goes straight to WAITING_TO_RECONNECT.
        socket.onError(new java.io.IOException("refused"));
        assertEquals(ConnectionState.WAITING_TO_RECONNECT, connection.state);
    }

    @Test
    public void refusedUpgradeWaitsToReconnect() throws Exception {
        // Port 0 lets the system pick a free port; every request gets 404 with no body, so the
        // websocket upgrade is refused.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // RequestFactory makes a real connection attempt, and its failure arrives asynchronously.
        RealtimeConnection link = new RealtimeConnection("ws://127.0.0.1:" + server.getAddress().getPort() + "/",
                new RequestFactory(null), new Config());
        try {
            link.setListener(listener, true);
            shadowOf(Looper.getMainLooper()).idle();
            // Polls up to 250 times at 20 ms, about 5 s in all, stopping as soon as an event
            // arrives.
            for (int i = 0; i < 250 && events.isEmpty(); i++) Thread.sleep(20);
            assertEquals(ConnectionState.WAITING_TO_RECONNECT, link.state);
            assertEquals("[disconnected]", events.toString());
        } finally {
            link.shutdown();
            server.stop(0);
        }
    }

    @Test
    public void shutdownStopsForGood() {
        connect();
        // shutdown is final for this connection: the later disconnect report and close call leave
        // it STOPPED.
        connection.shutdown();
        assertEquals(ConnectionState.STOPPED, connection.state);
        socket.onDisconnect(1000, "");
        assertEquals(ConnectionState.STOPPED, connection.state);
        connection.close();
        assertEquals(ConnectionState.STOPPED, connection.state);

        // a socket that opens after the stop is closed again
        socket.onConnect();
        assertFalse(connection.isConnected());
        // Trace: open from connect(), close from shutdown, then a second close because the late
        // onConnect is rejected.
        assertEquals("[open, close, close]", socketCalls.toString());

        // An explicit connect after shutdown starts it again from STARTING.
        connection.connect();
        assertEquals(ConnectionState.STARTING, connection.state);
    }

    @Test
    public void takesOneListenerOnly() {
        // The second registration throws IllegalStateException; the connection, never started,
        // stays STOPPED.
        connection.setListener(listener, false);
        try {
            connection.setListener(listener, false);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(ConnectionState.STOPPED, connection.state);
        }
    }

    /**
     * Compresses UTF-8 text to gzip; closing the stream in try-with-resources writes the trailer
     * before the bytes are read.
     */
    static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }
}
