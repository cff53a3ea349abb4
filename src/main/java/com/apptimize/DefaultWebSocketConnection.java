/*
 * connect() starts a daemon thread that opens a plain or TLS socket, performs the HTTP upgrade,
 * publishes the socket and stream under the object lock, and then reads frames until a close frame
 * or an I/O failure. Every listener callback runs on that reader thread. All writes go through the
 * synchronized sendFrame, which masks each outgoing frame.
 */
package com.apptimize;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

// A WebSocket client (RFC 6455): the HTTP upgrade, then frames read on a thread of its own.
class DefaultWebSocketConnection implements WebSocketConnection {
    private static final String TAG = DefaultWebSocketConnection.class.getSimpleName();
    private static final SecureRandom random = new SecureRandom();

    private final URI uri;
    private final SocketListener listener;
    private final List<Pair<String, String>> headers;
    private Socket socket;
    private OutputStream out;
    /**
     * close() sets this and each successful connect clears it. It tells the reader that a socket
     * failure was caused by a local close.
     */
    private boolean closing;

    DefaultWebSocketConnection(URI uri, SocketListener listener, List<Pair<String, String>> headers) {
        this.uri = uri;
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    public void connect() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead();
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private void connectAndRead() {
        Socket opened;
        DataInputStream in;
        try {
            boolean secure = "wss".equals(uri.getScheme()) || "https".equals(uri.getScheme());
            int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
            opened = secure ? SSLSocketFactory.getDefault().createSocket(uri.getHost(), port) : new Socket(uri.getHost(), port);
            in = new DataInputStream(opened.getInputStream());
            handshake(opened.getOutputStream(), in, port);
            synchronized (this) {
                socket = opened;
                out = opened.getOutputStream();
                closing = false;
            }
        } catch (IOException | RuntimeException e) {
            // A failure before the upgrade completes produces only onError, with no onConnect and
            // no onDisconnect.
            listener.onError(e);
            return;
        }
        listener.onConnect();
        try {
            readFrames(in);
        } catch (IOException e) {
            synchronized (this) {
                // If close() ran, or a later connect replaced the socket, the exception is
                // expected and is dropped.
                if (socket != opened || closing) {
                    e = null;
                }
            }
            if (e != null) {
                listener.onError(e);
            }
            // 1000 is the RFC 6455 code for a normal closure and 1006 the code for an abnormal
            // one.
            listener.onDisconnect(e == null ? 1000 : 1006, "");
        } finally {
            closeQuietly(opened);
        }
    }

    private void handshake(OutputStream output, DataInputStream in, int port) throws IOException {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        StringBuilder request = new StringBuilder("GET ").append(path).append(" HTTP/1.1\r\n")
                .append("Host: ").append(uri.getHost()).append(':').append(port).append("\r\n")
                .append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
                .append("Sec-WebSocket-Key: ").append(Base64Util.encode(nonce)).append("\r\n")
                .append("Sec-WebSocket-Version: 13\r\n");
        for (Pair<String, String> header : headers) {
            request.append(header.first).append(": ").append(header.second).append("\r\n");
        }
        output.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        output.flush();

        StatusLine status = StatusLine.parse(readLine(in));
        // Any status other than 101 aborts the connection through the caller's catch.
        if (status.statusCode != 101) {
            throw new IOException(status.toString());
        }
        // The remaining headers are read and discarded up to the blank line, which leaves the
        // stream at the first frame.
        while (!readLine(in).isEmpty()) {
            // response headers
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // Reads one byte at a time so that no byte past the line is consumed. Each byte is taken
        // as a Latin-1 char, and CR is dropped.
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private void readFrames(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = 0;
        while (true) {
            int first = in.readUnsignedByte();
            int second = in.readUnsignedByte();
            int opcode = first & 0x0F;
            // A 7-bit length of 126 means a 16-bit length follows, and 127 means a 64-bit one. For
            // example, 126 followed by 0x01 0x00 gives 256.
            long length = second & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = null;
            if ((second & 0x80) != 0) {
                mask = new byte[4];
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; mask != null && i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }

            // In a close frame the first two payload bytes are a big-endian code, so 0x03 0xE8
            // gives 1000. 1005 stands for no code, and the rest of the payload is a UTF-8 reason.
            if (opcode == 8) {
                int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                // close() sets closing first, so the listener hears this code once, and the
                // finally block only closes the socket again.
                close();
                listener.onDisconnect(code, reason);
                return;
            } else if (opcode == 9) {
                sendFrame(10, payload);
            } else if (opcode == 0 || opcode == 1 || opcode == 2) {
                // A nonzero data opcode starts a new message. Continuation frames (opcode 0)
                // append to it and keep the opcode of the first fragment.
                if (opcode != 0) {
                    messageOpcode = opcode;
                    message.reset();
                }
                message.write(payload);
                // When the FIN bit is set, the assembled message is delivered: as a UTF-8 string
                // for text, as raw bytes otherwise.
                if ((first & 0x80) != 0) {
                    if (messageOpcode == 1) {
                        listener.onMessage(new String(message.toByteArray(), StandardCharsets.UTF_8));
                    } else {
                        listener.onMessage(message.toByteArray());
                    }
                }
            }
        }
    }

    @Override
    public void send(byte[] data) throws IOException {
        sendFrame(2, data);
    }

    private synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
        // out is null before the connection opens and after close(), so a send in either state
        // fails with IOException.
        if (out == null) {
            throw new IOException("");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        frame.write(0x80 | opcode);
        // A length under 126 fits in the second byte, up to 65535 it takes a 16-bit extension, and
        // anything larger a 64-bit one; 0x80 sets the mask bit each time. For example, 300 bytes
        // give 0xFE 0x01 0x2C.
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else if (payload.length < 65536) {
            frame.write(0x80 | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        } else {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) payload.length >> shift));
            }
        }
        // Each client frame gets a fresh random 4-byte key, written ahead of the masked payload.
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask);
        for (int i = 0; i < payload.length; i++) {
            frame.write(payload[i] ^ mask[i % 4]);
        }
        out.write(frame.toByteArray());
        out.flush();
    }

    @Override
    public synchronized void close() {
        if (socket == null || closing) {
            return;
        }
        closing = true;
        try {
            // Sends a close frame with code 1000 (0x03E8) before dropping the socket. A failed
            // send is only logged.
            sendFrame(8, new byte[] {0x03, (byte) 0xE8});
        } catch (IOException e) {
            Logger.verbose(TAG, "", e);
        }
        closeQuietly(socket);
        out = null;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Logger.verbose(TAG, "", e);
        }
    }
}
