/*
 * A flat state value record that JsonModel turns to and from JSON text; fields come back as 0 or
 * null when absent.
 */
package com.obretor.appease;

import com.obretor.push.packet.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One state value as it is stored in a state file: timeStamp is the start of its five minutes, in
 * seconds.
 */
public final class AppeaseStateJson extends JsonModel {
    public long timeStamp;
    public int type;
    public int appId;
    public String channel;
    public int code;
    public String key;
    public int value;

    @Override
    protected JSONObject toJson() throws JSONException {
        return new JSONObject().put("timeStamp", timeStamp).put("type", type).put("appId", appId)
                .put("channel", channel).put("code", code).put("key", key).put("value", value);
    }

    @Override
    protected void fromJson(JSONObject json) {
        // optLong and optInt give 0 for a missing key, so a record without timeStamp reads as time
        // 0.
        timeStamp = json.optLong("timeStamp");
        type = json.optInt("type");
        appId = json.optInt("appId");
        channel = json.optString("channel", null);
        code = json.optInt("code");
        key = json.optString("key", null);
        value = json.optInt("value");
    }

    /**
     * Lets code outside JsonModel's subclasses fill this record from JSON text through the
     * inherited fromJson(String).
     */
    public void parseJson(String json) {
        fromJson(json);
    }
}
