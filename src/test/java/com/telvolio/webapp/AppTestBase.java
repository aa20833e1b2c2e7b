package com.telvolio.webapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.Bridge;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.global.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Starts the app as its launcher does and resets the process-wide state between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so it is filled once per test JVM, on the first test's fresh state, and reused by
     * every later test.
     */
    private static Map<Field, Object> initialState;
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;
    /** What serve() answers (path to body) and the requests it got. */
    protected final Map<String, byte[]> files = new ConcurrentHashMap<>();
    protected final List<String> hits = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void resetState() throws Exception {
        // Tests change AppConfig flags. Dropping the singleton makes config() build a fresh one
        // per test.
        field(AppConfig.class, "instance").set(null, null);
        if (initialState == null) {
            initialState = new HashMap<>();
            for (Field field : GlobalState.class.getFields()) {
                initialState.put(field, field.get(null));
            }
        }
        for (Map.Entry<Field, Object> entry : initialState.entrySet()) {
            // Map fields get a new empty map. The snapshot holds the same map object an earlier
            // test filled, so restoring it would carry that test's entries over.
            entry.getKey().set(null, entry.getValue() instanceof Map ? new HashMap<>() : entry.getValue());
        }
        // FileProvider keeps its path setup in a static cache that outlives a test. The next lines
        // clear it so the first lookup in this test reads this test's application.
        app = RuntimeEnvironment.getApplication();
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    }

    @After
    public void finish() {
        if (controller != null) {
            // Runs the activity to its end so listeners and receivers it registered do not fire
            // during the next test.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** The named field of type, made accessible. */
    protected static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Serves `files` on 127.0.0.1 (paths under /404/: not found; others: closed with no answer), noting each request in `hits`; returns the base URL. */
    protected String serve() throws Exception {
        // Port 0 lets the system pick a free port. serve() returns the port it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
                // Recorded before answering, with the query string, so tests see even the requests
                // that get no answer.
                hits.add(ex.getRequestURI().toString());
                byte[] body = files.get(ex.getRequestURI().getPath());
                if (body != null) {
                    ex.sendResponseHeaders(200, body.length);
                    ex.getResponseBody().write(body);
                } else if (ex.getRequestURI().getPath().startsWith("/404/")) {
                    // A length of -1 sends the status with no body.
                    ex.sendResponseHeaders(404, -1);
                }
                // Every branch must close the exchange. For other paths this is the only step, so
                // the client sees the connection closed with no response.
                ex.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits (up to 10 s, the main looper running) until done holds; fails if it never does. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // The check runs before the first sleep, so a condition that already holds costs nothing.
        // At most 500 passes of 20 ms make the 10 s limit.
        for (int i = 0; i < 500 && !(ok = done.getAsBoolean()); i++) {
            Thread.sleep(20);
            // Sleeping lets background threads progress. Idling advances the paused main looper so
            // tasks they posted run.
            idle(20);
        }
        assertTrue(ok);
    }

    /** Waits until js is the last script the app posted to the page. */
    protected void awaitJs(String js) throws InterruptedException {
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return js.equals(shadowOf(webView()).getLastEvaluatedJavascript());
            }
        });
    }

    /** The settings the app reads; change them before launch(). */
    protected AppConfig config() {
        return AppConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Starts MainActivity and runs the splash to its end. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Advances looper time by 6 s so the splash's delayed steps run before the test goes on.
        idle(6000);
        return main;
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The system WebView behind the current tab's browser. */
    protected WebView webView() {
        ViewGroup browser = main.getWebFragment().getBrowser();
        // Robolectric shadows only the system WebView, so with X5 the inner one is used.
        return browser instanceof X5Browser ? ((X5Browser) browser).getSystemWebView() : (WebView) browser;
    }

    /** The bridge the page calls as BSL. */
    protected Bridge bsl() {
        return (Bridge) shadowOf(webView()).getJavascriptInterface("BSL");
    }

    /** The last script the app posted to the page. */
    protected String lastJs() {
        // Lets scripts the app posted to the main looper run before reading the last one.
        idle(200);
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }
}
