package com.belbero.krammer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * One HTTP server on this machine for the portal (/), Google's services (/maps/), the push
 * server (/pnsm/) and YouTube's thumbnails (/images/vi/). A test routes path prefixes to answers;
 * every request is recorded.
 */
public final class TestServer {

    private static MockWebServer server;
    private static final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    public static final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    /** A 1x1 PNG for every image request. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private TestServer() {
    }

    /** Starts the server once and points the app's settings at it. */
    static synchronized void start() {
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    requests.add(request);
                    String path = request.getPath();
                    String best = null;
                    for (String prefix : routes.keySet()) {
                        if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                            best = prefix;
                        }
                    }
                    if (best != null) return routes.get(best);
                    if (path.startsWith("/images/")) return new MockResponse().setBody(new Buffer().write(PNG));
                    if (path.startsWith("/pnsm/")) return new MockResponse().setBody("");
                    return new MockResponse().setResponseCode(404).setBody("[]");
                }
            });
            try {
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("krammer.apiUrl", url(""));
        System.setProperty("krammer.mapsUrl", url("maps/"));
        System.setProperty("pnsm.apiUrl", url("pnsm/"));
        System.setProperty("krammer.thumbnailUrl", url("images/"));
    }

    public static String url(String path) {
        return server.url("/" + path).toString();
    }

    public static void reset() {
        routes.clear();
        requests.clear();
    }

    /** A fresh start with a dashboard of one overview item, whose image brings up the menu grid. */
    public static void dashboard() {
        reset();
        route("/api/reportage", "[]");
        route("/api/overview", "[{\"nid\":\"2\",\"title\":\"N\",\"type\":\"Nachrichten\",\"thumbnail\":\"images/n.png\"}]");
    }

    /** Returns the answer, so a test can slow it down. */
    public static MockResponse route(String pathPrefix, String body) {
        return routes.compute(pathPrefix, (prefix, old) -> new MockResponse().setBody(body));
    }

    public static MockResponse route(String pathPrefix, int code) {
        return routes.compute(pathPrefix, (prefix, old) -> new MockResponse().setResponseCode(code).setBody(""));
    }

    /** The first recorded request whose path starts with the prefix, or null. */
    public static RecordedRequest request(String pathPrefix) {
        for (RecordedRequest request : requests) {
            if (request.getPath().startsWith(pathPrefix)) return request;
        }
        return null;
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // A short step of the looper's clock also lets layout frames run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 5 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
