// Stand-in for the X5 SDK video player, not served: plays through the app's own video screen.
package com.tencent.smtt.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TbsVideo {
    /**
     * Always true in this stub; the X5 SDK reports whether its player is usable.
     */
    public static boolean canUseTbsPlayer(Context context) {
        return true;
    }

    public static void openVideo(Context context, String url, Bundle bundle) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, "com.jsyh.video.VideoActivity"));
        intent.putExtra("url", url);
        intent.putExtra("title", bundle == null ? null : bundle.getString("title"));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
