/*
 * Holds one app id under appId; a missing or non-numeric value reads as 0.
 */
package com.obretor.push.packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app to add to the client's registration.
 */
public final class AddAppRequest extends JsonModel {
    public int appId;

    @Override
    protected JSONObject toJson() throws JSONException {
        return new JSONObject().put("appId", appId);
    }

    @Override
    protected void fromJson(JSONObject json) {
        appId = json.optInt("appId");
    }
}
