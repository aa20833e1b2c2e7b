/*
 * Helpers behind the browser views. They build intents for file inputs: camera capture into a
 * fresh picture file, camcorder, sound recorder, an openable picker and a video album. They also
 * close windows stacked on MainActivity's current tab, and route non-web links to other apps. As a
 * side effect of building the intent, the camera helpers record the photo path and Uri on the
 * given browser's chrome client.
 */
package com.telvolio.webapp.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.local.LocalBrowser;
import com.telvolio.webapp.browser.local.LocalBrowserChromeClient;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.browser.x5.X5BrowserChromeClient;
import com.telvolio.webapp.utils.AppUtils;

import java.io.File;

public class WebViewUtils {
    /** Why the last window was popped. */
    public static FragmentPopEvent lastPopEvent;

    public enum FragmentPopEvent { BACK_GESTURE }

    /** Camera capture into a new picture file; its path and Uri go to the browser's chrome client. */
    public static Intent createCameraIntent(Context context, X5Browser browser) {
        // Each call makes a new timestamped file and replaces any path and Uri the chrome client
        // held from an earlier call.
        File f = pictureFile();
        X5BrowserChromeClient c = browser.getX5BrowserChromeClient();
        c.mCameraFilePath = f.getAbsolutePath();
        c.cameraUri = AppUtils.getFileUri(context, f.getAbsolutePath(), true);
        return cameraIntent(c.cameraUri);
    }

    /**
     * Same as the X5 variant, for the system WebView's chrome client.
     */
    public static Intent createCameraIntent(Context context, LocalBrowser browser) {
        File f = pictureFile();
        LocalBrowserChromeClient c = browser.getLocalBrowserChromeClient();
        c.mCameraFilePath = f.getAbsolutePath();
        c.cameraUri = AppUtils.getFileUri(context, f.getAbsolutePath(), true);
        return cameraIntent(c.cameraUri);
    }

    private static File pictureFile() {
        // Only the folder is made here; the photo file itself is left for the camera app to write.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "browser-photos");
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + ".jpg");
    }

    private static Intent cameraIntent(Uri out) {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, out);
        // Lets the camera app write to the Uri it is given.
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return i;
    }

    public static Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        // The given intents appear as extra choices beside the chooser's main intent.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        return chooser;
    }

    public static Intent createOpenableIntent(String type) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(type);
        return i;
    }

    public static Intent createCamcorderIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    public static Intent createSoundRecorderIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

    public static Intent createAlbumIntent() {
        Intent i = new Intent(Intent.ACTION_PICK);
        // Picks from the external video collection.
        i.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        return i;
    }

    /** Any file, with camera, camcorder and recorder offered beside the picker. */
    public static Intent createDefaultOpenableIntent(Context context, X5Browser browser) {
        return defaultChooser(createCameraIntent(context, browser));
    }

    public static Intent createDefaultOpenableIntent(Context context, LocalBrowser browser) {
        return defaultChooser(createCameraIntent(context, browser));
    }

    private static Intent defaultChooser(Intent camera) {
        // Camera, camcorder and recorder are the extra choices. The main intent, a picker for any
        // MIME type, is set through EXTRA_INTENT.
        Intent chooser = createChooserIntent(camera, createCamcorderIntent(), createSoundRecorderIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("*/*"));
        return chooser;
    }

    /** Closes the window (new_fragment) on top of the current tab. */
    public static void closeTopWindow(MainActivity activity) {
        // The result of the pop is ignored, so nothing happens when there is no window to close.
        pop(activity);
    }

    /** Closes the top window and reloads the page below it. */
    public static void closeTopWindowRefresh(MainActivity activity) {
        // Reloads only after a window was actually popped, so an empty stack leaves the page
        // untouched.
        if (!pop(activity)) {
            return;
        }
        // The web fragment's browser is reloaded, whichever of the two view types it is; other
        // view types are left alone.
        ViewGroup browser = activity.getWebFragment().getBrowser();
        if (browser instanceof LocalBrowser) {
            ((LocalBrowser) browser).reload();
        } else if (browser instanceof X5Browser) {
            ((X5Browser) browser).reload();
        }
    }

    private static boolean pop(MainActivity activity) {
        // Windows live on the current fragment's child back stack. The method returns false when
        // there is no current fragment, when the stack is empty, or when the pop does not happen.
        if (activity.getCurrentFragment() == null) {
            return false;
        }
        FragmentManager fm = activity.getCurrentFragment().getChildFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return false;
        }
        // popBackStackImmediate pops synchronously, so a caller can reload right after it returns.
        return fm.popBackStackImmediate();
    }

    /** Links of other schemes (tel:, mailto:, app links) go to the app that handles them. */
    public static boolean openOutside(Context context, String url) {
        if (url == null || url.startsWith("http") || url.startsWith("file:") || url.startsWith("about:")
                || url.startsWith("javascript:") || url.startsWith("data:")) {
            return false;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                // Starting an activity from a non-activity context needs a new task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(i);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // A non-web URL is reported as handled even when no app took it, so the WebView never
        // tries to load it.
        return true;
    }
}
