/*
 * Keeps process-wide values as public static fields that any class can read and overwrite, so a
 * value set by one caller is what every later reader sees until it is replaced. Most strings start
 * empty rather than null; imageCacheDir and weiboCallback start as null, so readers of those two
 * must allow for null.
 */
package com.telvolio.webapp.global;

import java.util.HashMap;
import java.util.Map;

/** Process-wide state shared between the bridge, activities and fragments. */
public class GlobalState {
    public static Map<String, String> assetMap = new HashMap<>();
    public static String addContactCallback = "";
    public static String addContactJson = "";
    public static String contactListCallback = "";
    public static String contactPickCallback = "";
    public static String callbackMethod = "";
    public static String copyrightText = "";
    public static String copyrightUrl = "";
    public static String imageCacheDir;
    public static String netChangeCallback = "";
    public static String playingVideoUrl = "";
    public static String qrSource = "";
    public static int qrType = 0;
    public static int scanMode = 1;
    public static String scanCallbackMode = "0";
    public static String stateBarMode = "";
    public static String weiboCallback;
    public static boolean pageLoaded = false;
    public static boolean splashFinished = false;
}
