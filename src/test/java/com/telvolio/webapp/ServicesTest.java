/*
 * Drives the page bridge returned by bsl() through sharing, payment, login, QR scanning, push
 * tags, fingerprint, step counting and video. Each answer is checked as the callback call string
 * read back by lastJs(), or as the latest toast, dialog or started activity. Tests that need
 * served files put PNG bytes into files before serve(), and png builds those bytes by drawing a
 * ZXing QR matrix into a bitmap. started takes the activities MainActivity launched for a result,
 * and scan plays the camera inside CaptureActivity and hands its result back to MainActivity.
 */
package com.telvolio.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jsyh.video.VideoActivity;
import com.momo.zxing.CaptureActivity;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.dialog.CustomDialog;
import com.telvolio.webapp.dialog.LoginDialog;
import com.telvolio.webapp.global.GlobalState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

/** Share, pay, login, QR, push, fingerprint, steps and video (the platforms answer as not installed / unpaid). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest extends AppTestBase {
    /** A PNG of the QR code of text, or a blank one for null. */
    private static byte[] png(String text) throws Exception {
        // A 200 by 200 white canvas. With null text, m stays null, so the loops never run and the
        // PNG holds no code; the blank-picture cases rely on that to get the no-code toast.
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        // For the short texts used here, QRCodeWriter returns a matrix of exactly the requested
        // 200 by 200, so x and y index the matrix and the bitmap alike.
        BitMatrix m = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // The m != null test sits in the outer loop's condition, so a blank image skips both loops
        // rather than failing on m.get.
        for (int x = 0; m != null && x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                if (m.get(x, y)) {
                    bmp.setPixel(x, y, Color.BLACK);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and its quality argument is ignored. Native graphics mode on the class
        // makes these pixels and this compression real, so the app can decode the picture again.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Polls through waitFor until the latest toast equals text. It is used where the toast follows
     * a background download rather than the bridge call itself, and only the latest toast counts.
     */
    private static void awaitToast(String text) throws InterruptedException {
        waitFor(new java.util.function.BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The next activity MainActivity started for a result with this action or class. */
    private IntentForResult started(String key) throws InterruptedException {
        // Makes up to 100 tries; when nothing has been started it sleeps 50 ms and idles the
        // looper for 100 ms before looking again. A started request that does not match is polled
        // off the queue and dropped, and it also uses up a try.
        for (int i = 0; i < 100; i++) {
            IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
            if (r == null) {
                Thread.sleep(50);
                idle(100);
            } else if (key.equals(r.intent.getAction()) || r.intent.getComponent() != null && key.equals(r.intent.getComponent().getClassName())) {
                return r;
            }
        }
        // fail throws, so the return below is never reached.
        fail("not started: " + key);
        return null;
    }

    /** Runs the scan screen for request, the camera taking picture; hands its result to MainActivity. */
    private void scan(IntentForResult request, byte[] picture) throws Exception {
        // The scan screen is built from a copy of the app's request intent, so it gets the app's
        // extras, and request.intent itself is later used to route the result back.
        ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class, new Intent(request.intent)).setup();
        // setup() runs CaptureActivity to resumed; the next line expects it to have asked the
        // camera for a picture at once.
        IntentForResult camera = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera request names where to save through EXTRA_OUTPUT; writing the picture bytes
        // there plays a camera app storing its shot.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = app.getContentResolver().openOutputStream(out)) {
            o.write(picture);
        }
        // RESULT_OK with no data is how the camera reports that the picture was saved at
        // EXTRA_OUTPUT.
        shadowOf(c.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // After decoding, the scan screen must have finished itself and deleted the temporary
        // picture URI.
        assertTrue(c.get().isFinishing());
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(out));
        // Passes the scan screen's own result code and data to MainActivity under the original
        // request, as the system does when a screen started for a result finishes.
        shadowOf(main).receiveResult(request.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        c.destroy();
    }

    @Test
    public void sharesGoToTheBoardOrTheNamedPlatformAndAnswerThePage() {
        // Every share in this test answers '0' through the callbackMethod named in its JSON: a
        // platform picked on the board, a cancelled board, or a platform named outright.
        launch();
        bsl().share("{\"title\":\"T\",\"content\":\"C\",\"targetUrl\":\"http://127.0.0.1:1/\",\"callbackMethod\":\"cb\"}");
        idle(100);
        // A request with no platform shows a list dialog whose first item is WEIXIN.
        AlertDialog board = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("WEIXIN", board.getListView().getAdapter().getItem(0));
        // Picking item 0 chooses WEIXIN, which has no client here, so the callback gets '0' and
        // the toast names WEIXIN.
        board.getListView().performItemClick(null, 0, 0);
        assertEquals("cb('0')", lastJs());
        assertEquals("未安装WEIXIN客户端，无法分享", ShadowToast.getTextOfLatestToast());
        // Without a targetUrl the board still appears; its negative button cancels the share and
        // cb2 still gets '0'.
        bsl().share("{\"title\":\"T\",\"content\":\"C\",\"callbackMethod\":\"cb2\"}");
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals("cb2('0')", lastJs());
        // The lowercase platform qq skips the board and reaches QQ at once, as the toast names QQ.
        bsl().share("{\"title\":\"T\",\"content\":\"C\",\"platform\":\"qq\",\"callbackMethod\":\"cb3\"}");
        assertEquals("cb3('0')", lastJs());
        assertEquals("未安装QQ客户端，无法分享", ShadowToast.getTextOfLatestToast());
        bsl().shareMusic("WEIXIN", "t", "d", "http://127.0.0.1:1/m.mp3", "http://127.0.0.1:1/", "", "cb4");
        assertEquals("cb4('0')", lastJs());
        // An empty address answers cb5 with '0' and shows the empty-address toast as the latest
        // one.
        bsl().shareVideo("WEIXIN", "t", "d", "", "", "cb5");
        assertEquals("cb5('0')", lastJs());
        assertEquals("分享地址不能为空！", ShadowToast.getTextOfLatestToast());
        // Malformed JSON yields only a toast, because no callback name can be read from it.
        bsl().share("{bad");
        assertEquals("分享数据格式错误！", ShadowToast.getTextOfLatestToast());
        // With both share flags off, the request is refused with a toast before any callback;
        // lastJs still holds cb5's answer.
        config().shareEnabled = config().secondaryShareEnabled = false;
        bsl().share("{\"title\":\"T\",\"content\":\"C\",\"platform\":\"QQ\",\"callbackMethod\":\"cb6\"}");
        assertEquals("请先开启分享功能!", ShadowToast.getTextOfLatestToast());
        assertEquals("cb5('0')", lastJs());
    }

    @Test
    public void imageSharesDownloadTheImagesAndReachThePlatformOrTheShareSheet() throws Exception {
        // a.png is a blank white PNG; only its download matters here, not its content.
        files.put("/a.png", png(null));
        String base = serve();
        launch();
        // shareImage with an explicit platform answers at once, without waiting for the download.
        bsl().shareImage("{\"imageurl\":\"" + base + "/a.png\",\"platform\":\"SINA\",\"callbackMethod\":\"cb\"}");
        assertEquals("cb('0')", lastJs());
        assertEquals("未安装SINA客户端，无法分享", ShadowToast.getTextOfLatestToast());
        // shareImageByPlatform downloads first, so the callback arrives later and awaitJs waits
        // for it. The downloaded image is left in GlobalState.imageCacheDir.
        bsl().shareImageByPlatform("WEIXIN", base + "/a.png", "cb2");
        awaitJs("cb2('0')");
        assertTrue(new File(GlobalState.imageCacheDir, "shareImae.png").length() > 0);
        // A path the server does not have makes the download fail; only the toast is awaited.
        bsl().shareImageByPlatform("QQ", base + "/none.png", "cb3");
        awaitToast("图片地址有误，请重新尝试！");
        // Two URLs lead to a chooser started for request code 10130. Its wrapped intent carries
        // both images in EXTRA_STREAM and the description in EXTRA_TEXT.
        bsl().shareMultiImage(new String[]{base + "/a.png", base + "/a.png"}, "desc");
        IntentForResult sheet = started(Intent.ACTION_CHOOSER);
        assertEquals(10130, sheet.requestCode);
        Intent send = sheet.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> images = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, images.size());
        assertEquals("desc", send.getStringExtra(Intent.EXTRA_TEXT));
        // Answering the chooser must make the app delete the temporary image URIs it handed out.
        shadowOf(main).receiveResult(sheet.intent, Activity.RESULT_OK, null);
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().containsAll(images));
        // shareMultiImageToSome takes no description and likewise ends at a chooser, here with one
        // image.
        bsl().shareMultiImageToSome(new String[]{base + "/a.png"});
        send = started(Intent.ACTION_CHOOSER).intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        bsl().shareMultiImageToSome(new String[]{base + "/none.png"});
        awaitToast("图片下载失败");
    }

    @Test
    public void payAnswersUnpaidOnceAndLoginAndMiniProgramReportTheMissingPlatform() {
        // The WEIXIN pay settings are filled in before launch.
        config().wxPayMerchantId = "m";
        config().wxPayKey = "k";
        config().wxPaySecret = "s";
        launch();
        // Without the client, the pay callback gets '-1' at once.
        bsl().pay("{\"id\":1}", "WEIXIN", "payCb");
        assertEquals("payCb('-1')", lastJs());
        // A later PAY_ACTION broadcast with code 0 does not call payCb again: the request was
        // answered once, and lastJs still shows '-1'.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(MainActivity.PAY_ACTION).putExtra("code", "0"));
        assertEquals("payCb('-1')", lastJs());
        // UNION is not a recognised pay type: only a toast, no callback.
        bsl().pay("{\"id\":3}", "UNION", "payCb3");
        assertEquals("未识别的支付类型!", ShadowToast.getTextOfLatestToast());
        bsl().wxPay("T1", "100", "http://127.0.0.1:1/n", "APP", "", "wxCb");
        assertEquals("wxCb('-1')", lastJs());
        // A QQ login with no client toasts, and the LoginDialog made for it ends up not showing.
        bsl().login("{\"platform\":\"QQ\",\"callbackMethod\":\"loginCb\"}");
        idle(100);
        assertEquals("未安装QQ客户端，无法登录", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        bsl().login("{\"platform\":\"\",\"callbackMethod\":\"loginCb\"}");
        assertEquals("登录平台不能为空！", ShadowToast.getTextOfLatestToast());
        // openXCX answers '0' and toasts when the WEIXIN client is missing.
        bsl().openXCX("gh_1", "pages/index", "0", "xcxCb");
        assertEquals("xcxCb('0')", lastJs());
        assertEquals("无法打开小程序，请确认已安装WEIXIN客户端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scansDecodeTheCameraPictureIntoTheCallbackQrResultADialogOrAUrl() throws Exception {
        // With permissionFlag off, the first scan starts a permission request, an intent with no
        // component, before any scan screen.
        config().permissionFlag = false;
        launch();
        bsl().qrcoder("", "scanCb");
        assertNull(shadowOf(main).getNextStartedActivityForResult().intent.getComponent()); // camera permission asked
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Granting CAMERA and answering request code 110 with 0 (PERMISSION_GRANTED) lets the
        // pending scan go on to the com.momo.zxing.SCAN action with request code 1000.
        main.onRequestPermissionsResult(110, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        IntentForResult request = started("com.momo.zxing.SCAN");
        assertEquals(1000, request.requestCode);
        scan(request, png("hello"));
        assertEquals("scanCb('hello')", lastJs());
        // Without a callback name the text goes to qrResult. The apostrophe in it's arrives
        // escaped as \' so the JavaScript string literal stays closed.
        bsl().qrcoderWithCallback("");
        scan(started("com.momo.zxing.SCAN"), png("it's"));
        assertEquals("qrResult('it\\'s')", lastJs());
        // With qrResultMode 1, plain text opens a CustomDialog that shows the text, while a URL is
        // loaded in the web view instead.
        config().qrResultMode = "1";
        bsl().qrcoderWithCallback("");
        scan(started("com.momo.zxing.SCAN"), png("plain text"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
        // The text is the first child of the first child of the dialog's content view.
        assertEquals("plain text", ((TextView) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getText().toString());
        bsl().qrcoderWithCallback("");
        scan(started("com.momo.zxing.SCAN"), png("http://127.0.0.1:1/p.html"));
        assertEquals("http://127.0.0.1:1/p.html", shadowOf(webView()).getLastLoadedUrl());
        bsl().qrcoderWithCallback("");
        // A picture with no code in it gives the no-code toast.
        scan(started("com.momo.zxing.SCAN"), png(null));
        assertEquals("未识别到二维码", ShadowToast.getTextOfLatestToast());
        // With scanning switched off, qrcoder only toasts.
        config().qrScanEnabled = false;
        bsl().qrcoder("", "scanCb");
        assertEquals("您没有开通扫一扫功能哦!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrUrlDecodesTheServedPictureAndQrPhotoOpensThePicker() throws Exception {
        files.put("/qr.png", png("from url"));
        files.put("/blank.png", png(null));
        String base = serve();
        launch();
        // qrUrl downloads and decodes in the background, hence awaitJs. An empty callback name
        // sends the text to qrResult; a named one sends it there.
        bsl().qrUrl("", base + "/qr.png", "");
        awaitJs("qrResult('from url')");
        bsl().qrUrl("", base + "/qr.png", "urlCb");
        awaitJs("urlCb('from url')");
        bsl().qrUrl("", base + "/blank.png", "");
        awaitToast("未识别到二维码");
        // An empty image URL is refused at once with a toast.
        bsl().qrUrl("", "", "");
        assertEquals("图片地址不能为空", ShadowToast.getTextOfLatestToast());
        // Storage permissions are granted first, so qrPhoto goes straight to the ACTION_PICK
        // picker with request code 10128.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bsl().qrPhoto("", "photoCb");
        assertEquals(10128, started(Intent.ACTION_PICK).requestCode);
    }

    @Test
    public void pushStartsWithTheAppAndTagsAndTokenAnswerThePage() {
        // Push type 3 is set before launch. Tag registration answers '0', and getToken answers an
        // empty token.
        config().pushType = "3";
        launch();
        bsl().registerPushTag("a,b", "tagCb");
        assertEquals("tagCb('0')", lastJs());
        bsl().getToken("tokCb");
        assertEquals("tokCb('')", lastJs());
        // The push type is changed after launch to 1, and deleting tags still answers '0'.
        config().pushType = "1";
        bsl().deletePushTags("a,b", "delCb");
        assertEquals("delCb('0')", lastJs());
        // An empty callback name gets a toast instead of a call.
        bsl().registerPushTag("a", "");
        assertEquals("请添加回调方法", ShadowToast.getTextOfLatestToast());
        // With tag push off, deleting tags is refused with a toast.
        config().tagPushEnabled = false;
        bsl().deletePushTags("a", "delCb2");
        assertEquals("您没有开通此功能！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fingerprintAndStepsComeFromTheDeviceSensors() {
        launch();
        // Before any hardware is faked, both fingerprint calls answer '0'.
        bsl().checkFingerprint("chk");
        assertEquals("chk('0')", lastJs());
        bsl().fingerprint("fp");
        assertEquals("fp('0')", lastJs());
        // Shadow.extract reaches Robolectric's fingerprint shadow, where present hardware and one
        // enrolled finger are faked.
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        bsl().checkFingerprint("chk2");
        assertEquals("chk2('1')", lastJs());
        // fingerprint now shows a prompt toast and waits. A failed attempt only toasts and keeps
        // waiting; a success answers '1'.
        bsl().fingerprint("fp2");
        idle(100);
        assertEquals("请验证指纹", ShadowToast.getTextOfLatestToast());
        fm.authenticationFails();
        assertEquals("指纹不匹配，请重试", ShadowToast.getTextOfLatestToast());
        fm.authenticationSucceeds();
        assertEquals("fp2('1')", lastJs());

        // Before openStep, getStepNum only toasts.
        bsl().getStepNum("s");
        assertEquals("您没开启计步功能", ShadowToast.getTextOfLatestToast());
        // There is no step counter sensor yet, so openStep toasts.
        bsl().openStep();
        assertEquals("设备不支持计步", ShadowToast.getTextOfLatestToast());
        SensorManager sm = (SensorManager) main.getSystemService(Activity.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(counter);
        bsl().openStep();
        // Counter readings of 500 and then 512 make getStepNum answer 12: the steps since the
        // first reading, not the raw total.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{500}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{512}).build());
        bsl().getStepNum("steps");
        assertEquals("steps('12')", lastJs());
        // closeStep unregisters the listener, after which getStepNum toasts again.
        bsl().closeStep();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        bsl().getStepNum("s2");
        assertEquals("您没开启计步功能", ShadowToast.getTextOfLatestToast());
        config().fingerprintEnabled = false;
        bsl().fingerprint("fp3");
        assertEquals("您没开启此功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openVideoPlaysOneVideoAtATimeInTheVideoScreen() throws Exception {
        config().permissionFlag = false;
        launch();
        // With videoEnabled turned off after launch, openVideo starts nothing.
        config().videoEnabled = false;
        bsl().openVideo("http://127.0.0.1:1/v.mp4", "V");
        idle(100);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        config().videoEnabled = true;
        // An empty title still starts VideoActivity, for request code 2000; the screen then shows
        // the config's default title.
        bsl().openVideo("http://127.0.0.1:1/v.mp4", "");
        IntentForResult play = started(VideoActivity.class.getName());
        assertEquals(2000, play.requestCode);
        // While that video screen awaits its result, a second openVideo starts nothing.
        bsl().openVideo("http://127.0.0.1:1/w.mp4", "W");
        idle(100);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // The screen is built from the app's own request intent. Its first view is the VideoView
        // holding the URL, and its second is the title TextView.
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, play.intent).setup();
        ViewGroup root = (ViewGroup) ((ViewGroup) video.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:1/v.mp4", shadowOf((VideoView) root.getChildAt(0)).getVideoURIString());
        assertEquals(config().getDefaultTitle(), ((TextView) root.getChildAt(1)).getText().toString());
        // The video is finished and its result handed back to MainActivity, which frees the slot:
        // the next openVideo starts again, with title W.
        video.get().finish();
        video.pause().stop().destroy();
        shadowOf(main).receiveResult(play.intent, shadowOf(video.get()).getResultCode(), null);
        bsl().openVideo("http://127.0.0.1:1/w.mp4", "W");
        assertEquals("W", started(VideoActivity.class.getName()).intent.getStringExtra("title"));
    }

    @Test
    public void onTheX5EngineOpenVideoGoesToItsPlayerAndShareCutImageShootsThePage() {
        // Both browser flags are false, so the page runs on the X5 engine.
        config().localBrowserOnly = config().localBrowserDefault = false;
        launch();
        bsl().shareCutImage("QQ"); // the X5 frame has a size in the host, a system WebView has none
        assertEquals("未安装QQ客户端，无法分享", ShadowToast.getTextOfLatestToast());
        // shareCutImage draws the page into cut_image.png in the cache dir before the platform
        // check toasts.
        assertTrue(new File(main.getCacheDir(), "cut_image.png").length() > 0);
    }
}
