/*
 * Holds the token and user id from the register answer as longs. Either reads as 0 when missing,
 * the same value PushPreferences gives an unsaved token.
 */
package com.obretor.push.packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the register answer.
 */
public final class RegisterResult extends JsonModel {
    public long token;
    public long userId;

    @Override
    protected JSONObject toJson() throws JSONException {
        return new JSONObject().put("token", token).put("userId", userId);
    }

    @Override
    protected void fromJson(JSONObject json) {
        token = json.optLong("token");
        userId = json.optLong("userId");
    }
}
