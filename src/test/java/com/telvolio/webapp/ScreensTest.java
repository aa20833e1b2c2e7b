/*
 * Exercises the app's screens through Robolectric: the splash dialog inside MainActivity, the
 * separate SplashActivity, tabs, nav, drawer and floating menus, back and key handling, the
 * third-party page screen, deep links, results and permission answers, login results and rotation.
 * Settings are changed through config() before a screen is built or rebuilt. Most checks go
 * through effect, which snapshots the web view counters and the dialog, pop-up, toast and script
 * state, runs an action, and then lists only what changed as one comma-joined string. Countdowns
 * and ad timers run off the main thread, so tests combine Thread.sleep with idle to let what they
 * post back reach the main looper.
 */
package com.telvolio.webapp;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telvolio.webapp.activity.AboutActivity;
import com.telvolio.webapp.activity.HtmlOpenApp;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.activity.SplashActivity;
import com.telvolio.webapp.activity.ThirdpartyActivity;
import com.telvolio.webapp.activity.WebActivity;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.fragment.TabFragment;
import com.telvolio.webapp.global.GlobalState;
import com.telvolio.webapp.ke.R;
import com.telvolio.webapp.modes.AdveMode;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.modes.SHARE_MEDIA;
import com.telvolio.webapp.uiconfig.LayoutItem;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.PrefUtils;
import com.telvolio.webapp.video.TexureviewVideo;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreensTest extends AppTestBase {
    /**
     * Stored image ad answer with a 5000 ms delay and an ad_url that the tests look for in the
     * WebActivity intent.
     */
    private static final String AD = "{\"datas\":{\"is_video\":0,\"ad_name\":\"ad\",\"ad_delay_time\":5000,\"ad_url\":\"http://127.0.0.1:1/ad.html\"}}";
    /**
     * Video ad answer with is_video 1 and zero delay.
     */
    private static final String VIDEO_AD = "{\"datas\":{\"is_video\":1,\"ad_name\":\"ad\",\"ad_delay_time\":0}}";

    /**
     * Builds MainActivity through setup and keeps both the controller and the activity in the base
     * fields that teardown and relaunch steps use.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return main = controller.get();
    }

    /**
     * Returns null once the splash fragment has been removed, which tests use to tell that the
     * splash ended.
     */
    private View splash(int id) {
        android.app.Fragment f = main.getFragmentManager().findFragmentByTag("splashFragment");
        return f == null ? null : f.getView().findViewById(id);
    }

    private String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Writes a small file where a cached ad image would be, records its path under advName and
     * marks the cache's storage as mounted, the state in which the stored ad is shown.
     */
    private void adFile() throws Exception {
        File file = new File(app.getExternalCacheDir(), "ad.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        PrefUtils.put(app, "advName", file.getAbsolutePath());
        ShadowEnvironment.setExternalStorageState(app.getExternalCacheDir(), "mounted");
    }

    /** A stored 3 s video ad file, with the external storage in the given state. */
    private void videoFile(String storageState) throws Exception {
        File file = new File(app.getExternalCacheDir(), "ad.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        PrefUtils.put(app, "advName", file.getAbsolutePath());
        // Gives ShadowMediaPlayer a 3000 ms duration for this path, so the player can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(app.getExternalCacheDir(), storageState);
    }

    /** The video view once its surface is there and the player has prepared. */
    private static TexureviewVideo play(View video) {
        ((TexureviewVideo) video).onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        idle(100);
        return (TexureviewVideo) video;
    }

    private static LayoutItem item(String json) {
        return new Gson().fromJson(json, LayoutItem.class);
    }

    /**
     * A down and an up 10 ms apart at (1,1) make a tap; idle lets the click handlers, and any page
     * loads they post, run.
     */
    private void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(500);
    }

    /**
     * Depth-first search for the first TextView whose text equals text, root included; null when
     * there is none.
     */
    private static View row(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = row(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void click(View root, String text) {
        View v = row(root, text);
        // Climbs from the label to the nearest clickable ancestor, because rows attach their
        // listener to a container rather than to the text.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle(500);
    }

    /** What an action did: screens started, dialogs, pop-ups, drawer, page navigation, toasts and scripts. */
    private String effect(Runnable action) {
        ShadowWebView web = shadowOf(webView());
        // Counters and last values are taken before the action, so only what the action changed is
        // reported.
        int back = web.getGoBackInvocations(), forward = web.getGoForwardInvocations(), reload = web.getReloadInvocations();
        int toasts = ShadowToast.shownToastCount();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was already showing beforehand is not reported again unless a different
        // one has replaced it.
        boolean shown = dialog != null && dialog.isShowing();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        String js = web.getLastEvaluatedJavascript(), url = web.getLastLoadedUrl();
        // Clears queued starts, so the first intent read afterwards was started by the action.
        shadowOf(app).clearNextStartedActivities();
        action.run();
        slide();
        List<String> out = new ArrayList<>();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            // Explicit starts are reported by simple class name, such as AboutActivity; implicit
            // ones by their action.
            out.add(started.getComponent() == null ? started.getAction() : started.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && (d != dialog || !shown)) {
            out.add(d.getClass().getSimpleName());
            // Reported dialogs, pop-ups and the drawer are closed, so the next effect starts with
            // none of them open.
            d.dismiss();
        }
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        if (p != null && p != popup && p.isShowing()) {
            out.add("popup");
            p.dismiss();
        }
        if (main.mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
            out.add("drawer");
            main.mDrawerLayout.closeDrawer(Gravity.LEFT, false);
        }
        if (web.getGoBackInvocations() > back) {
            out.add("back");
        }
        if (web.getGoForwardInvocations() > forward) {
            out.add("forward");
        }
        if (web.getReloadInvocations() > reload) {
            out.add("reload");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            out.add(ShadowToast.getTextOfLatestToast());
        }
        // Parts always come in this order: activity, dialog, popup, drawer, back, forward, reload,
        // toast, script, URL. A drawer row that reloads therefore gives drawer,reload.
        if (web.getLastEvaluatedJavascript() != null && !web.getLastEvaluatedJavascript().equals(js)) {
            out.add(web.getLastEvaluatedJavascript());
        }
        if (!web.getLastLoadedUrl().equals(url)) {
            out.add(web.getLastLoadedUrl());
        }
        // Idling after collecting lets trailing work finish here instead of showing up in the next
        // effect.
        idle(300);
        return String.join(",", out);
    }

    // The splash dialog counts down, skips, and its end asks for the phone-state permission (checkUp).
    @Test
    public void splashCountsDownAndSkipEndsItWithCheckUp() {
        start();
        String first = text(splash(R.id.btnSkip));
        // The label is one digit followed by s跳过; a second later the digit is one lower. A first
        // label of 5s gives 5 - 1 = 4, so the expected text is 4s跳过.
        assertTrue(first, first.matches("\\ds跳过"));
        idle(1000);
        assertEquals((first.charAt(0) - '1') + "s跳过", text(splash(R.id.btnSkip)));
        splash(R.id.btnSkip).performClick();
        idle(500);
        assertTrue(GlobalState.splashFinished);
        assertNull(main.getFragmentManager().findFragmentByTag("splashFragment"));
        // Ending the splash is followed by the phone-state request with code 140.
        assertEquals(140, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    // Guide pages on a version's first run only; later the splash waits for the first page's "dismiss".
    @Test
    public void splashShowsGuideOnFirstRunThenWaitsForTheFirstPage() {
        // permissionFlag off keeps the permission request out; it is asserted null after the guide
        // ends.
        config().guideEnabled = true;
        config().permissionFlag = false;
        start();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) splash(R.id.page);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Two guide pages; a tap on the last one ends the splash.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1, false);
        touch(pager);
        assertTrue(GlobalState.splashFinished);
        assertNull(shadowOf(main).getLastRequestedPermission());
        controller.pause().stop().destroy();

        // Second launch of the same version: no guide. With pageLoaded false, the countdown stops
        // at the bare label until onTabReselect on the first item finishes the splash.
        GlobalState.splashFinished = false;
        start();
        assertEquals(View.GONE, splash(R.id.page).getVisibility());
        GlobalState.pageLoaded = false;
        idle(4000);
        assertEquals("跳过", text(splash(R.id.btnSkip)));
        assertFalse(GlobalState.splashFinished);
        main.getWebFragment().onTabReselect(config().tabLayout.getCurrentTab().getItems().get(0), 0, false);
        idle(500);
        assertTrue(GlobalState.splashFinished);
        assertNull(main.getFragmentManager().findFragmentByTag("splashFragment"));
    }

    // A stored ad image is shown for the longer of the two delays; a tap opens its page.
    @Test
    public void splashShowsTheStoredAdAndItsPage() throws Exception {
        config().adEnabled = true;
        config().permissionFlag = false;
        adFile();
        start();
        // bslAd carries the parsed AD. With the file stored and storage mounted, the image shows
        // and the label reads 6s, not the ad's 5 s.
        EventBusMessage msg = EventBusMessage.Factory.factory("bslAd");
        msg.setObject(new Gson().fromJson(AD, AdveMode.class));
        EventBus.getDefault().post(msg);
        idle(100);
        assertEquals(View.VISIBLE, splash(R.id.ivAdvertisement).getVisibility());
        assertEquals("6s跳过", text(splash(R.id.btnSkip)));
        splash(R.id.ivAdvertisement).performClick();
        idle(500);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/ad.html", web.getStringExtra("url"));
        assertTrue(GlobalState.splashFinished);
    }

    // Without shared storage the stored ad gives way to the countdown; the fallback skip timer ends the
    // splash, and not once the screen is gone.
    @Test
    public void splashAdFallsBackToTheCountdownAndItsSkipTimerEndsWithTheScreen() throws Exception {
        config().adEnabled = true;
        config().permissionFlag = false;
        config().splashTimeout = 1;
        adFile();
        // Storage is unmounted after adFile set it mounted, so the stored image cannot be used.
        ShadowEnvironment.setExternalStorageState(app.getExternalCacheDir(), "unmounted");
        start();
        EventBusMessage msg = EventBusMessage.Factory.factory("bslAd");
        msg.setObject(new Gson().fromJson(AD, AdveMode.class));
        EventBus.getDefault().post(msg);
        GlobalState.pageLoaded = false;
        idle(4000);
        assertEquals("跳过", text(splash(R.id.btnSkip)));
        // The sleep gives the fallback timer real time to fire; idle then runs what it posted.
        Thread.sleep(2000);
        idle(100);
        assertTrue(GlobalState.splashFinished);
        controller.pause().stop().destroy();

        // Second round: the screen is destroyed and controller cleared before the timer would
        // fire, and the finished flag must stay false.
        GlobalState.splashFinished = false;
        start();
        EventBus.getDefault().post(msg);
        GlobalState.pageLoaded = false;
        idle(4000);
        controller.pause().stop().destroy();
        controller = null;
        Thread.sleep(1500);
        idle(100);
        assertFalse(GlobalState.splashFinished);
    }

    /** Starts SplashActivity and waits (its countdown runs on a timer thread) until check passes. */
    private SplashActivity splashActivity(java.util.function.Predicate<SplashActivity> check) throws Exception {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Up to 50 rounds of 100 ms sleep plus idle, about 5 s in all; the final check fails the
        // test if the condition never held.
        for (int i = 0; i < 50 && !check.test(s); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(check.test(s));
        return s;
    }

    private boolean started(Class<?> cls) {
        // peek leaves the intent queued, so repeated checks see the same start; callers clear the
        // queue between steps.
        Intent next = shadowOf(app).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(cls.getName());
    }

    // SplashActivity counts down (or is skipped), shows guide pages and a stored ad, then opens MainActivity.
    @Test
    public void splashActivityCountsDownShowsGuideAndAdThenOpensMain() throws Exception {
        // animationStyle 1 gives the fade-in transition checked once MainActivity has been
        // started.
        config().animationStyle = 1;
        config().adDelaySeconds = "1";
        SplashActivity s = splashActivity(new java.util.function.Predicate<SplashActivity>() {
            @Override
            public boolean test(SplashActivity a) {
                return started(MainActivity.class);
            }
        });
        assertTrue(s.isFinishing());
        assertEquals(android.R.anim.fade_in, shadowOf(s).getPendingTransitionEnterAnimationResourceId());
        shadowOf(app).clearNextStartedActivities();

        // At 3 seconds with ads on but no stored ad, the label shows a digit, a space and 跳过
        // (unlike the dialog's label), the ad view stays gone, and skip opens MainActivity at
        // once.
        config().adDelaySeconds = "3";
        config().adEnabled = true;
        s = splashActivity(new java.util.function.Predicate<SplashActivity>() {
            @Override
            public boolean test(SplashActivity a) {
                return text(a.findViewById(R.id.btnSkip)).matches("\\ds 跳过");
            }
        });
        assertEquals(View.GONE, s.findViewById(R.id.ivAdvertisement).getVisibility());
        s.findViewById(R.id.btnSkip).performClick();
        idle(300);
        assertTrue(started(MainActivity.class));
        shadowOf(app).clearNextStartedActivities();

        // isfirst 0 differs from the version code, so the guide pages show and a tap on the last
        // page opens MainActivity.
        PrefUtils.put(app, "isfirst", 0);
        config().guideEnabled = true;
        s = splashActivity(new java.util.function.Predicate<SplashActivity>() {
            @Override
            public boolean test(SplashActivity a) {
                return true;
            }
        });
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) s.findViewById(R.id.page);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1, false);
        touch(pager);
        assertTrue(started(MainActivity.class));
        shadowOf(app).clearNextStartedActivities();

        // advObject plus the stored image make the ad visible; a tap opens its page and finishes
        // the splash.
        PrefUtils.put(app, "advObject", AD);
        adFile();
        s = splashActivity(new java.util.function.Predicate<SplashActivity>() {
            @Override
            public boolean test(SplashActivity a) {
                return a.findViewById(R.id.ivAdvertisement).getVisibility() == View.VISIBLE;
            }
        });
        s.findViewById(R.id.ivAdvertisement).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("http://127.0.0.1:1/ad.html", web.getStringExtra("url"));
        assertTrue(s.isFinishing());
    }

    // A stored video ad pauses with the screen and opens MainActivity once when skipped; a video that can't
    // play leaves the countdown running; leaving the screen stops the countdown.
    @Test
    public void splashActivityAdsPlayOrGiveWayAndTheCountdownEndsWithTheScreen() throws Exception {
        config().adDelaySeconds = "2";
        // isfirst equal to the version code means no guide. The screen is destroyed at once, and
        // after 2.5 s of real time no MainActivity may have been started.
        PrefUtils.put(app, "isfirst", AppUtils.getVersionCode(app));
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        Thread.sleep(2500);
        idle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());

        config().adEnabled = true;
        config().adDelaySeconds = "1";
        PrefUtils.put(app, "advObject", VIDEO_AD);
        // With storage unmounted, the video ad cannot play and the countdown still opens
        // MainActivity.
        videoFile("unmounted");
        splashActivity(new java.util.function.Predicate<SplashActivity>() {
            @Override
            public boolean test(SplashActivity a) {
                return started(MainActivity.class);
            }
        });
        shadowOf(app).clearNextStartedActivities();

        // Mounted now: the video plays, stops with onPause and plays again with onResume.
        ShadowEnvironment.setExternalStorageState(app.getExternalCacheDir(), "mounted");
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        TexureviewVideo video = play(c.get().findViewById(R.id.video));
        c.pause();
        assertFalse(video.isPlaying());
        c.resume();
        assertTrue(video.isPlaying());
        c.get().findViewById(R.id.btnSkip).performClick();
        idle(4000);
        assertTrue(started(MainActivity.class));
        // One start is taken off the queue and a second read must be null, so skip and the
        // countdown together opened MainActivity just once.
        shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Tabs from the settings: types, colours, height, default tab; a switch reloads; offline asset files.
    @Test
    public void tabsFollowTheSettings() throws Exception {
        List<LayoutItem> items = config().tabLayout.getCurrentTab().getItems();
        // Replaces the second item with a type 2 tab that has its own label, icons and page.
        items.set(1, item("{type:2,title:'P2',label:'Page 2',iconDefault:'ic_tab_normal',iconSelect:'ic_tab_selected',url:'http://127.0.0.1:1/p2.html'}"));
        // With no active network, tapping the home tab loads the bundled asset page instead of the
        // item's URL.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        config().tabAlpha = "128";
        Object tab = config().tabLayout.getCurrentTab();
        // defaultIndex and heightDp are set by reflection. With "tall", which is not a number, the
        // bar is 45 dp, and the icon width is half the bar height minus 10: at density 1, 45 / 2 -
        // 10 = 12.
        field(tab.getClass(), "defaultIndex").set(tab, 1);
        field(tab.getClass(), "heightDp").set(tab, "tall");
        launch();
        assertEquals(1, main.mTabHost.getCurrentTab());
        assertEquals("http://127.0.0.1:1/p2.html", shadowOf(webView()).getLastLoadedUrl());
        assertEquals("Page 2", main.title.getText().toString());
        assertEquals(Math.round(45 * app.getResources().getDisplayMetrics().density), main.mTabHost.getLayoutParams().height);
        View home = main.mTabHost.getTabWidget().getChildTabViewAt(0), p2 = main.mTabHost.getTabWidget().getChildTabViewAt(1);
        assertEquals(View.GONE, p2.findViewById(R.id.tab_title).getVisibility());
        assertEquals(main.mTabHost.getLayoutParams().height / 2 - 10, p2.findViewById(R.id.ivTabIcon).getLayoutParams().width);
        assertEquals("Home", text(home.findViewById(R.id.tab_title)));
        // The unselected title colour is 0xFF666666, and 0xFF3F51B5 once selected; tabAlpha "128"
        // sets the background's alpha.
        assertEquals(0xFF666666, ((TextView) home.findViewById(R.id.tab_title)).getCurrentTextColor());
        assertEquals(128, home.getBackground().getAlpha());
        touch(home);
        assertEquals(0, main.mTabHost.getCurrentTab());
        assertEquals("file:///android_asset/web/index.html", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(0xFF3F51B5, ((TextView) home.findViewById(R.id.tab_title)).getCurrentTextColor());
        // After another page is loaded and the user switches tabs and back, the home tab loads its
        // page again rather than keeping the last URL.
        webView().loadUrl("http://127.0.0.1:1/elsewhere.html");
        touch(p2);
        touch(home);
        assertEquals("file:///android_asset/web/index.html", shadowOf(webView()).getLastLoadedUrl());
    }

    // Nav buttons (12 opens the menu pop-up, other codes run the function), drawer rows, floating menu.
    @Test
    public void navButtonsDrawerAndFloatingMenuRunTheirRows() {
        // With the floating menu on, only the right-hand button shows.
        config().suspensionEnabled = true;
        launch();
        assertEquals(View.VISIBLE, main.share.getVisibility());
        assertEquals(View.VISIBLE, main.mLeftMenu.getVisibility());
        // The share button opens the menu pop-up; its About row starts AboutActivity and the
        // pop-up closes.
        assertEquals("AboutActivity", effect(new Runnable() {
            @Override
            public void run() {
                main.share.performClick();
                idle(300);
                click(shadowOf(app).getLatestPopupWindow().getContentView(), "About");
            }
        }));
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        main.mLeftMenu.performClick();
        assertEquals("drawer,reload", effect(new Runnable() {
            @Override
            public void run() {
                click(main.findViewById(R.id.left_menu_content), "Reload");
            }
        }));
        View fab = main.findViewById(R.id.suspensionRightBt);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.suspensionLeftBt).getVisibility());
        assertEquals("reload", effect(new Runnable() {
            @Override
            public void run() {
                fab.performClick();
                click(shadowOf(app).getLatestPopupWindow().getContentView(), "Reload");
            }
        }));
        // With the right menu emptied, share has no visible effect.
        config().tabLayout.getRightMenu().getItems().clear();
        assertEquals("", effect(new Runnable() {
            @Override
            public void run() {
                main.share.performClick();
            }
        }));
    }

    // Function codes 0-11 from a tab, and from a menu row (nav menu, drawer and floating rows share one handler).
    @Test
    public void functionCodesFromTabsAndMenuRows() {
        List<LayoutItem> items = config().tabLayout.getCurrentTab().getItems();
        // Keeps the home tab and adds twelve type 3 tabs for functions 0 to 11, each with a tel
        // URL and one menu row.
        items.subList(1, items.size()).clear();
        for (int i = 0; i <= 11; i++) {
            items.add(item("{type:3,title:'f" + i + "',functionType:'" + i + "',url:'tel:10086',menuItems:[{title:'x',function:'7'}]}"));
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        launch();
        // Three history entries, then two steps back, leave the page able to go both forward and
        // back, so codes 5 and 6 both show an effect.
        for (String page : new String[]{"a", "b", "c"}) {
            shadowOf(webView()).pushEntryToHistory(page);
        }
        webView().goBackOrForward(-2);
        // Expected effect by code: 0 a dialog, 1 the scan intent, 2 About, 3 a toast, 4 a VIEW
        // intent, 5 forward, 6 back, 7 reload, 8 the custom dialog, 9 the drawer.
        String[] common = {"AlertDialog", "com.momo.zxing.SCAN", "AboutActivity", "缓存已清除", Intent.ACTION_VIEW, "forward", "back",
                "reload", "CustomDialog", "drawer"};
        for (int i = 0; i <= 11; i++) {
            View tab = main.mTabHost.getTabWidget().getChildTabViewAt(i + 1);
            // From a tab, code 10 opens a pop-up of the tab's menu rows and 11 runs the tab URL as
            // a location change. From a menu row, 10 does nothing and 11 loads the row URL.
            String expected = i < 10 ? common[i] : i == 10 ? "popup" : "window.location.href = 'tel:10086'";
            assertEquals("tab " + i, expected, effect(new Runnable() {
                @Override
                public void run() {
                    touch(tab);
                }
            }));
            // Function tabs never become selected, so the current tab stays 0.
            assertEquals(0, main.mTabHost.getCurrentTab());
            LayoutItem row = item("{function:'" + i + "',url:'http://127.0.0.1:1/link.html'}");
            expected = i < 10 ? common[i] : i == 10 ? "" : "http://127.0.0.1:1/link.html";
            assertEquals("menu " + i, expected, effect(new Runnable() {
                @Override
                public void run() {
                    main.menuItemClick(row);
                }
            }));
        }
        // Code 11 with a script as its URL wraps it in an immediately invoked function instead of
        // loading it.
        assertEquals("(!function(){BSL.getVersionName('cb')}())", effect(new Runnable() {
            @Override
            public void run() {
                main.menuItemClick(item("{function:'11',url:\"BSL.getVersionName('cb')\"}"));
            }
        }));
        // An unknown code such as x7 has no effect.
        assertEquals("", effect(new Runnable() {
            @Override
            public void run() {
                main.menuItemClick(item("{function:'x7',url:''}"));
            }
        }));
    }

    /** Lets the drawer finish sliding (its settle step runs when the screen draws). */
    private void slide() {
        // Nothing draws in these tests, so computeScroll is called by hand to advance the drawer.
        idle(1000);
        main.mDrawerLayout.computeScroll();
        idle(100);
    }

    /**
     * Destroys the current MainActivity before launching a new one that reads the changed
     * settings.
     */
    private void relaunch() {
        controller.pause().stop().destroy();
        launch();
    }

    // Drawer lock modes and slide animations; drawer and copyright bar switched off.
    @Test
    public void drawerLocksAndSlidesAsSetAndCanBeSwitchedOff() {
        launch();
        View content = main.mDrawerLayout.getChildAt(0), drawer = main.findViewById(R.id.left_menu_content);
        // Default: the drawer is locked closed, yet openLeftMenu still opens it. The content
        // slides by the drawer's width without scaling.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, main.mDrawerLayout.getDrawerLockMode(Gravity.LEFT));
        main.openLeftMenu();
        slide();
        assertTrue(main.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
        assertEquals(drawer.getWidth(), content.getTranslationX(), 1);
        assertEquals(1f, content.getScaleX(), 0.01);
        main.closeLeftMenu();
        slide();
        assertFalse(main.mDrawerLayout.isDrawerVisible(Gravity.LEFT));
        assertEquals(View.VISIBLE, main.copyright.getVisibility());

        // Lock mode "2" unlocks the drawer; animation type "0" scales the content to 0.8 while the
        // drawer stays full size.
        config().drawerLockMode = "2";
        config().drawerAnimType = "0";
        relaunch();
        content = main.mDrawerLayout.getChildAt(0);
        drawer = main.findViewById(R.id.left_menu_content);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, main.mDrawerLayout.getDrawerLockMode(Gravity.LEFT));
        main.openLeftMenu();
        slide();
        assertEquals(0.8f, content.getScaleX(), 0.01);
        assertEquals(1f, drawer.getScaleX(), 0.01);

        config().leftMenuEnabled = false;
        config().copyrightShow = false;
        relaunch();
        main.openLeftMenu();
        slide();
        assertFalse(main.mDrawerLayout.isDrawerVisible(Gravity.LEFT));
        assertEquals(View.GONE, main.findViewById(R.id.copyright).getVisibility());
    }

    private static <T> T find(View root, Class<T> type) {
        // Depth-first search for the first view of that type, root included; null when there is
        // none.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The copyright bar opens WebActivity with its title and URL; the About screen.
    @Test
    public void copyrightOpensWebActivityAndAboutShowsTheVersion() {
        launch();
        // The bar's text becomes the WebActivity title, and its page loads in the WebView inside
        // that screen.
        assertEquals("About this app", text(main.copyright));
        main.copyright.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        View root = web.getWindow().getDecorView();
        assertNotNull(row(root, "About this app"));
        assertEquals("http://127.0.0.1:8000/index.html", shadowOf(find(root, android.webkit.WebView.class)).getLastLoadedUrl());
        web.findViewById(R.id.ivBack).performClick();
        assertTrue(web.isFinishing());

        // The nav bar is off, yet its colour setting still paints the About screen's nav layout.
        config().navEnabled = false;
        config().navColorDefault = 0xFFFF0000;
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("关于", text(about.findViewById(R.id.navTitle)));
        assertEquals(" V1.0.0(内部版本 1)", text(about.findViewById(R.id.tv_code)));
        assertEquals(0xFFFF0000, ((android.graphics.drawable.ColorDrawable) about.findViewById(R.id.navLayout).getBackground()).getColor());
        about.findViewById(R.id.ivBack).performClick();
        assertTrue(about.isFinishing());
    }

    // Back closes a window, walks the page history per back mode, then asks to quit; keys reach the page.
    @Test
    public void backKeyWalksWindowsAndHistoryThenAsksToQuit() {
        launch();
        TabFragment tab = (TabFragment) main.getCurrentFragment();
        // The opened window goes on the tab's child back stack; the first back pops it and the
        // tab's page is loaded again.
        tab.openWindow("http://127.0.0.1:1/w.html");
        idle(300);
        assertEquals("http://127.0.0.1:1/w.html", shadowOf(webView()).getLastLoadedUrl());
        main.onBackPressed();
        idle(300);
        assertEquals(0, tab.getChildFragmentManager().getBackStackEntryCount());
        assertEquals("http://127.0.0.1:8000/index.html", shadowOf(webView()).getLastLoadedUrl());

        // quitMode 1 gives a toast plus the page's onBack(); quitMode 0 gives a confirm
        // CustomDialog instead.
        config().quitMode = "1";
        assertEquals("再按一次退出程序,onBack();", effect(new Runnable() {
            @Override
            public void run() {
                main.onBackPressed();
            }
        }));
        config().quitMode = "0";
        assertEquals("CustomDialog", effect(new Runnable() {
            @Override
            public void run() {
                main.onBackPressed();
            }
        }));
        assertNotNull(row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定要退出应用吗？"));

        // backMode 2 does nothing while the page has no history and goes back once it has; mode 0
        // also goes back.
        config().backMode = "2";
        assertEquals("", effect(new Runnable() {
            @Override
            public void run() {
                main.onBackPressed();
            }
        }));
        shadowOf(webView()).setCanGoBack(true);
        assertEquals("back", effect(new Runnable() {
            @Override
            public void run() {
                main.onBackPressed();
            }
        }));
        config().backMode = "0";
        assertEquals("back", effect(new Runnable() {
            @Override
            public void run() {
                main.onBackPressed();
            }
        }));
        // With back disabled, the key only calls onBack(). Evaluating "x" first makes the last
        // script differ, so effect reports the repeated onBack().
        config().backEnabled = false;
        webView().evaluateJavascript("x", null);
        assertEquals("onBack();", effect(new Runnable() {
            @Override
            public void run() {
                main.onBackPressed();
            }
        }));

        // The menu key and the close-system-dialogs broadcast reach the page as scripts: the home
        // reason calls onHome(), the recents reason calls onTask().
        assertEquals("onTask();", effect(new Runnable() {
            @Override
            public void run() {
                main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            }
        }));
        assertEquals("onHome();", effect(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
            }
        }));
        assertEquals("onTask();", effect(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
            }
        }));
    }

    // The third-party page screen: title, previous, next, refresh, back and close.
    @Test
    public void thirdpartyScreenNavigatesItsPage() {
        Intent in = new Intent(app, ThirdpartyActivity.class).putExtra("url", "http://127.0.0.1:1/t.html").putExtra("titleText", "Shop");
        ThirdpartyActivity t = Robolectric.buildActivity(ThirdpartyActivity.class, in).setup().get();
        assertEquals("Shop", text(t.findViewById(R.id.navTitle)));
        android.webkit.WebView page = ((X5Browser) t.findViewById(R.id.browser)).getSystemWebView();
        ShadowWebView web = shadowOf(page);
        assertEquals("http://127.0.0.1:1/t.html", web.getLastLoadedUrl());
        // Two history entries let previous and next act. The second next has nothing further
        // forward, so only one forward is counted.
        web.pushEntryToHistory("http://127.0.0.1:1/t.html");
        web.pushEntryToHistory("http://127.0.0.1:1/t2.html");
        for (int id : new int[]{R.id.img_pre, R.id.img_next, R.id.img_next, R.id.img_refresh}) {
            t.findViewById(id).performClick();
        }
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getGoForwardInvocations());
        assertEquals(1, web.getReloadInvocations());
        X5Browser browser = t.findViewById(R.id.browser);
        // An error shows the error view, the browser parent's second child; a later ready call
        // hides it.
        t.pageErrorListener(browser, "http://127.0.0.1:1/t.html", -2);
        View error = ((ViewGroup) browser.getParent()).getChildAt(1);
        assertEquals("网页加载失败", text(error));
        t.pageReadyListener(browser, "http://127.0.0.1:1/t.html");
        assertEquals(View.GONE, error.getVisibility());
        t.findViewById(R.id.ivBack).performClick();
        assertTrue(t.isFinishing());

        // Nav off hides the nav layout; the close button still finishes the screen.
        config().navEnabled = false;
        t = Robolectric.buildActivity(ThirdpartyActivity.class, in).setup().get();
        assertEquals(View.GONE, t.findViewById(R.id.navLayout).getVisibility());
        t.findViewById(R.id.img_close).performClick();
        assertTrue(t.isFinishing());
    }

    private Intent deepLink(String uri) {
        // HtmlOpenApp finishes in every case; what it started, or null, is returned.
        Activity a = Robolectric.buildActivity(HtmlOpenApp.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        assertTrue(a.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    // Deep links of the app's scheme open a page or the splash; other schemes open nothing.
    @Test
    public void deepLinksOpenAPageOrTheSplash() {
        // Everything after url= is the address, including its query and a nested URL. home opens
        // SplashActivity, and a foreign scheme opens nothing.
        Intent web = deepLink("com.telvolio.webapp.ke://url=http://127.0.0.1:1/d.html?a=1");
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/d.html?a=1", web.getStringExtra("url"));
        web = deepLink("com.telvolio.webapp.ke://url=http://127.0.0.1:1/d.html?back=http://127.0.0.1:1/e.html");
        assertEquals("http://127.0.0.1:1/d.html?back=http://127.0.0.1:1/e.html", web.getStringExtra("url"));
        assertEquals(SplashActivity.class.getName(), deepLink("com.telvolio.webapp.ke://home").getComponent().getClassName());
        assertNull(deepLink("other://url=http://127.0.0.1:1/d.html"));
    }

    // Scan, contact, picked image and permission results reach the page.
    @Test
    public void resultsAndPermissionAnswersReachThePage() throws Exception {
        launch();
        assertEquals("", effect(new Runnable() {
            @Override
            public void run() {
                // A cancelled result for 10124 has no effect.
                main.onActivityResult(10124, RESULT_CANCELED, null);
            }
        }));
        // A blank 40x40 PNG picked under 10128 holds no code to read, so the failure toast
        // appears.
        File image = new File(app.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("未识别到二维码", effect(new Runnable() {
            @Override
            public void run() {
                main.onActivityResult(10128, RESULT_OK, new Intent().setData(Uri.fromFile(image)));
            }
        }));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        // With both permissions held: result 1100 starts the scan intent, answer 140 sends the
        // device id to idCb, 10127 opens the picker for result 10128, and a denied 110 has no
        // effect.
        config().setDeviceIdCallback("idCb");
        assertEquals("com.momo.zxing.SCAN", effect(new Runnable() {
            @Override
            public void run() {
                main.onActivityResult(1100, RESULT_OK, null);
            }
        }));
        assertTrue(effect(new Runnable() {
            @Override
            public void run() {
                main.onRequestPermissionsResult(140, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
            }
        }).startsWith("idCb('"));
        assertEquals(Intent.ACTION_PICK, effect(new Runnable() {
            @Override
            public void run() {
                main.onRequestPermissionsResult(10127, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
            }
        }));
        assertEquals(10128, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertEquals("", effect(new Runnable() {
            @Override
            public void run() {
                main.onRequestPermissionsResult(110, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
            }
        }));

        // the page's own requests: the microphone once the app holds it, nothing else
        List<String> answers = new ArrayList<>();
        android.webkit.WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        // The video request is denied outright. The audio request triggers a permission request
        // with code 0 and is granted once the app holds RECORD_AUDIO.
        chrome.onPermissionRequest(request(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        chrome.onPermissionRequest(request(answers, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals(java.util.Arrays.asList("deny", "grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers);
    }

    /** A page's request for resource that notes the answer in answers. */
    private static PermissionRequest request(final List<String> answers, final String resource) {
        // Records "grant" with the first resource, or "deny", in the order the answers are given.
        return new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse("http://127.0.0.1:1");
            }

            @Override
            public String[] getResources() {
                return new String[]{resource};
            }

            @Override
            public void grant(String[] resources) {
                answers.add("grant " + resources[0]);
            }

            @Override
            public void deny() {
                answers.add("deny");
            }
        };
    }

    // One login dialog; a login success goes to the forward URL or to the callback as JSON (pay result: ServicesTest).
    @Test
    public void payAndLoginResultsReachThePage() {
        launch();
        // A second showLoginDialog keeps the open dialog instead of adding another.
        main.showLoginDialog();
        Dialog login = ShadowDialog.getLatestDialog();
        main.showLoginDialog();
        assertTrue(login == ShadowDialog.getLatestDialog() && login.isShowing());

        Map<String, Object> data = new HashMap<>();
        data.put("nick", "a b");
        // Type 0 appends platform, openid and each data entry, URL-encoded, to the forward URL,
        // each one followed by &; "a b" becomes a+b.
        assertEquals("http://127.0.0.1:1/after?x=1&platform=QQ&openid=o1&nick=a+b&",
                effect(new Runnable() {
                    @Override
                    public void run() {
                        main.loginSuccess(0, "http://127.0.0.1:1/after?x=1", null, SHARE_MEDIA.QQ, "o1", data);
                    }
                }));
        String js = effect(new Runnable() {
            @Override
            public void run() {
                // Type 1 with a callback passes the result as JSON; with an empty callback nothing
                // happens.
                main.loginSuccess(1, "", "loginCb", SHARE_MEDIA.WEIXIN, "o2", data);
            }
        });
        assertTrue(js, js.startsWith("loginCb('{") && js.contains("\"openid\":\"o2\"") && js.contains("\"platform\":\"WEIXIN\""));
        assertEquals("", effect(new Runnable() {
            @Override
            public void run() {
                main.loginSuccess(1, "", "", SHARE_MEDIA.WEIXIN, "o3", data);
            }
        }));
    }

    // Landscape hides the status bar (fullscreen), portrait shows it again with the doubled bar height.
    @Test
    public void rotationTogglesFullscreenAndStatusBarHeight() {
        config().navAlpha = "";
        launch();
        // The status bar height is read before rotating. quit() opens a dialog, and the last check
        // shows it is still showing after both rotations.
        int bar = com.flyco.systembar.SystemBarHelper.getStatusBarHeight(main);
        main.quit();
        Configuration c = new Configuration(main.getResources().getConfiguration());
        c.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(c);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(bar, main.barHeight.getLayoutParams().height);
        c.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(c);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // In portrait the bar view is twice the status bar height, in landscape once: a 24 px
        // status bar gives 48 px, then 24 px.
        assertEquals(2 * bar, main.barHeight.getLayoutParams().height);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
