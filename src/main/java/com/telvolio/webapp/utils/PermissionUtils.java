/*
 * Checks and requests runtime permissions for an Activity. The static pair handles the fixed
 * camera-and-storage set: checkPermissions finds both granted, asks the system, or sends the user
 * to the app's settings page through showDeniedTip. The instance pair serves any permission list:
 * requestPermissions asks only for what is missing. onResult, given the system's answer for the
 * same request code, tells a PermissionListener whether every permission was granted.
 */
package com.telvolio.webapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.telvolio.webapp.browser.listeners.PermissionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtils {
    private static final String[] NEEDED = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * True when camera and storage are granted. Otherwise asks for them with requestCode, or, after
     * an earlier refusal, opens the settings screen with settingsCode; returns false.
     */
    public static boolean checkPermissions(Activity activity, int settingsCode, int requestCode) {
        List<String> missing = new ArrayList<>();
        boolean refusedBefore = false;
        for (String p : NEEDED) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
                // The rationale flag is true for a permission the user has refused once before. If
                // any missing permission has it, the settings route replaces a new request.
                // Example: camera granted and storage refused earlier give missing = [storage] and
                // a settings redirect.
                refusedBefore |= ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (refusedBefore) {
            showDeniedTip(activity, "相机或存储", settingsCode);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
        // False means the outcome comes later, through the activity's permission result for
        // requestCode or its activity result for settingsCode.
        return false;
    }

    /** Tells the user that permission `what` is denied; a settingsCode >= 0 also opens the app's settings screen for that result code. */
    public static void showDeniedTip(Context context, String what, int settingsCode) {
        Toast.makeText(context, "没有" + what + "权限，请在设置中开启", Toast.LENGTH_LONG).show();
        // A non-Activity context or a negative code gets only the toast.
        if (settingsCode >= 0 && context instanceof Activity) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            ((Activity) context).startActivityForResult(intent, settingsCode);
        }
    }

    public void requestPermissions(Activity activity, String[] permissions, PermissionListener listener, int requestCode) {
        List<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                denied.add(p);
            }
        }
        if (denied.isEmpty()) {
            listener.onGranted(requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
        }
    }

    public void onResult(int requestCode, String[] permissions, int[] grantResults, PermissionListener listener) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A grant result missing for a permission counts as a denial.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (permissions.length > 0 && denied.isEmpty()) {
            listener.onGranted(requestCode);
        } else {
            // With empty arrays nothing is in denied, yet the request is still reported as denied,
            // with an empty list.
            listener.onDenied(denied.isEmpty() ? Arrays.asList(permissions) : denied, requestCode);
        }
    }
}
