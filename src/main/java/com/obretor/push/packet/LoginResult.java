/*
 * Holds two longs under sessionId and timestamp. A missing or unparsable value reads as 0, which
 * is also what PushPreferences reports when nothing is saved.
 */
package com.obretor.push.packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the login answer: the session id and the server's time, which the next login sends
 * back as its saved timestamp.
 */
public final class LoginResult extends JsonModel {
    public long sessionId;
    public long timestamp;

    @Override
    protected JSONObject toJson() throws JSONException {
        return new JSONObject().put("sessionId", sessionId).put("timestamp", timestamp);
    }

    @Override
    protected void fromJson(JSONObject json) {
        sessionId = json.optLong("sessionId");
        timestamp = json.optLong("timestamp");
    }
}
