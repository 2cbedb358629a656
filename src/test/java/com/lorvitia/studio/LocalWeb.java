/*
 * Serves canned pages from a local HttpServer and reroutes https URLs in the JVM to it, so plugin
 * code that fetches https addresses reads the test's pages. Pages are registered by https URL and
 * looked up by the path that the rerouting handler builds. The URL stream handler factory can be
 * set only once per JVM. It is therefore installed by the first instance and reads the current
 * server's port from a system property that each new instance overwrites.
 */
package com.lorvitia.studio;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP server on 127.0.0.1 that stands for the hosts the app asks over https: every https
 * request is sent here as http://127.0.0.1:port/host/path?query.
 */
final class LocalWeb implements AutoCloseable {
    /**
     * Status, optional Location header and body of one canned answer.
     */
    record Page(int status, String location, byte[] body) {}

    private final HttpServer server;
    /**
     * Keyed by "/host/path?query". The map is concurrent because the server thread reads it while
     * a test adds pages.
     */
    final Map<String, Page> pages = new ConcurrentHashMap<>();

    LocalWeb() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The key includes the query, so an unregistered query gets the empty 404.
            Page page = pages.get(exchange.getRequestURI().toString());
            if (page == null) page = new Page(404, null, new byte[0]);
            if (page.location != null) exchange.getResponseHeaders().add("Location", page.location);
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(page.status, page.body.length == 0 ? -1 : page.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page.body);
            }
        });
        server.start();
        System.setProperty("localweb.port", String.valueOf(server.getAddress().getPort()));
        if (System.getProperty("localweb.installed") == null) {
            System.setProperty("localweb.installed", "true");
            // Returning null for any other protocol leaves the default handlers in place.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    int port = Integer.parseInt(System.getProperty("localweb.port"));
                    // The host becomes the first path segment, and getFile keeps both path and
                    // query, matching the keys that serve builds.
                    return new URL("http", "127.0.0.1", port, "/" + url.getHost() + url.getFile()).openConnection();
                }
            });
        }
    }

    /** Serves body at https://host/path?query. */
    LocalWeb serve(String url, String body) {
        return serve(url, body.getBytes(StandardCharsets.UTF_8));
    }

    LocalWeb serve(String url, byte[] body) {
        pages.put(url.replaceFirst("^https://", "/"), new Page(200, null, body));
        return this;
    }

    LocalWeb redirect(String url, String location) {
        // The location is sent as given, whether relative or absolute.
        pages.put(url.replaceFirst("^https://", "/"), new Page(302, location, new byte[0]));
        return this;
    }

    @Override
    public void close() {
        // Stops the server at once. The installed handler stays and follows the next instance's
        // port.
        server.stop(0);
    }
}
