package com.telvolio.webapp.modes;

import java.util.ArrayList;
import java.util.List;

/** Push tags to add or remove, and the JS callback. */
public class TagPushModel {
    private final List<String> tag;
    private final String callbackMethod;

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show through getTag.
     */
    public TagPushModel(ArrayList<String> tags, String callback) {
        this.tag = tags;
        this.callbackMethod = callback;
    }

    public List<String> getTag() {
        return tag;
    }

    public String getCallbackMethod() {
        return callbackMethod;
    }
}
