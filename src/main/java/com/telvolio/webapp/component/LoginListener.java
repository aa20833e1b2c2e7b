/*
 * Result of a login. Success carries the type, forward URL, callback, platform, open ID and data;
 * failure carries only the callback name.
 */
package com.telvolio.webapp.component;

import com.telvolio.webapp.modes.SHARE_MEDIA;

import java.util.Map;

public interface LoginListener {
    void loginSuccess(int type, String forwardUrl, String callbackMethod, SHARE_MEDIA platform, String openId, Map<String, Object> data);

    void loginError(String callbackMethod);
}
