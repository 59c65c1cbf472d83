/*
 * Collects one checkin event's attributes and, on publish, writes them as a single indented JSON
 * text entry to DropBox under the event's tag. The entry holds the event name, version, time and
 * an "eventAttributes" object built from the values map.
 */
package com.motorola.modservice;

import android.app.ActivityThread;
import android.content.ContentResolver;
import android.os.DropBoxManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One checkin record: an event of a tag with its version, time and key/value attributes. It is
 * published as a DropBox entry under the tag.
 */
public class CheckinEvent {
    private final String tag;
    private final String event;
    private final String version;
    private final long time;
    /**
     * Keeps insertion order; setting an existing key replaces its value but keeps its original
     * position.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public CheckinEvent(String tag, String event, String version, long time) {
        this.tag = tag;
        this.event = event;
        this.version = version;
        this.time = time;
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Does nothing when the dropbox service is unavailable.
     */
    public void publish(ContentResolver resolver) throws JSONException {
        DropBoxManager db =
                ActivityThread.currentApplication().getSystemService(DropBoxManager.class);
        if (db != null) {
            JSONObject json = new JSONObject();
            json.put("event", event);
            json.put("ver", version);
            json.put("time", time);
            json.put("eventAttributes", new JSONObject(values));
            // toString(6) indents by six spaces; each call to publish adds a new entry, so
            // publishing twice records the event twice.
            db.addText(tag, json.toString(6));
        }
    }
}
