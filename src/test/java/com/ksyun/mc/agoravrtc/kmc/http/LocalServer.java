/*
 * Serves fixed replies from a JDK HttpServer on a free loopback port, with each exchange handled
 * on a cached thread pool so that /slow and /stall.bin do not hold up other requests. Tests build
 * URLs with url, stop the server after each test, and use idleUntil to wait for callbacks while
 * pumping Robolectric's main looper. Reply collects the code and body from either HTTP client.
 */
package com.ksyun.mc.agoravrtc.kmc.http;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ksyun.mc.agoravrtc.KMCHttpRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Test input on 127.0.0.1: /ok, /slow (1.5 s), /file.bin, /stall.bin (stops mid-body); else 404. */
public class LocalServer {

    /**
     * 40000 bytes of the pattern i*31 cut to a byte (i = 9 gives 279, stored as 23), so a byte out
     * of place shows up in assertArrayEquals.
     */
    public static final byte[] FILE = new byte[40000];

    static {
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) (i * 31);
        }
    }

    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor, the server would handle exchanges one at a time on its dispatcher
        // thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        // A delay of 0 closes the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Closing the body stream ends the exchange on every branch.
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/ok") || path.equals("/slow")) {
                sleep(path.equals("/slow") ? 1500 : 0);
                send(exchange, 200, path.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/file.bin")) {
                send(exchange, 200, FILE);
            } else if (path.equals("/stall.bin")) {
                // Declares the full length but sends only the first 100 bytes, then pauses 1.5 s,
                // so a client with a shorter read timeout gives up mid-body.
                exchange.sendResponseHeaders(200, FILE.length);
                out.write(FILE, 0, 100);
                out.flush();
                sleep(1500);
                out.write(FILE, 100, FILE.length - 100);
            } else {
                send(exchange, 404, "not here".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // the client gave up
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks queued on the paused main looper, where main-thread callbacks such as
            // AsyncTask results are delivered. It then sleeps 10 ms so background threads can
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Records the replies of either client. */
    public static class Reply implements HttpRequest.ResponseCallback, KMCHttpRequest.HttpResponseListener {
        /**
         * Counts deliveries so that a test can prove none arrived. The fields are volatile because
         * the writer may be a thread other than the test's.
         */
        public volatile int calls;
        public volatile int code;
        public volatile String body;

        @Override
        public void onResponse(int code, String body) {
            this.code = code;
            this.body = body;
            calls++;
        }
    }
}
