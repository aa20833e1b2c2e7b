package com.telvolio.webapp.modes;

/** Device facts sent to the page as JSON. */
public class PhoneInfoModel {
    public String brand;
    public String model;
    public String manufacturer;
    public String release;
    /**
     * sdk is the numeric API level. release is the user-visible version string.
     */
    public int sdk;
    public String deviceId;
}
