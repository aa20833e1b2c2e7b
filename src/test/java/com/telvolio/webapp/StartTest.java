/*
 * Launches the app past the splash into MainActivity and checks the Home title, the three tabs,
 * the first page from the local server, and getVersionName's callback answer.
 */
package com.telvolio.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telvolio.webapp.global.GlobalState;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void launcherShowsTheConfiguredTabsAndLoadsTheFirstPage() {
        launch();
        assertTrue(GlobalState.splashFinished);
        assertEquals("Home", main.title.getText().toString());
        assertEquals(3, main.mTabHost.getTabWidget().getTabCount());
        assertEquals("http://127.0.0.1:8000/index.html", shadowOf(webView()).getLastLoadedUrl());
        bsl().getVersionName("cb");
        assertEquals("cb('1.0.0')", lastJs());
    }
}
