/*
 * Drives the app's network features end to end against a local server started before each test.
 * Tests register response bodies with put, then launch screens, call the page bridge or post
 * EventBus messages. The service the app asked for is found with started and run once by hand
 * through Robolectric, so a test must trigger the app before running that service. Results come
 * back as notifications, preferences, page callbacks, saved files or started activities. Much of
 * this work finishes off the main thread, so steps are separated by waitFor polls and idle calls.
 */
package com.telvolio.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.activity.SplashActivity;
import com.telvolio.webapp.activity.WebActivity;
import com.telvolio.webapp.global.GlobalState;
import com.telvolio.webapp.ke.R;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.service.CacheClearService;
import com.telvolio.webapp.service.DownloadAdveService;
import com.telvolio.webapp.service.DownloadFileExcutorService;
import com.telvolio.webapp.service.UpdateFilterIpService;
import com.telvolio.webapp.service.VideoDownloadService;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.PrefUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Downloads, ads, update and background services against a local server. */
public class NetworkTest extends AppTestBase {
    private String base;

    /**
     * Runs before each test: points the first item of the current tab at the served index page, so
     * screens launched afterwards load their page from the local server.
     */
    @Before
    public void startServer() throws Exception {
        base = serve();
        config().tabLayout.getCurrentTab().getItems().get(0).setUrl(url("/index.html"));
    }

    private String url(String path) {
        return base + path;
    }

    /**
     * Registers the body served for path. The update and filter tests put a second body on the
     * same path to change the answer between two requests.
     */
    private void put(String path, String body) {
        files.put(path, body.getBytes());
    }

