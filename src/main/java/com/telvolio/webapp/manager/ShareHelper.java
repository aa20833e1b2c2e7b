/*
 * Forwards share requests from the page to a social platform and reports the outcome to a
 * JavaScript callback as "1" or "0". share builds a request map and hands it to send, which checks
 * that the platform app is installed, records the platform and callback as the single pending
 * share, and starts it; answer resolves that pending share once. Multi-image shares take the
 * system chooser instead: shareImages copies the images into the media store and keeps their Uris,
 * and finish deletes those copies, so finish relies on an earlier successful shareImages.
 */
package com.telvolio.webapp.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.telvolio.webapp.modes.SHARE_MEDIA;
import com.telvolio.webapp.stubs.SocialPlatform;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.PlatformUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Sends shares to a platform and answers the page callback with "1" (shared) or "0" (not shared). */
public class ShareHelper {
    private static ShareHelper instance;
    /**
     * Only one share can be pending, so a second send overwrites both values and the earlier
     * callback is lost.
     */
    private static String pendingPlatform, pendingCallback;
    private static final List<Uri> tempImages = new ArrayList<>();
    private static Context appContext;
    private Activity activity;

    /**
     * The single instance is rebound to the latest activity on every call, so toasts and callbacks
     * go to whichever activity asked last.
     */
    public static ShareHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new ShareHelper();
        }
        instance.activity = activity;
        return instance;
    }

    /** type 0: text / web page, 1: local image file in imageUrl. */
    public void share(SHARE_MEDIA platform, String title, String content, String targetUrl, String imageUrl, int type, String callback) {
        if (type == 1 && TextUtils.isEmpty(imageUrl)) {
            AppUtils.showToast(activity, "分享图片不能为空！");
            PlatformUtils.callJs(activity, callback, "0");
            return;
        }
        Map<String, String> req = new HashMap<>();
        // Type 1 gives "image"; otherwise an empty targetUrl gives "text" and a non-empty one
        // gives "web", e.g. type 0 with targetUrl "" sends "text".
        req.put("type", type == 1 ? "image" : TextUtils.isEmpty(targetUrl) ? "text" : "web");
        req.put("title", title);
        req.put("content", content);
        req.put("targetUrl", targetUrl);
        req.put("imageUrl", imageUrl);
        send(platform.toString(), req, callback);
    }

    public void send(String platform, Map<String, String> req, String callback) {
        if (!SocialPlatform.isInstalled(activity, platform)) {
            AppUtils.showToast(activity, "未安装" + platform + "客户端，无法分享");
            PlatformUtils.callJs(activity, callback, "0");
            return;
        }
        pendingPlatform = platform;
        pendingCallback = callback;
        // A false return means the platform did not start the share, so the pending callback is
        // answered "0" at once.
        if (!SocialPlatform.share(activity, platform, req)) {
            answer(activity, platform, false);
        }
    }

    /** The platform's answer to the pending share. */
    public static void answer(Activity activity, String platform, boolean ok) {
        // Answers for another platform, or when nothing is pending, are ignored; clearing both
        // fields before calling back makes a repeated answer do nothing.
        if (pendingCallback == null || !platform.equals(pendingPlatform)) {
            return;
        }
        String callback = pendingCallback;
        pendingCallback = pendingPlatform = null;
        PlatformUtils.callJs(activity, callback, ok ? "1" : "0");
    }

    /** Several images with a text, through the system share sheet (result 10130). */
    public static void shareImages(Activity activity, String description, List<String> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String f : files) {
            try {
                // Each file is copied into the shared image store so the receiving app can read
                // it; a file that fails is logged and skipped.
                String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), f, new File(f).getName(), description);
                if (uri != null) {
                    uris.add(Uri.parse(uri));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When no image could be inserted, no chooser opens and nothing is added for finish to
        // delete.
        if (uris.isEmpty()) {
            AppUtils.showToast(activity, "图片分享失败");
            return;
        }
        // finish takes no context, so it deletes the copies through this stored application
        // context.
        appContext = activity.getApplicationContext();
        tempImages.addAll(uris);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if (!TextUtils.isEmpty(description)) {
            intent.putExtra(Intent.EXTRA_TEXT, description);
        }
        activity.startActivityForResult(Intent.createChooser(intent, "分享到"), 10130);
    }

    /** The share sheet came back: drop the image copies made for it. */
    public static void finish() {
        // Deletes every copy recorded by all earlier shareImages calls, not only the last one; a
        // failed delete is logged and the remaining ones still run.
        for (Uri uri : tempImages) {
            try {
                appContext.getContentResolver().delete(uri, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        tempImages.clear();
    }
}
