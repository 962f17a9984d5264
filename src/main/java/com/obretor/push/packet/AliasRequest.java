/*
 * Holds alias and token as strings. A null field is left out when written, so it reads back as an
 * empty string.
 */
package com.obretor.push.packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a bind-alias or unbind-alias packet.
 */
public final class AliasRequest extends JsonModel {
    public String alias;
    public String token;

    @Override
    protected JSONObject toJson() throws JSONException {
        return new JSONObject().put("alias", alias).put("token", token);
    }

    @Override
    protected void fromJson(JSONObject json) {
        alias = json.optString("alias");
        token = json.optString("token");
    }
}
