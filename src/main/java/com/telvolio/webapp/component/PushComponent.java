/*
 * Registers the configured push service and manages its tags and tokens, answering the page
 * through PlatformUtils.callJs. initPush holds its context only weakly. hwGetToken needs that
 * context, so it does nothing before initPush has run or after the context has been collected. The
 * string service codes passed to SocialPlatform follow the pushType values noted on the class.
 */
package com.telvolio.webapp.component;

import android.content.Context;
import android.util.Log;

import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.global.GlobalState;
import com.telvolio.webapp.stubs.SocialPlatform;
import com.telvolio.webapp.utils.PlatformUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;

/** Push set-up and tags; pushType "1".."4" picks the push service. */
public class PushComponent {
    private static final String TAG = "PushComponent";
    private static WeakReference<Context> host;

    public static void initPush(Context ctx) {
        // The context is remembered even when push is disabled.
        host = new WeakReference<>(ctx);
        AppConfig config = AppConfig.getInstance(ctx);
        if (!config.pushEnabled) {
            return;
        }
        // Registration uses the application context; a failure is only logged.
        if (!SocialPlatform.registerPush(ctx.getApplicationContext(), config.pushType)) {
            Log.w(TAG, "push service " + config.pushType + " not reachable");
        }
    }

    public static void deleteJpushTags(Context ctx, Set<String> tags, String callback) {
        boolean ok = SocialPlatform.setPushTags(ctx, "1", tags, false);
        // The page callback receives "1" on success and "0" on failure.
        PlatformUtils.callJs(ctx, callback, ok ? "1" : "0");
    }

    public static void miUnsubscribeTag(Context ctx, String tag) {
        if (!SocialPlatform.setPushTags(ctx, "2", Collections.singleton(tag), false)) {
            Log.w(TAG, "unsubscribe " + tag + " failed");
        }
    }

    /** Answers the token to GlobalState.callbackMethod ("" when there is none). */
    public static void hwGetToken() {
        // The weak reference lets a finished activity be collected; once it is, no token is sent.
        Context ctx = host == null ? null : host.get();
        if (ctx == null) {
            return;
        }
        String token = SocialPlatform.pushToken(ctx, "3");
        // A null token is sent to the page as an empty string.
        PlatformUtils.callJs(ctx, GlobalState.callbackMethod, token == null ? "" : token);
    }
}
