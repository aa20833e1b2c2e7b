package com.telvolio.webapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils2 {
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
                refusedBefore |= ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (refusedBefore) {
            PermissionUtils.showDeniedTip(activity, "相机或存储", settingsCode);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
        return false;
    }
}
