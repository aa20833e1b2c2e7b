package com.telvolio.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.webkit.WebView;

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
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Starts the app as its launcher does and resets the process-wide state between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static Map<Field, Object> initialState;
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void resetState() throws Exception {
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        if (initialState == null) {
            initialState = new HashMap<>();
            for (Field field : GlobalState.class.getFields()) {
                initialState.put(field, field.get(null));
            }
        }
        for (Map.Entry<Field, Object> entry : initialState.entrySet()) {
            entry.getKey().set(null, entry.getValue() instanceof Map ? new HashMap<>() : entry.getValue());
        }
        app = RuntimeEnvironment.getApplication();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** The settings the app reads; change them before launch(). */
    protected AppConfig config() {
        return AppConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Starts MainActivity and runs the splash to its end. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle(6000);
        return main;
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The system WebView behind the current tab's browser. */
    protected WebView webView() {
        ViewGroup browser = main.getWebFragment().getBrowser();
        return browser instanceof X5Browser ? ((X5Browser) browser).getSystemWebView() : (WebView) browser;
    }

    /** The bridge the page calls as BSL. */
    protected Bridge bsl() {
        return (Bridge) shadowOf(webView()).getJavascriptInterface("BSL");
    }

    /** The last script the app posted to the page. */
    protected String lastJs() {
        idle(200);
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }
}
