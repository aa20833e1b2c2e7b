/*
 * Carries one event: event names what happened, arg holds an int, and the three optional payloads
 * (object, map, string list) stay null unless set. Factory builds a message with only event, or
 * with event plus arg, and callers add payloads afterwards through the setters.
 */
package com.telvolio.webapp.modes;

import java.util.List;
import java.util.Map;

/** EventBus payload: event names the event, arg an int argument. */
public class EventBusMessage {
    public String event;
    public int arg;
    /**
     * Untyped payload that receivers cast to the sender's type, e.g. AdveMode for "bslAd" or
     * Threeparty for "threeAd".
     */
    private Object object;
    private Map<String, ?> mapData;
    private List<String> args;

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Map<String, ?> getMapData() {
        return mapData;
    }

    public void setMapData(Map<String, ?> mapData) {
        this.mapData = mapData;
    }

    public List<String> getArgs() {
        return args;
    }

    public void setArgs(List<String> args) {
        this.args = args;
    }

    public static class Factory {
        public static EventBusMessage factory(String event) {
            EventBusMessage message = new EventBusMessage();
            message.event = event;
            return message;
        }

        public static EventBusMessage factory(String event, int arg) {
            EventBusMessage message = factory(event);
            message.arg = arg;
            return message;
        }
    }
}
