/*
 * Turns a tag and its id set into JSON and back, with the ids held as comma-separated text.
 */
package com.obretor.push.packet;

import com.obretor.util.SdkUtils;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of an add-tag or delete-tag packet: the tag and the ids it is set for.
 */
public final class TagRequest extends JsonModel {
    public String tag;
    public Set<Short> ids;

    @Override
    protected JSONObject toJson() throws JSONException {
        return new JSONObject().put("tag", tag).put("ids", SdkUtils.formatShortSet(ids));
    }

    @Override
    protected void fromJson(JSONObject json) {
        tag = json.optString("tag");
        // A missing ids key reads as empty text, which gives an empty set rather than null.
        ids = SdkUtils.parseShortSet(json.optString("ids"));
    }
}
