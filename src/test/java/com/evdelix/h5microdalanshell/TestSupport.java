/*
 * Starts one loopback HTTP server per JVM when the class is first initialised and records that
 * server's address in dl.union.host. That property therefore exists only after some test has
 * touched TestSupport, as reset() in a @Before does. The server's own thread answers each request
 * from a path-keyed table that tests fill with answer() and logs each request, which is why both
 * collections are concurrent.
 */
package com.evdelix.h5microdalanshell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.evdelix.h5microdalanshell.utils.XmlUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * A server on loopback, which the SDK backend's host setting points at, and the app's meta-data.
 */
public final class TestSupport {

    /** Path to {status, body}; a path with no answer gets 404. */
    private static final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /** Path and query of each request, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Declared after answers and requests, so static initialisation has created both before the
     * server can serve.
     */
    public static final String base = startServer();

    private TestSupport() {
    }

    private static String startServer() {
        try {
            // Port 0 lets the system pick a free port, and a backlog of 0 means the system
            // default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The "/" context matches every path.
            server.createContext("/", exchange -> {
                requests.add(exchange.getRequestURI().toString());
                // Matching uses the path only, so a query string does not change the answer,
                // though requests still records it.
                Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, ""});
                byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                // A length of 0 makes HttpExchange send a chunked body, which here is empty for
                // the default 404.
                exchange.sendResponseHeaders((Integer) answer[0], body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("dl.union.host", base);
            return base;
        } catch (IOException e) {
            // Thrown from a static initialiser, this surfaces as ExceptionInInitializerError, and
            // later uses of the class fail with NoClassDefFoundError.
            throw new IllegalStateException(e);
        }
    }

    public static void answer(String path, int status, String body) {
        // Replaces any earlier answer for the same path. The path must equal the URI's path
        // exactly, starting with "/" and without the query.
        answers.put(path, new Object[]{status, body});
    }

    /** Clears the answers and the log, and the meta-data that XmlUtil keeps from an earlier test. */
    public static void reset() {
        answers.clear();
        requests.clear();
        metaData();
    }

    /** The manifest's meta-data, as the package manager hands it out, for a change that XmlUtil reads again. */
    public static Bundle metaData() {
        // The name must match XmlUtil's static field. Clearing it makes XmlUtil's next read fetch
        // the meta-data again.
        ReflectionHelpers.setStaticField(XmlUtil.class, "metaData", null);
        Context app = RuntimeEnvironment.getApplication();
        // Returns the shadow package manager's own mutable package info, so a test's edits to the
        // bundle are seen by later reads.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give 5 s of real time. idle() runs only tasks already due, so posts
        // delayed on the looper clock do not run here.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so a condition made true by the last idle still counts.
        return condition.getAsBoolean();
    }
}
