/*
 * Decodes QR codes from images that the scan screen did not take, reusing CaptureActivity's
 * readAll and decode, and delivers the text the way a camera scan does. The Uri form reads and
 * decodes on the caller's thread. The URL form downloads and decodes on a new thread, then posts
 * delivery to the main thread. deliver feeds MainActivity.onActivityResult with request 1000 and
 * the configured QR callback.
 */
package com.telvolio.webapp.component;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.momo.zxing.CaptureActivity;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.global.GlobalState;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.DownloadUtils;
import com.telvolio.webapp.utils.MainThreadHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;

/** Decodes a QR code in a picked image or an image at a URL and answers it like a scan (result 1000). */
public class QRCodeComponent {

    public static void image(Context ctx, Uri uri) {
        String text = null;
        // Any read or decode failure leaves text null, which deliver turns into a toast.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            text = CaptureActivity.decode(CaptureActivity.readAll(in));
        } catch (Exception e) {
            e.printStackTrace();
        }
        deliver(ctx, text);
    }

    public static void image(final Context ctx, final String url) {
        // An empty URL shows a toast and starts no thread.
        if (TextUtils.isEmpty(url)) {
            AppUtils.showToast(ctx, "图片地址不能为空");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    HttpURLConnection conn = DownloadUtils.open(url);
                    try (InputStream in = conn.getInputStream()) {
                        text = CaptureActivity.decode(CaptureActivity.readAll(in));
                    } finally {
                        // The connection is closed after the stream, even when reading or decoding
                        // fails.
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String result = text;
                // Delivery shows toasts and calls into the activity, so it is posted back to the
                // main thread.
                MainThreadHandler.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(ctx, result);
                    }
                });
            }
        }).start();
    }

    private static void deliver(Context ctx, String text) {
        if (text == null) {
            AppUtils.showToast(ctx, "未识别到二维码");
            return;
        }
        String callback = AppConfig.getInstance(ctx).qrCallback;
        GlobalState.scanMode = TextUtils.isEmpty(callback) ? 1 : 0;
        // Only a MainActivity context receives the result; any other context gets neither a result
        // nor a message.
        if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).onActivityResult(1000, Activity.RESULT_OK, CaptureActivity.result(text, callback));
        }
    }
}
