/*
 * Every request to any path is read whole, gunzipped when marked gzip, stored as UTF-8 text in a
 * list under its own lock and answered with a {} body; port starts at 0, so the first start() gets
 * a free port that later starts reuse.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Replaces the results server of the SDK's maker: takes the SDK's event uploads on 127.0.0.1 (a
 * free port), keeps the bodies it received and answers with a settable status and a Date header.
 * stop() takes it down (connections refused); start() brings it back on the same port.
 */
public class ResultsServerStub {
    private final List<String> uploads = new ArrayList<String>();
    private volatile int status = 200;
    private int port;
    private HttpServer server;

    public ResultsServerStub() throws IOException {
        start();
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<String> uploads() {
        synchronized (uploads) {
            return new ArrayList<String>(uploads);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        // not on this: stop() holds that while it waits for a request in hand to end
        synchronized (uploads) {
            uploads.add(body.toString(StandardCharsets.UTF_8.name()));
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Date", format.format(new Date()));
        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
