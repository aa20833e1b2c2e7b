package com.telvolio.webapp.modes;

/** Sign-in request from the page. */
public class LoginItem {
    /**
     * Public fields with no defaults. Each is null when the page omits it.
     */
    public String platform;
    public String forwardurl;
    public String callbackMethod;
}
