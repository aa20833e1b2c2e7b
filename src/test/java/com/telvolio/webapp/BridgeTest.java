/*
 * Drives the page-to-app bridge on a launched MainActivity and checks what each call changes: the
 * script posted back to the page, toasts, dialogs, window flags, views and started activities.
 * Each test launches through AppTestBase, takes the object the page sees as BSL and calls it as
 * the page would. Between a call and its check, the test idles the main looper so that work the
 * call posts has run. Most tests end by turning a feature flag in config() off after launch and
 * checking that the call is then refused with a toast or has no effect. Started activities come
 * from the shadows' queues, so tests that read them drain the stale entries first.
 */
package com.telvolio.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.telvolio.webapp.browser.Bridge;
import com.telvolio.webapp.fragment.TabFragment;
import com.telvolio.webapp.global.GlobalState;
import com.telvolio.webapp.ke.R;
import com.telvolio.webapp.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

public class BridgeTest extends AppTestBase {
    /**
     * PAGE is the URL the launched tab is expected to hold; it is what the clipboard copy and
     * closeTopWindow are checked against. PAGE2 is the target for new windows, browsers and
     * awakeOtherWebview. No test here calls serve(), so only these strings are compared.
     */
    private static final String PAGE = "http://127.0.0.1:8000/index.html", PAGE2 = "http://127.0.0.1:8000/page2.html";

