package com.telvolio.webapp.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resolves picked file uris to a path that can be opened as a File.
 */
public class CacheDirUtils {
    /** A file path for uri: the file itself, the media store's _data path, or a copy in the cache dir; null if unreadable. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file uri already holds a path, so the resolver is not queried.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // The _data path is used only when it is non-empty and readable; otherwise the
                // content is copied instead.
                if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            // providers without a _data column fall through to a copy
            e.printStackTrace();
        }
        String name = uri.getLastPathSegment();
        // Only the base name of the last segment is kept, so the copy stays in the cache dir; a
        // later pick with the same name overwrites it.
        File copy = new File(context.getCacheDir(), "pick_" + (name == null ? "file" : new File(name).getName()));
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            DownloadUtils.copy(in, out);
            return copy.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /** The shared download folder, where downloaded apks are saved. */
    public static File getDownloadDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        // The result of mkdirs is ignored, since the folder may already exist.
        dir.mkdirs();
        return dir;
    }
}
