package com.telvolio.webapp.modes;

/** Answer to a map-app check, sent to the page as JSON. */
public class CheckMapResult {
    /**
     * No getters: the field names themselves are the JSON keys.
     */
    private final String result;
    private final String mapName;

    public CheckMapResult(String result, String mapName) {
        this.result = result;
        this.mapName = mapName;
    }
}
