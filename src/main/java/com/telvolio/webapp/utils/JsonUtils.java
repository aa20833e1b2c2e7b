/*
 * Turns the stored ad JSON back into an AdveMode, wrapping Gson parse errors and an empty result
 * as IOException so callers handle a single exception type.
 */
package com.telvolio.webapp.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.telvolio.webapp.modes.AdveMode;

import java.io.IOException;

public class JsonUtils {
    /** Parses the stored ad (written as Gson JSON of an AdveMode). */
    public static Object fromJson(String json) throws IOException {
        AdveMode mode;
        try {
            mode = new Gson().fromJson(json, AdveMode.class);
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
        // Gson returns null for null or empty input, so that case gets its own error.
        if (mode == null) {
            throw new IOException("no ad stored");
        }
        return mode;
    }
}
