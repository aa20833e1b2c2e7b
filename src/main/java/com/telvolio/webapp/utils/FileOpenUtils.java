package com.telvolio.webapp.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileOpenUtils {
    /**
     * Longest side in px that decoded images are scaled down toward.
     */
    private static final int MAX_SIDE = 1280;

    /** A JPEG copy of the image with text drawn at its bottom right; the original file if it cannot be read. */
    public static File addWatermark(Context context, String text, String path) {
        Bitmap src = decodeBitmap(path);
        if (src == null) {
            return new File(path);
        }
        // A mutable ARGB_8888 copy is needed because Canvas cannot draw on an immutable bitmap.
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        if (!TextUtils.isEmpty(text)) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // Text height is a twentieth of the width, at least 12 px: a 1280 px wide image gets
            // 64 px text set 32 px in from the right and bottom edges.
            paint.setTextSize(Math.max(12, bitmap.getWidth() / 20f));
            paint.setShadowLayer(2, 1, 1, Color.BLACK);
            // Right alignment makes the x coordinate the end of the text.
            paint.setTextAlign(Paint.Align.RIGHT);
            float margin = paint.getTextSize() / 2;
            new Canvas(bitmap).drawText(text, bitmap.getWidth() - margin, bitmap.getHeight() - margin, paint);
        }
        File out = writeJpeg(context, bitmap, 90, "wm_");
        return out == null ? new File(path) : out;
    }

    /** Decodes the image, scaled down by a power of two so its longer side is at most MAX_SIDE. */
    public static Bitmap decodeBitmap(String path) {
        return decodeBitmap(path, null, MAX_SIDE);
    }

    /** Decodes the image bytes (without them, the file at path), scaled down by a power of two to at most maxSide. */
    public static Bitmap decodeBitmap(String path, byte[] data, int maxSide) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the size; no pixels are allocated.
        opts.inJustDecodeBounds = true;
        decode(path, data, opts);
        int sample = 1;
        // Example: 4000x3000 with maxSide 1280 checks 4000, then 2000, then 1000, so sample is 4
        // and the result is about 1000x750. maxSide must be above 0.
        while (Math.max(opts.outWidth, opts.outHeight) / sample > maxSide) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return decode(path, data, opts);
    }

    private static Bitmap decode(String path, byte[] data, BitmapFactory.Options opts) {
        // data takes priority; path is read only when data is null.
        return data == null ? BitmapFactory.decodeFile(path, opts) : BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    /** A JPEG copy at the given quality in the cache dir; the original file if it cannot be read. */
    public static File compressImageFile(Context context, int quality, String path) {
        Bitmap bitmap = decodeBitmap(path);
        File out = bitmap == null ? null : writeJpeg(context, bitmap, quality, "cmp_");
        return out == null ? new File(path) : out;
    }

    /** Opens the file (or URL) with the app for its type; APKs go to the package installer. */
    public static void openFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String mime = "apk".equals(ext) ? "application/vnd.android.package-archive"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // The read grant lets the opening app access the local file's uri.
        Uri uri = path.startsWith("http") ? Uri.parse(path) : AppUtils.getFileUri(context, path, true);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime == null ? "*/*" : mime);
        // NEW_TASK allows starting from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(context, "没有可以打开此文件的应用");
        }
    }

    private static File writeJpeg(Context context, Bitmap bitmap, int quality, String prefix) {
        // The millisecond timestamp keeps successive files apart; the files are not deleted here.
        File file = new File(context.getCacheDir(), prefix + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            return file;
        } catch (IOException e) {
            LogUtils.error("image write failed: " + e);
            return null;
        }
    }
}
