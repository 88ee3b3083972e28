/*
 * Stand-in for the feed sites, which can't be had here: a small static HTTP server (the JDK's
 * HttpServer) serving the sample feeds and the media file in files/ beside this file. In the .xml
 * files "${base}" becomes the server's own address; each file has an ETag, and a request that
 * sends it back gets 304. Media files come at a real line's pace, 1 KB each 100 ms. Run alone: java feedserver.FeedServer [port] [folder].
 */
package feedserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The handler answers 404 unless the request path names a regular file relative to the folder;
 * otherwise the ETag hashes the body after substitution, so one .xml gets another tag under
 * another port. HEAD and a matching If-None-Match send headers only; other bodies go out in
 * flushed 1024-byte chunks.
 */
public class FeedServer {

    public final HttpServer server;
    public final String base;
    public final File folder;

    public FeedServer(int port, String folder) throws IOException {
        this.folder = new File(folder);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            File file = new File(this.folder, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                if (file.getName().endsWith(".xml")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("${base}", base).getBytes(StandardCharsets.UTF_8);
                }
                String eTag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"";
                exchange.getResponseHeaders().set("ETag", eTag);
                exchange.getResponseHeaders().set("Content-Type", Files.probeContentType(file.toPath()) == null ? "application/octet-stream" : Files.probeContentType(file.toPath()));
                if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    exchange.sendResponseHeaders(304, -1);
                } else if ("HEAD".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    boolean media = file.getName().endsWith(".mp3");
                    try (OutputStream out = exchange.getResponseBody()) {
                        for (int at = 0; at < body.length; at += 1024) {
                            out.write(body, at, Math.min(1024, body.length - at));
                            out.flush();
                            if (media) {
                                pause();
                            }
                        }
                    }
                }
            }
            exchange.close();
        });
    }

    public static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public FeedServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        new FeedServer(port, args.length > 1 ? args[1] : "stubs/feed-server/files").start();
        System.out.println("feed server on port " + port);
    }
}
