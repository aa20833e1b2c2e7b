package com.telvolio.webapp.modes;

/** Share request from the page. */
public class ShareItem {
    public String content;
    public String title;
    public String platform;
    public String targetUrl;
    /**
     * imageurl is all lower-case, unlike ShareHelper's imageUrl parameter.
     */
    public String imageurl;
    public String callbackMethod;
}
