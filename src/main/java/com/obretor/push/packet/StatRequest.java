/*
 * Holds a single long under id, which reads as 0 when it is absent or not a number.
 */
package com.obretor.push.packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a log-statistics packet.
 */
public final class StatRequest extends JsonModel {
    public long id;

    @Override
    protected JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id);
    }

    @Override
    protected void fromJson(JSONObject json) {
        id = json.optLong("id");
    }
}
