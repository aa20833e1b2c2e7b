/*
 * Read-only Gson target for a third-party ad; unlike AdveMode, its delay time is kept as a string,
 * and cli_call is a list of strings.
 */
package com.telvolio.webapp.modes;

import java.util.List;

/** Third-party ad: {"cli_call": [...], "ad_delay_time", "ad_pic", "ad_url"}. */
public class Threeparty {
    private List<String> cli_call;
    private String ad_delay_time;
    private String ad_pic;
    private String ad_url;

    public List<String> getCli_call() {
        return cli_call;
    }

    public String getAd_delay_time() {
        return ad_delay_time;
    }

    public String getAd_pic() {
        return ad_pic;
    }

    public String getAd_url() {
        return ad_url;
    }
}
