/*
 * Builds WEIXIN requests for the page. Music and video shares go through one shared builder into
 * ShareHelper. A pay order is assembled, signed and handed to SocialPlatform.pay, with its result
 * reported through PlatformUtils.payResult. Mini program launches answer a page callback. Each
 * call uses the activity and app id given at construction.
 */
package com.telvolio.webapp.component.wx;

import android.app.Activity;
import android.text.TextUtils;

import com.telvolio.webapp.manager.ShareHelper;
import com.telvolio.webapp.stubs.SocialPlatform;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.PlatformUtils;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** WEIXIN platform requests: music / video share, merchant pay, mini program. */
public class WechatComponent {
    private final Activity activity;
    private final String appId;

    public WechatComponent(Activity activity, String appId, String appSecret) {
        this.activity = activity;
        this.appId = appId;
    }

    public void shareMusic(String from, String title, String description, String musicUrl, String targetUrl, String imageUrl) {
        shareMedia(from, "music", title, description, musicUrl, targetUrl, imageUrl);
    }

    public void shareVideo(String from, String title, String description, String videoUrl, String targetUrl) {
        shareMedia(from, "video", title, description, videoUrl, targetUrl, null);
    }

    private void shareMedia(String from, String type, String title, String description, String mediaUrl, String targetUrl, String imageUrl) {
        // An empty media URL sends nothing and answers the share callback with "0" right away.
        if (TextUtils.isEmpty(mediaUrl)) {
            AppUtils.showToast(activity, "分享地址不能为空！");
            PlatformUtils.callJs(activity, PlatformUtils.shareCallback, "0");
            return;
        }
        Map<String, String> req = new HashMap<>();
        req.put("appId", appId);
        req.put("type", type);
        // from is both the scene written into the request and the target passed to send.
        req.put("scene", from);
        req.put("title", title);
        req.put("description", description);
        req.put("mediaUrl", mediaUrl);
        req.put("targetUrl", targetUrl);
        req.put("imageUrl", imageUrl);
        ShareHelper.getInstance(activity).send(from, req, PlatformUtils.shareCallback);
    }

    /** Builds and signs the merchant pay request; the result goes to the page as a pay broadcast. */
    public void pay(String merchantId, String outTradeNo, String totalAmount, String tradeType, String notifyUrl, String key, String secret, String attach) {
        // TreeMap keeps keys in alphabetical order, which fixes the order of the signed string.
        Map<String, String> params = new TreeMap<>();
        params.put("appid", appId);
        params.put("mch_id", merchantId);
        // Random 32-character hex nonce: a UUID with its hyphens removed.
        params.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        params.put("out_trade_no", outTradeNo);
        params.put("total_fee", totalAmount);
        params.put("notify_url", notifyUrl);
        params.put("trade_type", TextUtils.isEmpty(tradeType) ? "APP" : tradeType);
        params.put("attach", attach);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null or empty values are left out of both the signature and the final string.
            if (!TextUtils.isEmpty(e.getValue())) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        // With only appid=wx1 and mch_id=9 set, the signed text is "appid=wx1&mch_id=9&key=K"; the
        // trailing '&' left by the loop joins the key.
        String sign = md5(sb + "key=" + key);
        sb.append("sign=").append(sign);
        PlatformUtils.payResult(activity, SocialPlatform.pay(activity, "WEIXIN", sb.toString()));
    }

    public void openXCX(String username, String path, int type, String callback) {
        boolean ok = SocialPlatform.openMiniProgram(activity, appId, username, path, type);
        if (!ok) {
            AppUtils.showToast(activity, "无法打开小程序，请确认已安装WEIXIN客户端");
        }
        // The page callback gets "1" or "0" in both outcomes; the toast is only added on failure.
        PlatformUtils.callJs(activity, callback, ok ? "1" : "0");
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                // %02X gives two uppercase hex digits per byte, negative bytes included, so the
                // digest is 32 characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Wraps the checked exceptions of the digest and encoding lookups.
            throw new IllegalStateException(e);
        }
    }
}
