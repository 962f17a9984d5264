/*
 * Holds four fields under id, packageName, type and content, with content kept as raw text and not
 * parsed. Missing strings read back as empty and a missing id as 0, and null strings are left out
 * when written.
 */
package com.obretor.push.packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message the server pushes to one app, and the ack that answers it.
 */
public final class PushMessageBody extends JsonModel {
    public long id;
    public String packageName;
    public String type;
    public String content;

    @Override
    protected JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("packageName", packageName).put("type", type)
                .put("content", content);
    }

    @Override
    protected void fromJson(JSONObject json) {
        id = json.optLong("id");
        packageName = json.optString("packageName");
        type = json.optString("type");
        content = json.optString("content");
    }
}
