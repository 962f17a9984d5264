/*
 * Holds two longs under messageId and id. Either one reads as 0 when it is absent or not a number,
 * so a stored click that lacks a field comes back with 0 in its place.
 */
package com.obretor.push.packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A click on a pushed message: stored by RequestStore and sent as the click packet's body.
 */
public final class ClickMessage extends JsonModel {
    public long messageId;
    public long id;

    @Override
    protected JSONObject toJson() throws JSONException {
        return new JSONObject().put("messageId", messageId).put("id", id);
    }

    @Override
    protected void fromJson(JSONObject json) {
        messageId = json.optLong("messageId");
        id = json.optLong("id");
    }
}
