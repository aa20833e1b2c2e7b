package com.telvolio.webapp.modes;

/** Contact the page asks to add: {"name": ..., "phone": ...}. */
public class AddContact {
    /**
     * Public fields with no defaults: a missing key leaves null.
     */
    public String name;
    public String phone;
}
