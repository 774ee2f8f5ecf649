package co.garvalor.app.android.testsupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * An HTTP server on 127.0.0.1 that records every request and answers each path with what the
 * test set for it (200 and "{}" by default).
 */
public class LocalServer implements AutoCloseable {

    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                throw new AssertionError("not JSON: " + body, e);
            }
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    private final HttpServer server;
    private final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Answers requests whose path starts with pathPrefix with status and body. */
    public void answer(String pathPrefix, int status, String body) {
        answers.put(pathPrefix, new Object[]{status, body.getBytes(StandardCharsets.UTF_8), "application/json"});
    }

    public void answer(String pathPrefix, int status, byte[] body, String contentType) {
        answers.put(pathPrefix, new Object[]{status, body, contentType});
    }

    /** The next request whose path starts with pathPrefix, skipping others; fails after timeout. */
    public Request take(String pathPrefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            Request request = requests.poll(left, TimeUnit.MILLISECONDS);
            if (request != null && request.path.startsWith(pathPrefix)) {
                return request;
            }
        }
        throw new AssertionError("no request to " + pathPrefix + " within " + timeoutMillis + " ms");
    }

    /** Waits for quietMillis and returns every request recorded and not yet taken. */
    public List<Request> drain(long quietMillis) throws InterruptedException {
        Thread.sleep(quietMillis);
        List<Request> all = new ArrayList<>();
        requests.drainTo(all);
        return all;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            body = out.toString(StandardCharsets.UTF_8);
        }
        String path = exchange.getRequestURI().getRawPath();
        Object[] answer = new Object[]{200, "{}".getBytes(StandardCharsets.UTF_8), "application/json"};
        String longest = "";
        for (Map.Entry<String, Object[]> entry : answers.entrySet()) {
            if (path.startsWith(entry.getKey()) && entry.getKey().length() >= longest.length()) {
                longest = entry.getKey();
                answer = entry.getValue();
            }
        }
        requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body));
        byte[] bytes = (byte[]) answer[1];
        exchange.getResponseHeaders().add("Content-Type", (String) answer[2]);
        exchange.sendResponseHeaders((Integer) answer[0], bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
