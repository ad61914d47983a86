package com.ixrotix.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// Test helper: an HTTP server on 127.0.0.1 that answers set paths, and records each request.
// The app names outside https hosts; routeHttps() sends every https:// fetch in this JVM to
// the newest such server, same path, so those jobs run here without a network.
final class Web implements AutoCloseable {
    interface Answer { void answer(HttpExchange x) throws IOException; }

    final HttpServer server;
    final Map<String, Answer> paths = new ConcurrentHashMap<>();
    final List<String> seen = new CopyOnWriteArrayList<>();   // "METHOD path" of each request

    Web() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            seen.add(x.getRequestMethod() + " " + x.getRequestURI());
            Answer a = paths.get(x.getRequestURI().getPath());
            if (a == null) send(x, 404, "text/plain", "no such path");
            else a.answer(x);
            x.close();
        });
        server.start();
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    Web on(String path, String type, String body) {
        paths.put(path, x -> send(x, 200, type, body));
        return this;
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    Web routeHttps() {
        System.setProperty("test.https.port", String.valueOf(server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty("test.https.port")
                            + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) { /* once per JVM; the port above is read on each fetch */ }
        return this;
    }

    @Override public void close() { server.stop(0); }
}
