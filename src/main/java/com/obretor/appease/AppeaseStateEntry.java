/*
 * Holds one app's counted values for one key and code, and writes or reads them as JSON, with the
 * counts as a nested object mapping each value to its number.
 */
package com.obretor.appease;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The values one app sent under one key and code, with how often each was sent.
 */
public final class AppeaseStateEntry {
    public int appId;
    public String channel;
    public int code;
    public String key;
    public Map<String, Integer> counts;

    /**
     * The value this entry counts: an entry read from a state file holds just one.
     */
    public String getValueKey() {
        // Takes the first key of counts: with several values the HashMap order decides which one,
        // and empty counts throw NoSuchElementException.
        return counts.keySet().iterator().next();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("appId", appId).put("channel", channel).put("code", code)
                .put("key", key).put("counts", new JSONObject(counts));
    }

    void fromJson(JSONObject json) throws JSONException {
        // Absent fields read as 0 or null; counts is always replaced by a new map, which is empty
        // when counts is missing, and a count that is not a number throws.
        appId = json.optInt("appId");
        channel = json.optString("channel", null);
        code = json.optInt("code");
        key = json.optString("key", null);
        counts = new HashMap<String, Integer>();
        JSONObject countJson = json.optJSONObject("counts");
        if (countJson != null) {
            for (Iterator<String> values = countJson.keys(); values.hasNext(); ) {
                String value = values.next();
                counts.put(value, countJson.getInt(value));
            }
        }
    }
}
