/*
 * Gson target for the own-ad payload: the outer object holds only the nested datas record, whose
 * fields are filled from JSON keys with the same snake_case names and read through getters. Both
 * levels are Serializable, so the whole ad can travel in an Intent or Bundle.
 */
package com.telvolio.webapp.modes;

import java.io.Serializable;

/** Ad server answer: {"datas": {...}}. */
public class AdveMode implements Serializable {
    private Datas datas;

    public Datas getDatas() {
        return datas;
    }

    public static class Datas implements Serializable {
        private String old_name;
        private int is_video;
        private String ad_pic;
        private String ad_name;
        private long ad_delay_time;
        private String ad_url;

        public String getOld_name() {
            return old_name;
        }

        public int getIs_video() {
            return is_video;
        }

        public String getAd_pic() {
            return ad_pic;
        }

        public String getAd_name() {
            return ad_name;
        }

        public long getAd_delay_time() {
            return ad_delay_time;
        }

        public String getAd_url() {
            return ad_url;
        }
    }
}
