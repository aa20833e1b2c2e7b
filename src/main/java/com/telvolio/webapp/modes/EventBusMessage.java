package com.telvolio.webapp.modes;

import java.util.List;
import java.util.Map;

/** EventBus payload: flag1 names the event, flage2 an int argument. */
public class EventBusMessage {
    public String flag1;
    public int flage2;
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
        public static EventBusMessage factory(String flag1) {
            EventBusMessage message = new EventBusMessage();
            message.flag1 = flag1;
            return message;
        }

        public static EventBusMessage factory(String flag1, int flage2) {
            EventBusMessage message = factory(flag1);
            message.flage2 = flage2;
            return message;
        }
    }
}
