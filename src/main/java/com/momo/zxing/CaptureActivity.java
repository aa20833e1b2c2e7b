/*
 * Runs a one-shot QR scan. onCreate asks the camera app to write a photo into a cache file exposed
 * through a Uri, and onActivityResult reads that file back and decodes it with ZXing. It then
 * finishes through done, which deletes the file and sets the result. The static result, readAll
 * and decode helpers are also used by QRCodeComponent to decode images without the camera. The Uri
 * is kept in out and saved across recreation, so the pending camera result can still find the
 * photo.
 */
package com.momo.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.DownloadUtils;
import com.telvolio.webapp.utils.FileOpenUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/** QR scan screen: takes a picture with the camera app and answers the decoded text as extra "data". */
public class CaptureActivity extends Activity {
    /**
     * Content Uri of the cache file scan.jpg that the camera writes to; it is null until created
     * or restored.
     */
    private Uri out;

    @Override
    protected void onCreate(Bundle state) {
        setTheme(R.style.AppTheme);
        super.onCreate(state);
        // A saved state means the camera request is already pending, so only the Uri is restored
        // and no second capture is started.
        if (state != null) {
            out = state.getParcelable("out");
            return;
        }
        try {
            // The write-grant flag lets the camera app write through the Uri. Any failure building
            // the Uri or starting the camera ends the screen cancelled through done(null).
            out = AppUtils.getFileUri(this, new File(getCacheDir(), "scan.jpg").getPath(), true);
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, out)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 1);
        } catch (Exception e) {
            done(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelable("out", out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String text = null;
        // A cancelled capture skips decoding and just finishes cancelled. A capture that yields no
        // readable code shows a toast first, then finishes cancelled.
        if (resultCode == RESULT_OK && out != null) {
            try (InputStream in = getContentResolver().openInputStream(out)) {
                text = decode(readAll(in));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (text == null) {
                Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show();
            }
        }
        done(text);
    }

    private void done(String text) {
        if (out != null) {
            try {
                // The photo is removed whatever the outcome; a failed delete is only logged.
                getContentResolver().delete(out, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            // The caller's "callback" extra is echoed back beside the decoded text.
            setResult(RESULT_OK, result(text, getIntent().getStringExtra("callback")));
        }
        finish();
    }

    /** The result intent MainActivity reads for request 1000. */
    public static Intent result(String text, String callback) {
        // Puts the decoded text under the "data" extra and the callback, which may be null, under
        // "callback".
        return new Intent().putExtra("data", text).putExtra("callback", callback);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        // Reads the whole stream into memory through DownloadUtils.copy; both callers close the
        // stream with try-with-resources.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DownloadUtils.copy(in, bos);
        return bos.toByteArray();
    }

    /** Decodes a QR (or other barcode) in an encoded image; null when none is found. */
    public static String decode(byte[] image) {
        // Null bytes, or an image the bitmap decoder cannot read, give null without touching
        // ZXing.
        Bitmap bmp = image == null ? null : FileOpenUtils.decodeBitmap(null, image, 1600);
        if (bmp == null) {
            return null;
        }
        int w = bmp.getWidth(), h = bmp.getHeight();
        // Needs width times height ARGB ints; for example, a 1200x900 bitmap needs 1,080,000. The
        // bitmap is recycled as soon as its pixels are copied.
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        bmp.recycle();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER trades speed for a more thorough search of the image.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // ZXing turns the pixels into luminance, binarizes them and tries its supported
            // formats. A NotFoundException maps to null.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
