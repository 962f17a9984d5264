/*
 * Writes the app id list as a JSON array under appIds and reads it back as Integers.
 */
package com.obretor.push.packet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a delete-app packet: the ids of the apps it removes.
 */
public final class DeleteAppRequest extends JsonModel {
    public List<Integer> appIds = new ArrayList<Integer>();

    @Override
    protected JSONObject toJson() throws JSONException {
        return new JSONObject().put("appIds", new JSONArray(appIds));
    }

    @Override
    protected void fromJson(JSONObject json) throws JSONException {
        // Each read builds a new list, and a missing array leaves it empty. An element that is not
        // a number makes getInt throw, and the ids read before it are kept.
        appIds = new ArrayList<Integer>();
        JSONArray array = json.optJSONArray("appIds");
        for (int i = 0; array != null && i < array.length(); i++)
            appIds.add(array.getInt(i));
    }
}
