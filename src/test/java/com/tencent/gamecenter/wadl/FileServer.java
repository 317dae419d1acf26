/*
 * Serves a fixed byte array on the loopback address for download tests. Only /file.apk answers,
 * honouring the start of a Range header; every other path answers 404. Tests set slowMs while a
 * download runs to hold it in progress, and they close the server through try-with-resources.
 */
package com.tencent.gamecenter.wadl;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * An HTTP server on 127.0.0.1 for the downloads: /file.apk answers the body (Range honoured),
 * slowly when slowMs is set, and any other path answers 404.
 */
public class FileServer implements AutoCloseable {

    public final byte[] body;
    /**
     * Volatile because tests change it from their own thread while the handler thread is writing.
     */
    public volatile int slowMs;
    private final HttpServer server;

    public FileServer(int size) throws IOException {
        this(pattern(size));
    }

    /** Serves these bytes, e.g. a real APK. */
    public FileServer(byte[] body) throws IOException {
        this.body = body;
        int size = body.length;
        // Port 0 asks the system for a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/file.apk")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            int from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                // Only the start offset is read. For example, "bytes=8192-" on 204800 bytes gives
                // a 206 with Content-Range "bytes 8192-204799/204800" and length 196608. Any end
                // value is ignored, and a header with no '-' throws here.
                from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
                exchange.sendResponseHeaders(206, size - from);
            } else {
                exchange.sendResponseHeaders(200, size);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes in 8192-byte chunks. With slowMs set, each chunk is flushed and then the
                // thread sleeps, so 200 KiB at 100 ms takes 25 chunks, about 2.5 seconds.
                for (int at = from; at < size; at += 8192) {
                    out.write(body, at, Math.min(8192, size - at));
                    if (slowMs > 0) {
                        out.flush();
                        Thread.sleep(slowMs);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away (a pause or a delete)
            }
            exchange.close();
        });
        server.start();
    }

    private static byte[] pattern(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // A deterministic non-constant pattern, so tests can compare the saved file byte for
            // byte.
            body[i] = (byte) (i * 31 + i / 7);
        }
        return body;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges to finish.
        server.stop(0);
    }
}
