package com.telvolio.webapp.modes;

/** Share and sign-in platforms, named as pages pass them. */
public enum SHARE_MEDIA {
    /**
     * ShareHelper passes toString(), the constant name, so a rename changes what is sent.
     */
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA
}
