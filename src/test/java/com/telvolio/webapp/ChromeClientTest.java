/*
 * Sends WebView engine events straight to the app's chrome client and checks how the app answers
 * the page, the user and the activity. The parameterized runner runs every test twice, once on the
 * system WebView and once with the X5 browser wrapped around it. start() sets the config before
 * launch and then takes the chrome client from the shadow WebView, so each call reaches the same
 * handler the engine would use. File-chooser results are gathered in uploads in arrival order,
 * with null for a cancelled or refused pick. Expectations differ by engine only for the watermark
 * and for the nav bar during fullscreen.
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
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.telvolio.webapp.ke.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The engine's events on both chrome clients, as the system WebView (or the X5 one around it) sends them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChromeClientTest extends AppTestBase {
    /**
     * The engine this run uses, fixed by the runner through the constructor.
     */
    private final boolean x5;
    /**
     * Each value the page's file callback received, in order; null entries are kept so that tests
     * can index them.
     */
    private final List<Uri[]> uploads = new ArrayList<>();

    public ChromeClientTest(boolean x5) {
        this.x5 = x5;
    }

    /**
     * Two runs, named x5=false and x5=true.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "x5={0}")
    public static List<Object[]> engines() {
        return Arrays.asList(new Object[]{false}, new Object[]{true});
    }

    /** Starts the app on this engine; the chrome client the engine calls. */
    private WebChromeClient start() {
        // Both browser flags are set to !x5, so the false run stays on the system WebView. They
        // must be set before launch(), which builds the browser.
        config().localBrowserOnly = config().localBrowserDefault = !x5;
        config().permissionFlag = false;
        launch();
        return shadowOf(webView()).getWebChromeClient();
    }

    /**
     * The assertion checks that the client claims the request by returning true. The idle lets
     * whatever the chooser posts run before the caller reads the for-result queue.
     */
    private void choose(WebChromeClient chrome, int mode) {
        assertTrue(chrome.onShowFileChooser(webView(), new android.webkit.ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                uploads.add(value);
            }
        }, FileInput.params(mode)));
        idle(100);
    }

    @Test
    public void eventModeLetsTheHookPickFilesAndAnswersThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // fileChooserMode 1 leaves the pick to a GET_CONTENT intent started for result.
        config().fileChooserMode = 1;
        WebChromeClient chrome = start();
        choose(chrome, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Multiple picks arrive as ClipData. Both URIs are passed on in clip order as a single
        // array.
        Uri a = Uri.parse("content://media/external/images/media/1"), b = Uri.parse("content://media/external/images/media/2");
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{a, b}, uploads.get(0));
        choose(chrome, WebChromeClient.FileChooserParams.MODE_OPEN);
        pick = shadowOf(main).getNextStartedActivityForResult();
        assertFalse(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // A cancelled pick still answers the page, with null, so the page is not left waiting.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(uploads.get(1));
        // With the camera permission denied, the page gets null at once, and the next for-result
        // start carries request code 124.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        choose(chrome, WebChromeClient.FileChooserParams.MODE_OPEN);
        assertNull(uploads.get(2));
        assertEquals(124, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void pickerModeUploadsACompressedOrWatermarkedCopy() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Mode 0 uses the app's own image picker. Compression and watermarking are both on, and
        // which copy is sent depends on the engine.
        config().fileChooserMode = 0;
        config().compressUpload = config().watermarkEnabled = true;
        WebChromeClient chrome = start();
        File picture = new File(app.getCacheDir(), "p.png");
        // A plain gray 400×300 picture, so any pixel whose red channel exceeds 220 can only come
        // from a watermark: Color.GRAY has red 0x88 = 136.
        Bitmap gray = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        gray.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            gray.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        choose(chrome, WebChromeClient.FileChooserParams.MODE_OPEN);
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        // While a chooser is pending, a second request starts nothing.
        choose(chrome, WebChromeClient.FileChooserParams.MODE_OPEN); // one chooser at a time
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Uri sent = uploads.get(0)[0];
        // The uploaded copy's file name starts with wm_ on X5 and cmp_ on the system WebView.
        assertTrue(sent.getLastPathSegment().startsWith(x5 ? "wm_" : "cmp_"));
        Bitmap copy = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(sent));
        // The width stays at 400, so compression here keeps the size.
        assertEquals(400, copy.getWidth());
        int white = 0;
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                if (Color.red(copy.getPixel(x, y)) > 220) {
                    white++;
                }
            }
        }
        // The white pixels appear only in the X5 run, which is the one that carries the watermark.
        assertEquals(x5, white > 0);
        choose(chrome, WebChromeClient.FileChooserParams.MODE_OPEN);
        pick = shadowOf(main).getNextStartedActivityForResult();
        // A picked file that does not exist answers the page with null.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.png"))));
        assertNull(uploads.get(1));
    }

    @Test
    public void geolocationPromptAsksTheUserThenTheLocationPermission() {
        WebChromeClient chrome = start();
        List<String> answers = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt("http://a", new android.webkit.GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " " + allow);
            }
        });
        // The prompt is a dialog whose message is the location_title string. Its negative button
        // answers the origin with allow false at once.
        assertEquals(main.getString(R.string.location_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(Arrays.asList("http://a false"), answers);
        chrome.onGeolocationPermissionsShowPrompt("http://b", new android.webkit.GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " " + allow);
            }
        });
        // Without the location permission, the positive button requests it with code 131 and holds
        // the answer, so answers still has one entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(131, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertEquals(1, answers.size());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting and delivering result 131 completes the held prompt with allow true for that
        // same origin.
        main.onRequestPermissionsResult(131, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals("http://b true", answers.get(1));
        chrome.onGeolocationPermissionsShowPrompt("http://c", new android.webkit.GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " " + allow);
            }
        });
        // Once the permission is granted, the positive button answers at once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("http://c true", answers.get(2));
    }

    @Test
    public void alertAndConfirmAnswerTheScriptWithTheButtonPressed() {
        WebChromeClient chrome = start();
        List<JsResult> confirmed = new ArrayList<>();
        JsResult.ResultReceiver answered = new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                confirmed.add(result);
            }
        };
        // Each JsResult reports to answered only through confirm(); cancel() is checked separately
        // through the shadow.
        JsResult alert = new JsResult(answered), closed = new JsResult(answered);
        JsResult no = new JsResult(answered), yes = new JsResult(answered), backed = new JsResult(answered);
        // onJsAlert returns true, which claims the dialog so the engine waits for the result.
        assertTrue(chrome.onJsAlert(webView(), "u", "hello", alert));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("hello", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        chrome.onJsAlert(webView(), "u", "closed", closed);
        // Backing out of the alert cancels its result instead of confirming it.
        ShadowDialog.getLatestDialog().onBackPressed();
        // For confirm, the negative button and back both cancel, and only the positive button
        // confirms.
        assertTrue(chrome.onJsConfirm(webView(), "u", "sure?", no));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        chrome.onJsConfirm(webView(), "u", "sure?", yes);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        chrome.onJsConfirm(webView(), "u", "sure?", backed);
        ShadowDialog.getLatestDialog().onBackPressed();
        idle(100);
        assertEquals(Arrays.asList(alert, yes), confirmed); // cancel() only marks the result here
        assertTrue(shadowOf(closed).wasCancelled() && shadowOf(no).wasCancelled() && shadowOf(backed).wasCancelled());
        assertFalse(shadowOf(yes).wasCancelled());
    }

    @Test
    public void fullscreenVideoTakesTheScreenUntilItEnds() {
        WebChromeClient chrome = start();
        // Kept so the test can check that hiding the video restores it.
        int orientation = main.getRequestedOrientation();
        // The browser's parent is the page container that the video is shown in place of.
        View video = new View(main), page = (View) main.getWebFragment().getBrowser().getParent();
        int[] hidden = {0};
        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0]++;
            }
        });
        // Showing the video puts it in a visible container, hides the page, forces landscape and
        // sets FLAG_FULLSCREEN. The nav bar is hidden only on the system WebView.
        assertEquals(View.VISIBLE, ((View) video.getParent()).getVisibility());
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(x5 ? View.VISIBLE : View.GONE, main.mNavigateLayout.getVisibility());
        // While a video is already showing, another is turned away by calling its callback at once
        // (+10), and the first one's callback is left untouched.
        chrome.onShowCustomView(new View(main), new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] += 10;
            }
        }); // a second one is refused
        assertEquals(10, hidden[0]);
        // Hiding calls the first callback once (10 + 1 = 11), detaches the video, and restores the
        // page, the orientation, the window flags and the nav bar.
        chrome.onHideCustomView();
        assertEquals(11, hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(orientation, main.getRequestedOrientation());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(View.VISIBLE, main.mNavigateLayout.getVisibility());
    }

    @Test
    public void missingBridgeMethodsShowAToastAndStorageQuotasDouble() {
        WebChromeClient chrome = start();
        int toasts = ShadowToast.shownToastCount();
        // A toast is shown only for an ERROR-level "is not a function" message on BSL. Another
        // object, or LOG level, shows nothing, so the count rises by one.
        chrome.onConsoleMessage(new ConsoleMessage("Uncaught TypeError: BSL.nope is not a function", "u", 1, ConsoleMessage.MessageLevel.ERROR));
        assertEquals("您调用的js方法不存在!", ShadowToast.getTextOfLatestToast());
        chrome.onConsoleMessage(new ConsoleMessage("Uncaught TypeError: x.nope is not a function", "u", 1, ConsoleMessage.MessageLevel.ERROR));
        chrome.onConsoleMessage(new ConsoleMessage("Uncaught TypeError: BSL.nope", "u", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        long[] quota = {0};
        // The new quota is twice the estimated size: 5 << 20 bytes becomes 10 << 20. The current
        // quota of 1 is not used for it.
        chrome.onExceededDatabaseQuota("u", "db", 1, 5 << 20, 0, new android.webkit.WebStorage.QuotaUpdater() {
            @Override
            public void updateQuota(long q) {
                quota[0] = q;
            }
        });
        assertEquals(10 << 20, quota[0]);
        // The app cache likewise gets twice the required storage: 3 << 20 becomes 6 << 20.
        chrome.onReachedMaxAppCacheSize(3 << 20, 0, new android.webkit.WebStorage.QuotaUpdater() {
            @Override
            public void updateQuota(long q) {
                quota[0] = q;
            }
        });
        assertEquals(6 << 20, quota[0]);
    }
}