    /**
     * Refused calls are checked through this text. It stays the same until another toast shows, so
     * a check made after a silent no-op would still see an older toast.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Registers pkg in the shadow package manager with a launcher activity named pkg + ".Main".
     * Install checks then see the package, and openApp, openBrowser and openMap can resolve a
     * launch intent to that component, which is what the tests compare class names against.
     */
    private void install(String pkg) throws Exception {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        android.content.ComponentName c = new android.content.ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /**
     * The image viewer dialog is expected to put its ViewPager as the first child of its content
     * view; the cast fails if it lays out otherwise.
     */
    private static ViewPager pager(Dialog dialog) {
        return (ViewPager) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Consumes one intent from the application's record of started activities and returns null
     * once none remain. Each call therefore moves on, and the loops in the tests rely on this to
     * drain the starts made during launch.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Callbacks are answered as name('value'). getBuild is the one call here that returns its
     * value directly instead of posting a script.
     */
    @Test
    public void pageInfoAndCache() throws Exception {
        launch();
        Bridge b = bsl();
        assertEquals(app.getString(R.string.inside_version_code), b.getBuild());
        b.getVersionCode("vc");
        assertEquals("vc('1')", lastJs());
        b.injectOk();
        assertEquals("appFinishiLoad()", lastJs());
        // Before the pref exists isFirstInstall answers '1'; once FirstInstall is stored as "0" it
        // answers '0'.
        b.isFirstInstall("fi");
        assertEquals("fi('1')", lastJs());
        PrefUtils.put(main, "FirstInstall", "0");
        b.isFirstInstall("fi");
        assertEquals("fi('0')", lastJs());

        // The size is reported through Formatter.formatFileSize, so the expected text is built
        // with the same formatter and not written as a literal, because the wording depends on the
        // locale.
        File cached = new File(main.getExternalCacheDir(), "c.bin");
        Files.write(cached.toPath(), new byte[2048]);
        b.getCacheSize("cs");
        assertEquals("cs('" + Formatter.formatFileSize(main, 2048) + "')", lastJs());
        // cleanCache deletes files under the external cache dir and then reports a size of 0.
        b.cleanCache();
        assertEquals("缓存已清除", toast());
        assertFalse(cached.exists());
        b.getCacheSize("cs");
        assertEquals("cs('" + Formatter.formatFileSize(main, 0) + "')", lastJs());

        File data = new File(main.getFilesDir(), "d.txt");
        Files.write(data.toPath(), new byte[8]);
        PrefUtils.put(main, "k", "v");
        // cleanData asks first. The negative button keeps both files and prefs, and the positive
        // button deletes the files dir contents and clears the stored prefs.
        b.cleanData();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(data.exists());
        b.cleanData();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(data.exists());
        assertEquals("", PrefUtils.get(main, "k", ""));
    }

    @Test
    public void navBarAndWindowRequestsChangeTheScreen() {
        launch();
        Bridge b = bsl();
        b.setTitleName("New", "tt");
        assertEquals("tt('New')", lastJs());
        assertEquals("New", main.title.getText().toString());
        // The alpha is a 0 to 1 fraction scaled to 0 to 255: 0.5 × 255 = 127.5, echoed as '128'.
        b.setNavBarAlpha("0.5", "na");
        assertEquals("na('128')", lastJs());
        // An out-of-range "300" leaves the alpha at 128. It is not clamped to 255.
        b.setNavBarAlpha("300", "na");
        assertEquals(128, main.mNavigateLayout.getBackground().getAlpha());
        // Both a hex string and a color name are passed; the bar ends up Color.RED.
        b.navbarColor("#FF0000", "1");
        b.navbarColor("red", "1");
        idle(100);
        assertEquals(Color.RED, ((ColorDrawable) main.barHeight.getBackground()).getColor());
        // The two labels and callback names are bound to the left menu and share views, and
        // clicking those views posts leftFn() and rightFn().
        b.ctrlNavLeftBtnFun("L", "", "leftFn");
        b.ctrlNavRightBtnFun("R", "", "rightFn");
        idle(100);
        main.mLeftMenu.performClick();
        assertEquals("leftFn()", lastJs());
        main.share.performClick();
        assertEquals("rightFn()", lastJs());
        // "1" hides the bar and "0" shows it. The flag is echoed to the callback.
        b.controllNavigateLayout("1", "nav");
        assertEquals("nav('1')", lastJs());
        assertEquals(View.GONE, main.mNavigateLayout.getVisibility());
        b.controllNavigateLayout("0", "nav");
        assertEquals(View.VISIBLE, main.mNavigateLayout.getVisibility());
        // controlNavBarHide takes effect on the next tab switch. That is why the test changes tab
        // and idles before checking that the bar is gone.
        b.controlNavBarHide("1");
        main.mTabHost.setCurrentTab(1);
        idle(500);
        assertEquals(View.GONE, main.mNavigateLayout.getVisibility());

        // hideStateBar sets FLAG_FULLSCREEN and records mode "1" in GlobalState.
        // stateBarTextColor("0") turns on SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.
        b.hideStateBar("1", "1");
        b.stateBarTextColor("0");
        idle(100);
        WindowManager.LayoutParams lp = main.getWindow().getAttributes();
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("1", GlobalState.stateBarMode);
        assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // The drawer is unlocked and asked to open. computeScroll advances its settling so that
        // isDrawerOpen sees the final state after the looper idles.
        b.controlSlide("2");
        b.controlLeftMenuLayout("1");
        idle(1000);
        main.mDrawerLayout.computeScroll();
        idle(100);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, main.mDrawerLayout.getDrawerLockMode(Gravity.LEFT));
        assertTrue(main.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
        // "1" requests landscape. That orientation is still expected at the end, after the refused
        // "0" call.
        b.setScreenOrientation("1");
        idle(100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        b.awakeOtherWebview(PAGE2);
        idle(100);
        assertEquals(Uri.parse(PAGE2), started().getData());

        // Flags are read on each call and not only at launch, so turning one off here makes the
        // following setTitleName leave the title unchanged.
        config().navigationBarEnabled = false;
        CharSequence title = main.title.getText().toString();
        b.setTitleName("Off", "tt");
        idle(100);
        assertEquals(title, main.title.getText().toString());
        config().screenOrientationEnabled = false;
        b.setScreenOrientation("0");
        assertEquals("您没有开通此功能哦", toast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
    }

    @Test
    public void tabBarRequestsChangeTheTabs() {
        launch();
        Bridge b = bsl();
        // itemId picks the tab by index; index 1 is the second tab, and only its title changes.
        b.setBottomMenu("{\"itemId\":1,\"title\":\"Second\"}");
        idle(100);
        View tab1 = main.mTabHost.getTabWidget().getChildTabViewAt(1);
        assertEquals("Second", ((TextView) tab1.findViewById(R.id.tab_title)).getText().toString());
        b.tabbarColor("#00FF00", "1");
        b.setTabbarAlpha("128", "ta");
        assertEquals("ta('128')", lastJs());
        // Only the RGB bits are compared, because the alpha of the same drawable is set separately
        // to 128 by setTabbarAlpha.
        assertEquals(Color.GREEN & 0xFFFFFF, ((ColorDrawable) tab1.getBackground()).getColor() & 0xFFFFFF);
        assertEquals(128, tab1.getBackground().getAlpha());
        // The swipe-refresh view is the first child of the web fragment's root. The test holds on
        // to it so it can check later that the refused call leaves it enabled.
        b.downRefresh("1", "1");
        idle(100);
        View swipe = ((android.view.ViewGroup) main.getWebFragment().getRootView()).getChildAt(0);
        assertTrue(swipe.isEnabled());
        // Hiding and showing the tab host run over time, so each change is given 1000 ms of looper
        // time before its visibility is read.
        b.controlBottomTabLayout("1", "tab");
        assertEquals("tab('1')", lastJs());
        idle(1000);
        assertEquals(View.GONE, main.mTabHost.getVisibility());
        b.controlBottomTabLayout("0", "tab");
        idle(1000);
        assertEquals(View.VISIBLE, main.mTabHost.getVisibility());
        // Like controlNavBarHide, this applies on the next tab switch.
        b.controlTabBarHide("1");
        main.mTabHost.setCurrentTab(1);
        idle(1000);
        assertEquals(View.GONE, main.mTabHost.getVisibility());

        // With bottomMenuEnabled off, both setBottomMenu and controlBottomTabLayout are refused,
        // each with its own toast text.
        config().bottomMenuEnabled = false;
        b.setBottomMenu("{\"itemId\":1,\"title\":\"Off\"}");
        assertEquals("请开启菜单栏功能", toast());
        b.controlBottomTabLayout("0", "tab");
        assertEquals("您没有开通此功能哦", toast());
        config().pullRefreshEnabled = false;
        b.downRefresh("1", "0");
        assertEquals("您没有开启此功能", toast());
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void clipboard() {
        launch();
        Bridge b = bsl();
        // With an empty clipboard nothing is posted at all, so the WebView has evaluated no script
        // and lastJs() is null.
        b.getClipboardText("cb");
        assertNull(lastJs());
        // The single quote is escaped as \' so that the text stays inside the callback's quoted
        // argument.
        b.copyText("it's");
        b.getClipboardText("cb");
        assertEquals("cb('it\\'s')", lastJs());
        // Copies the current page URL (PAGE) and confirms with a toast.
        b.copyUrlToClipboard();
        idle(100);
        assertEquals("复制成功!", toast());
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(PAGE, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deviceAndNetwork() {
        // ANDROID_ID is set before launch, and 'abc123' is the identifier expected back.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        launch();
        Bridge b = bsl();
        // Drains the for-result starts made during launch so that the next read returns the
        // settings screen.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // drops the screens started before
        }
        // Without the phone-state permission, getDeviceIdentifier shows a dialog. Its positive
        // button opens the app-details settings screen for result.
        b.getDeviceIdentifier("dev");
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // setJsPhoneInfo requests the permission with request code 10131.
        b.setJsPhoneInfo("pi");
        idle(100);
        assertEquals(10131, shadowOf(main).getLastRequestedPermission().requestCode);
        // Once the permission is granted and the settings screen returns, the pending 'dev'
        // callback is answered. Later calls answer at once, and the phone info JSON carries the
        // same deviceId.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("dev('abc123')", lastJs());
        b.getDeviceIdentifier("dev2");
        assertEquals("dev2('abc123')", lastJs());
        b.setJsPhoneInfo("pi");
        assertTrue(lastJs().startsWith("pi('{") && lastJs().contains("\"deviceId\":\"abc123\""));

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID keeps its surrounding quotes and is passed through as a script string literal,
        // giving ws("Home Net"); with a trailing semicolon and no single quotes.
        shadowOf(wifi).setSSID("\"Home Net\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        b.getWifiSSID("ws");
        assertEquals("ws(\"Home Net\");", lastJs());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        b.getNetType("nt");
        assertEquals("nt('wifi')", lastJs());
        // openNetListen registers for CONNECTIVITY_ACTION. With no active network the broadcast
        // posts nl('0').
        b.openNetListen("nl");
        idle(100);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("nl('0')", lastJs());
        // netWorkState passes a bare number, with no quotes.
        b.netWorkState("ns");
        assertEquals("ns(0)", lastJs());
        // After closeNetListen the broadcast posts nothing, so the last script is still ns(0).
        b.closeNetListen();
        idle(100);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("ns(0)", lastJs());
        b.isOpenNotice("on");
        assertEquals("on('1')", lastJs());
        // The bare name "CAMERA" is turned into Manifest.permission.CAMERA before it is requested.
        b.setJsPermission("CAMERA");
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // With netStateEnabled off, getNetType posts nothing and shows no toast checked here, so
        // the last script stays on('1').
        config().netStateEnabled = false;
        b.getNetType("nt");
        assertEquals("on('1')", lastJs());
        config().pushEnabled = false;
        b.isOpenNotice("on");
        assertEquals("您没有开通此功能！", toast());
        config().wifiSsidEnabled = false;
        b.getWifiSSID("ws");
        assertEquals("请开启获取wifi名称权限", toast());
    }

    @Test
    public void screenAndSound() {
        launch();
        Bridge b = bsl();
        // Mode "0" sets the window brightness to 128 / 255. Mode "1" leaves the window at that
        // value but sets what getBrightness reports ('100').
        b.setBrightness("128", "0");
        b.setBrightness("100", "1");
        idle(100);
        assertEquals(128 / 255f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        b.getBrightness("gb");
        assertEquals("gb('100')", lastJs());
        // keepBright sets FLAG_KEEP_SCREEN_ON and controlScreenshot("1") sets FLAG_SECURE. Both
        // are read from one snapshot of the flags.
        b.keepBright("1");
        b.controlScreenshot("1");
        idle(100);
        int flags = main.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0 && (flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // While the listener is on, a content change under the media images URI posts that URI to
        // the callback. After it is switched off, the change for media/8 posts nothing.
        b.screenshortLinstener(true, "shot");
        idle(100);
        app.getContentResolver().notifyChange(Uri.parse("content://media/external/images/media/7"), null);
        assertEquals("shot('content://media/external/images/media/7')", lastJs());
        b.screenshortLinstener(false, "shot");
        idle(100);
        app.getContentResolver().notifyChange(Uri.parse("content://media/external/images/media/8"), null);
        assertEquals("shot('content://media/external/images/media/7')", lastJs());

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A 0.5 fraction sets the system stream to max / 2 using integer division. The unparseable
        // "loud" leaves that value unchanged.
        b.setVolume("0.5");
        b.setMusicVolume("0.5");
        b.setVolume("loud");
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) / 2, am.getStreamVolume(AudioManager.STREAM_SYSTEM));
        b.getMusicVolume("mv");
        assertEquals("mv('" + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 + "')", lastJs());
        // getVolume reports the ring stream, not the system stream.
        am.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        b.getVolume("gv");
        assertEquals("gv('3')", lastJs());
        // Media info is registered for both the default notification URI and the sound it points
        // to, so the shadow MediaPlayer can prepare whichever of the two msgRing opens.
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, "content://media/internal/audio/media/1");
        for (Uri u : new Uri[]{Settings.System.DEFAULT_NOTIFICATION_URI, Uri.parse("content://media/internal/audio/media/1")}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, u), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        b.msgRing();
        b.vibrator();
        idle(100);
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // With audioBackstage on, pausing the web fragment does not pause the WebView.
        b.audioBackstage("1");
        main.getWebFragment().onPause();
        assertFalse(shadowOf(webView()).wasOnPauseCalled());

        config().brightnessEnabled = false;
        b.getBrightness("gb");
        assertEquals("请开启亮度调节配置", toast());
        config().screenshotEnabled = false;
        b.controlScreenshot("0");
        assertEquals("您没开启此功能", toast());
        idle(100);
        // The refused controlScreenshot("0") leaves FLAG_SECURE set from earlier.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void otherAppsAndMaps() throws Exception {
        launch();
        Bridge b = bsl();
        // Drains the launch-time starts so that each started() below returns the intent of the
        // call just made.
        while (started() != null) {
            // drops the screens started before
        }
        // The answer is brace text with unquoted keys, code 0 or 1 plus the package name; it is
        // not JSON.
        b.checkAppInstalled("ai", "com.tencent.mm");
        assertEquals("ai('{code:0,app:com.tencent.mm}')", lastJs());
        install("com.tencent.mm");
        install("com.android.chrome");
        install("com.baidu.BaiduMap");
        install("com.google.android.apps.maps");
        b.checkAppInstalled("ai", "com.tencent.mm");
        assertEquals("ai('{code:1,app:com.tencent.mm}')", lastJs());
        // checkWX and checkZFB answer a bare 1 or 0 with a trailing semicolon. Only the first
        // package is installed, so the second check answers 0.
        b.checkWX("wx");
        assertEquals("wx(1);", lastJs());
        b.checkZFB("zfb");
        assertEquals("zfb(0);", lastJs());
        b.openApp("com.tencent.mm", "oa");
        assertEquals("oa('{code:1,app:com.tencent.mm}')", lastJs());
        assertEquals("com.tencent.mm.Main", started().getComponent().getClassName());
        // A named browser that is installed is started at its launcher component with the URL as
        // data, and '0' is posted. "SYS" uses a plain ACTION_VIEW. A browser that is not installed
        // posts '1' with a toast.
        b.openBrowser("ob", "Google", PAGE2);
        assertEquals("ob('0')", lastJs());
        Intent browser = started();
        assertEquals("com.android.chrome.Main", browser.getComponent().getClassName());
        assertEquals(Uri.parse(PAGE2), browser.getData());
        b.openBrowser("ob", "SYS", PAGE2);
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        b.openBrowser("ob", "UC", PAGE2);
        assertEquals("ob('1')", lastJs());
        assertEquals("未安装指定浏览器", toast());

        // checkMap answers a JSON object quoting result "1" or "0" together with the map name.
        b.checkMap("cm", "BDMap");
        assertEquals("cm('{\"result\":\"1\",\"mapName\":\"BDMap\"}')", lastJs());
        b.checkMap("cm", "TXMap");
        assertTrue(lastJs().contains("\"result\":\"0\",\"mapName\":\"TXMap\""));
        b.openMap("om", "BDMap");
        assertEquals("baidumap://map/", started().getDataString());
        // When the map app is not installed, openMap answers result "0" and starts nothing, which
        // is why started() is null.
        b.openMap("om", "GDMap");
        assertTrue(lastJs().contains("\"result\":\"0\",\"mapName\":\"GDMap\""));
        assertNull(started());
        // Arguments are start latitude, start longitude, end latitude, end longitude, start name,
        // end name, callback and map. For the package-targeted intent they become
        // saddr=1,2&daddr=3,4.
        b.navMap("1", "2", "3", "4", "A", "B", "nm", "GGMap");
        Intent nav = started();
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        assertTrue(nav.getDataString().contains("saddr=1,2&daddr=3,4"));
        assertTrue(lastJs().contains("\"result\":\"1\",\"mapName\":\"GGMap\""));
        b.navMap("1", "2", "3", "4", "A", "B", "nm", "TXMap");
        assertTrue(lastJs().contains("\"result\":\"0\",\"mapName\":\"TXMap\""));
        // Once these two packages are installed, the same calls that answered "0" above now start
        // their intents and answer "1".
        install("com.autonavi.minimap");
        install("com.tencent.map");
        b.openMap("om", "GDMap");
        assertEquals("com.autonavi.minimap", started().getPackage());
        b.navMap("1", "2", "3", "4", "A", "B", "nm", "GDMap");
        assertTrue(started().getDataString().startsWith("amapuri://route/plan/?sid=BGVIS1&slat=1&slon=2&sname=A"));
        b.openMap("om", "TXMap");
        assertEquals("qqmap://map/", started().getDataString());
        b.navMap("1", "2", "3", "4", "A", "B", "nm", "TXMap");
        assertTrue(started().getDataString().contains("from=A&fromcoord=1,2&to=B&tocoord=3,4"));
        assertTrue(lastJs().contains("\"result\":\"1\",\"mapName\":\"TXMap\""));

        // An empty map type is refused with a toast before anything is checked.
        b.checkMap("cm", "");
        assertEquals("请输入地图类型", toast());
        config().gpsEnabled = false;
        b.openMap("om", "BDMap");
        assertEquals("请开启GPS功能!", toast());
        config().openAppEnabled = false;
        b.openApp("com.tencent.mm", "oa2");
        assertNull(started());
    }

    @Test
    public void imagesAndWindows() {
        launch();
        Bridge b = bsl();
        // openImage("") falls back to the image under the WebView's hit-test result, giving a
        // viewer with one page.
        shadowOf(webView()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://127.0.0.1:8000/a.png"));
        b.openImage("");
        idle(100);
        assertEquals(1, pager(ShadowDialog.getLatestDialog()).getAdapter().getCount());
        // Titles and URLs are matched by index, and the adapter's page title 1 is the second
        // title. "1" is passed as the starting index.
        b.showImages(new String[]{"one", "two"}, new String[]{"http://127.0.0.1:8000/a.png", "http://127.0.0.1:8000/b.png"}, "1");
        idle(100);
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        assertEquals(2, pager(viewer).getAdapter().getCount());
        assertEquals("two", pager(viewer).getAdapter().getPageTitle(1));
        // Empty arrays open no new dialog, so the latest dialog is still the earlier viewer.
        b.showImages(new String[0], new String[0], "1");
        idle(100);
        assertEquals(viewer, ShadowDialog.getLatestDialog());

        TabFragment tab = (TabFragment) main.getCurrentFragment();
        // createWindows adds one back-stack entry to the tab's child fragments, and the new window
        // loads PAGE2. closeTopWindow pops it and leaves PAGE as the last loaded URL.
        b.createWindows("{\"url\":\"" + PAGE2 + "\"}");
        idle(100);
        assertEquals(1, tab.getChildFragmentManager().getBackStackEntryCount());
        assertEquals(PAGE2, shadowOf(webView()).getLastLoadedUrl());
        b.closeTopWindow();
        idle(100);
        assertEquals(0, tab.getChildFragmentManager().getBackStackEntryCount());
        assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
        b.createWindows("{\"url\":\"" + PAGE2 + "\"}");
        idle(100);
        // closeTopWindowRefresh pops the window and also reloads the page below exactly once.
        b.closeTopWindowRefresh();
        idle(100);
        assertEquals(0, tab.getChildFragmentManager().getBackStackEntryCount());
        assertEquals(1, shadowOf(webView()).getReloadInvocations());

        // Malformed JSON is refused with a toast and adds no back-stack entry.
        b.createWindows("{url");
        idle(100);
        assertEquals("数据格式错误", toast());
        config().newWindowEnabled = false;
        b.createWindows("{\"url\":\"" + PAGE2 + "\"}");
        assertEquals("您没有开启打开新窗口功能!", toast());
        assertEquals(0, tab.getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void contacts() {
        // The provider is registered under ContactsContract.AUTHORITY with one contact before
        // launch, so the contact queries the bridge makes reach it.
        Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY).get().add("Ann", "123");
        launch();
        Bridge b = bsl();
        // Without the contacts permission the call only toasts.
        b.getSingleContacts("sc");
        idle(100);
        assertEquals("没有读取联系人权限，请在设置中开启", toast());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Drains earlier for-result starts so the next read returns the pick intent.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // drops the screens started before
        }
        b.getSingleContacts("sc");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result points at contact 1, and the callback receives that contact's name and
        // phone as JSON.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        assertEquals("sc('{\"name\":\"Ann\",\"phone\":\"123\"}')", lastJs());
        b.getAllContact("ac");
        assertEquals("ac('[{\"name\":\"Ann\",\"phone\":\"123\"}]')", lastJs());
        // addContact answers '1', and the new contact is appended after the existing one in
        // getAllContact's array.
        b.addContact("{\"name\":\"Bob\",\"phone\":\"456\"}", "add");
        assertEquals("add('1')", lastJs());
        b.getAllContact("ac");
        assertEquals("ac('[{\"name\":\"Ann\",\"phone\":\"123\"},{\"name\":\"Bob\",\"phone\":\"456\"}]')", lastJs());

        b.addContact("{name", "add");
        assertEquals("联系人信息有误", toast());
        config().contactsEnabled = false;
        b.getAllContact("ac2");
        assertEquals("您没有开启此功能", toast());
    }

    @Test
    public void location() {
        launch();
        Bridge b = bsl();
        // Without location permission the callback gets an error JSON.
        b.getLocation("0", "loc");
        idle(100);
        assertEquals("loc('{\"error\":\"permission denied\"}')", lastJs());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With permission and GPS enabled, mode "1" waits for an update, and the simulated fix is
        // posted as latitude and longitude.
        b.getLocation("1", "loc");
        idle(100);
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(1.5);
        at.setLongitude(2.5);
        at.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(at);
        idle(100);
        assertEquals("loc('{\"latitude\":1.5,\"longitude\":2.5}')", lastJs());
        // Mode "-1" posts a cancel object, and later fixes are no longer forwarded, so the cancel
        // stays the last script.
        b.getLocation("-1", "loc");
        idle(100);
        assertEquals("loc('{\"cancel\":true}')", lastJs());
        shadowOf(lm).simulateLocation(at);
        idle(100);
        assertEquals("loc('{\"cancel\":true}')", lastJs());

        // With gpsEnabled off the call posts nothing to "loc2", and the last script is still the
        // earlier cancel.
        config().gpsEnabled = false;
        b.getLocation("0", "loc2");
        idle(100);
        assertEquals("loc('{\"cancel\":true}')", lastJs());
    }
}
