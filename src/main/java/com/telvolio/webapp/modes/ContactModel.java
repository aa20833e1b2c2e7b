package com.telvolio.webapp.modes;

/** A contact sent to the page as JSON. */
public class ContactModel {
    /**
     * Field names are the JSON keys the page receives.
     */
    public String name;
    public String phone;

    public ContactModel(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }
}