    /** The last start of that service the app asked for, or null. */
    private Intent started(Class<?> cls) {
        // Walks every recorded start in order and keeps the latest match, so when a class was
        // started several times the newest intent is returned.
        Intent found = null;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            found = cls.getName().equals(i.getComponent().getClassName()) ? i : found;
        }
        return found;
    }

    /** Runs one start of the service, as the system would. */
    private <T extends Service> T run(Class<T> cls, Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1. The live instance is returned so
        // callers can wait for it to stop itself.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    /**
     * Polls until the service has called stopSelf, which marks the end of the background work
     * whose results the tests then check.
     */
    private static void waitStopped(Service service) throws InterruptedException {
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }

    /** The next started activity with that action or class (others skipped), or null. */
    private Intent nextActivity(String key) {
        // Consumes started activities until one whose action or component class name equals key.
        // Skipped intents are gone from the queue, so a later call cannot find them; null means
        // the queue ran out.
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null && !key.equals(i.getAction())
                && (i.getComponent() == null || !key.equals(i.getComponent().getClassName()))) {
        }
        return i;
    }

    /** Starts MainActivity, runs the ad service its splash starts and returns the splash view. */
    private View splashWithAd(String adJson) throws InterruptedException {
        // Set before the activity is built, so the splash that starts during setup sees ads turned
        // on and the served ad address.
        config().adEnabled = true;
        config().adServerUrl = url("/ad.json");
        put("/ad.json", adJson);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // This runs the start that the splash requested and blocks until the service stops, so the
        // ad answer has been handled before the view is returned.
        waitStopped(run(DownloadAdveService.class, started(DownloadAdveService.class)));
        // The splash is a DialogFragment tagged splashFragment; its view holds the ad image and
        // the skip button.
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag("splashFragment")).getView();
    }

    private String pref(String key) {
        return (String) PrefUtils.get(app, key, null);
    }

    private Notification notification() {
        // Only the first posted notification is read; null before anything has been posted.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    /** Runs the download service the page's last call started. */
    private void runDownload() {
        // Lets the main thread handle the bridge call, so the service start is recorded before
        // started() looks for it.
        idle(100);
        run(DownloadFileExcutorService.class, started(DownloadFileExcutorService.class));
    }

    /** True once the package installer was asked to open apk. */
    private BooleanSupplier installer(File apk) {
        return new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                Intent i = nextActivity(Intent.ACTION_VIEW);
                // Matches only a VIEW intent for the apk's file URI with the package-archive MIME
                // type. Each poll consumes started activities, so other screens opened while
                // waiting are dropped.
                return i != null && AppUtils.getFileUri(app, apk.getPath(), true).equals(i.getData()) && "application/vnd.android.package-archive".equals(i.getType());
            }
        };
    }

    @Test
    public void downloadFileSavesUnderStorageAnswersThePageAndOpensTheFile() throws Exception {
        // the page gets the saved path relative to /storage/emulated/0/, the device's storage
        File storage = new File(app.getFilesDir(), "storage/emulated/0");
        // External storage is pointed at a folder inside files dir, so the default save folder
        // lands where the test can read it back.
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        put("/doc.txt", "hello");
        put("/app.apk", "apk");
        launch();
        // An empty URL is turned away before any service start, so nothing is found for
        // DownloadFileExcutorService.
        bsl().downloadFile("", "cb", "0");
        assertNull(started(DownloadFileExcutorService.class));

        bsl().downloadFile(url("/doc.txt"), "cb", "0");
        runDownload();
        // The notification is polled twice: first until its progress extra reaches 100, then until
        // its text changes to the finished message.
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) == 100;
            }
        });
        assertEquals("开始下载，请在通知栏查看进度", ShadowToast.getTextOfLatestToast());
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return "下载完成".equals(notification().extras.getString(Notification.EXTRA_TEXT));
            }
        });
        // The reported path is relative to storage; with no folder given, the file goes into
        // com.telvolio.webapp.ke under it.
        awaitJs("cb('{\"result\":1,\"path\":\"com.telvolio.webapp.ke/doc.txt\"}')");
        File doc = new File(storage, "com.telvolio.webapp.ke/doc.txt");
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(doc.toPath()));
        // A finished download opens the file with a VIEW intent typed from its extension,
        // text/plain for .txt.
        Intent open = nextActivity(Intent.ACTION_VIEW);
        assertEquals(AppUtils.getFileUri(app, doc.getPath(), true), open.getData());
        assertEquals("text/plain", open.getType());

        // The four-argument form takes a JSON array of URLs plus a folder; the reported path is
        // folder/file name, here apps/app.apk.
        bsl().downloadFile("[\"" + url("/app.apk") + "\"]", "apps", "cb2", "0");
        runDownload();
        awaitJs("cb2('{\"result\":1,\"path\":\"apps/app.apk\"}')");
        File apk = new File(storage, "apps/app.apk");
        assertArrayEquals("apk".getBytes(), Files.readAllBytes(apk.toPath()));
        // An apk opens the package installer rather than a plain viewer.
        waitFor(installer(apk));

        // An address the server holds no file for reports result 0 and an empty path.
        bsl().downloadFile(url("/missing.txt"), "apps", "cb3", "0");
        runDownload();
        awaitJs("cb3('{\"result\":0,\"path\":\"\"}')");

        // A folder that climbs out with .. must write nothing outside storage and must make no
        // callback, so the last script is still cb3's answer.
        bsl().downloadFile(url("/doc.txt"), "../out", "cb4", "0");
        runDownload();
        // Sleep and idle give the worker time to act before the checks that expect nothing to have
        // happened.
        Thread.sleep(300);
        idle(500);
        assertFalse(new File(storage.getParentFile(), "out/doc.txt").exists());
        assertEquals("cb3('{\"result\":0,\"path\":\"\"}')", lastJs());

        // a server's 404, folders made on the way, a long name without a dot, shared storage elsewhere
        bsl().downloadFile(url("/404/doc.txt"), "cb5", "0");
        runDownload();
        awaitJs("cb5('{\"result\":0,\"path\":\"\"}')");
        // The nested folder deep/er is created on the way, and the reported path keeps both
        // levels.
        bsl().downloadFile("[\"" + url("/doc.txt") + "\"]", "deep/er", "cb6", "0");
        runDownload();
        awaitJs("cb6('{\"result\":1,\"path\":\"deep/er/doc.txt\"}')");
        // A name of forty-plus characters without a dot is kept whole as the file name.
        String name = "a-name-of-more-than-forty-letters-and-no-dot";
        put("/" + name, "long");
        bsl().downloadFile(url("/" + name), "cb7", "0");
        runDownload();
        awaitJs("cb7('{\"result\":1,\"path\":\"com.telvolio.webapp.ke/" + name + "\"}')");
        // Once external storage is no longer under /storage/emulated/0, the callback carries the
        // absolute path instead of a relative one.
        File sdcard = new File(app.getFilesDir(), "sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        bsl().downloadFile(url("/doc.txt"), "cb8", "0");
        runDownload();
        awaitJs("cb8('{\"result\":1,\"path\":\"" + sdcard + "/com.telvolio.webapp.ke/doc.txt\"}')");
    }

    @Test
    public void ownAdIsShownOpenedOnClickAndSavedForTheNextLaunch() throws Exception {
        put("/ad.png", "png");
        // The ad answer names this file in old_name; once the new image has been saved, it must be
        // gone.
        File old = new File(app.getExternalCacheDir(), "old.png");
        assertTrue(old.createNewFile());
        // type 1 with flag 1: the app's own ad, showing the image at ad_pic and opening ad_url
        // when tapped.
        View splash = splashWithAd("{\"type\":1,\"flag\":1,\"data\":{\"datas\":{\"old_name\":\"old.png\",\"is_video\":0,"
                + "\"ad_pic\":\"" + url("/ad.png") + "\",\"ad_name\":\"ad\",\"ad_delay_time\":1000,\"ad_url\":\"" + url("/p.html") + "\"}}}");
        View ad = splash.findViewById(R.id.ivAdvertisement);
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ad.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("4s跳过", ((TextView) splash.findViewById(R.id.btnSkip)).getText().toString());
        ad.performClick();
        assertEquals(url("/p.html"), nextActivity(WebActivity.class.getName()).getStringExtra("url"));
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return pref("advName") != null;
            }
        });
        File saved = new File(app.getExternalCacheDir(), "ad.png");
        // advName holds the absolute path of the cached image, which the next launch's splash
        // reads.
        assertEquals(saved.getAbsolutePath(), pref("advName"));
        assertArrayEquals("png".getBytes(), Files.readAllBytes(saved.toPath()));
        assertFalse(old.exists());

        // SplashActivity shows the stored ad only while the cache's storage reports mounted.
        ShadowEnvironment.setExternalStorageState(app.getExternalCacheDir(), Environment.MEDIA_MOUNTED);
        Activity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View nextAd = next.findViewById(R.id.ivAdvertisement);
        assertEquals(View.VISIBLE, nextAd.getVisibility());
        nextAd.performClick();
        assertEquals(url("/p.html"), nextActivity(WebActivity.class.getName()).getStringExtra("url"));

        put("/ad.mp4", "mp4");
        // advObject is replaced by a video answer. Posting downloadAd makes the app start
        // VideoDownloadService, which saves the file and repoints advName at it.
        PrefUtils.put(app, "advObject", "{\"datas\":{\"is_video\":1,\"ad_pic\":\"" + url("/ad.mp4") + "\"}}");
        EventBus.getDefault().post(EventBusMessage.Factory.factory("downloadAd"));
        waitStopped(run(VideoDownloadService.class, started(VideoDownloadService.class)));
        File video = new File(app.getExternalCacheDir(), "ad.mp4");
        assertEquals(video.getAbsolutePath(), pref("advName"));
        assertArrayEquals("mp4".getBytes(), Files.readAllBytes(video.toPath()));
    }

    @Test
    public void thirdPartyAdClickIsReportedAndABadAdAnswerLeavesThePlainSplash() throws Exception {
        // Relative cli_call entries are reported under clickReportUrl, and absolute ones are
        // called as they are: /one becomes /c/one, while url("/two") is hit directly.
        config().clickReportUrl = url("/c");
        // type 2 with ad_delay_time given as a string, unlike the number in the own-ad test.
        View splash = splashWithAd("{\"type\":2,\"data\":{\"cli_call\":[\"/one\",\"" + url("/two") + "\"],"
                + "\"ad_delay_time\":\"1000\",\"ad_pic\":\"" + url("/ad.png") + "\",\"ad_url\":\"" + url("/p.html") + "\"}}");
        View ad = splash.findViewById(R.id.ivAdvertisement);
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ad.getVisibility() == View.VISIBLE;
            }
        });
        ad.performClick();
        assertEquals(url("/p.html"), nextActivity(WebActivity.class.getName()).getStringExtra("url"));
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return hits.contains("/c/one") && hits.contains("/two");
            }
        });

        // The first activity is torn down and the finished flag reset, so the second launch is
        // judged on its own.
        controller.pause().stop().destroy();
        GlobalState.splashFinished = false;
        // "{" is not valid JSON. The splash must still finish within the idle time, keep the ad
        // view gone and leave advObject unset.
        View plain = splashWithAd("{");
        idle(6000);
        assertTrue(GlobalState.splashFinished);
        assertEquals(View.GONE, plain.findViewById(R.id.ivAdvertisement).getVisibility());
        assertNull(pref("advObject"));
    }

    /** The showing update prompt (its message is the update's desc), or null. */
    private static AlertDialog updatePrompt() {
        // Picks the prompt by its message Fixes, the desc in update.json, so any other dialog
        // showing at the same time is ignored.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && "Fixes".contentEquals(((TextView) d.findViewById(android.R.id.message)).getText())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The user's answer to the app's pending permission request, as the system returns it. */
    private void answerPermission(int requestCode, String permission, int result) {
        // Robolectric delivers permission answers through the activity-result path under this
        // request key, with extras holding the names and results arrays.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void updateCheckPromptsThenDownloadsAfterPermissionAndOpensTheInstaller() throws Exception {
        // versionCode is filled in per step. 1 gives no prompt, consistent with the build's
        // version code 1 shown on the About screen; 2 is newer and gives one.
        String update = "{\"versionCode\":%d,\"versionName\":\"1.0.1\",\"url\":\"" + url("/app.apk") + "\",\"desc\":\"Fixes\"}";
        put("/update.json", String.format(update, 1));
        put("/app.apk", "apk");
        launch();
        // Launching asks for phone state with request code 140; after it is answered, the update
        // file is requested.
        answerPermission(140, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return hits.contains("/update.json");
            }
        });
        // Sleep plus idle leave room for a late prompt to appear before the test asserts there is
        // none.
        Thread.sleep(200);
        idle(200);
        assertNull(updatePrompt());

        put("/update.json", String.format(update, 2));
        // checkUp repeats the check, this time against the newer body.
        EventBus.getDefault().post(EventBusMessage.Factory.factory("checkUp"));
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return updatePrompt() != null;
            }
        });
        updatePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Accepting asks for storage with code 120 and downloads nothing until the answer comes.
        assertEquals(120, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(hits.contains("/app.apk"));

        // The grant is recorded before the answer for 120 is delivered; the apk is then saved as
        // update.apk in the external cache.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File apk = new File(app.getExternalCacheDir(), "update.apk");
        BooleanSupplier installer = installer(apk);
        answerPermission(120, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        waitFor(installer);
        assertArrayEquals("apk".getBytes(), Files.readAllBytes(apk.toPath()));
        // After the file is deleted, a cancelled result for request 1200 brings the installer up
        // again, and the file is written anew.
        assertTrue(apk.delete());
        shadowOf(main).callOnActivityResult(1200, Activity.RESULT_CANCELED, null);
        waitFor(installer);
        assertTrue(apk.exists());
    }

    @Test
    public void splashRunsTheFilterListUpdateAndTheCacheClear() throws Exception {
        config().filterIpUrl = url("/filter.json");
        put("/filter.json", "{\"vno\":\"5\",\"list\":[\"10.0.0.1\"]}");
        // One file in a nested cache folder and one in the webview Cache folder; the cache clear
        // must remove both.
        File junk = new File(app.getCacheDir(), "a/b.txt");
        File webCache = new File(app.getDir("webview", 0), "Cache/c");
        assertTrue(junk.getParentFile().mkdirs() && junk.createNewFile() && webCache.getParentFile().mkdirs() && webCache.createNewFile());
        launch();
        waitStopped(run(UpdateFilterIpService.class, started(UpdateFilterIpService.class)));
        // No filter version is stored yet, so the first request sends vno=0; the answer's vno 5
        // and its list are then saved as strings.
        assertTrue(hits.contains("/filter.json?vno=0"));
        assertEquals("5", pref("filter_vno"));
        assertEquals("[\"10.0.0.1\"]", pref("filter_ip"));
        waitStopped(run(CacheClearService.class, started(CacheClearService.class)));
        assertFalse(junk.getParentFile().exists());
        assertFalse(webCache.exists());

        // A body that cannot be parsed must leave the stored version at 5. With the cache clear
        // off, a second splash starts exactly one service, the filter update, carrying vno 5 as an
        // extra.
        put("/filter.json", "oops");
        config().cacheClearEnabled = false;
        int services = shadowOf(app).getAllStartedServices().size();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(services + 1, shadowOf(app).getAllStartedServices().size());
        Intent next = started(UpdateFilterIpService.class);
        assertEquals("5", next.getStringExtra("vno"));
        waitStopped(run(UpdateFilterIpService.class, next));
        assertTrue(hits.contains("/filter.json?vno=5"));
        assertEquals("5", pref("filter_vno"));
    }
}
