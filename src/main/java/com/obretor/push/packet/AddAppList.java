/*
 * Wraps a list of AddAppRequest entries under the key apps, and each entry is written and read
 * through its own JSON methods.
 */
package com.obretor.push.packet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of an add-app packet: the apps it adds.
 */
public final class AddAppList extends JsonModel {
    public List<AddAppRequest> apps = new ArrayList<AddAppRequest>();

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AddAppRequest app : apps)
            array.put(app.toJson());
        return new JSONObject().put("apps", array);
    }

    @Override
    protected void fromJson(JSONObject json) throws JSONException {
        // Each read builds a fresh list, so reading into a reused object does not append to its
        // earlier entries.
        apps = new ArrayList<AddAppRequest>();
        JSONArray array = json.optJSONArray("apps");
        // A missing apps key leaves the list empty. An element that is not an object makes
        // getJSONObject throw; the string fromJson logs that, and the entries read before it are
        // kept.
        for (int i = 0; array != null && i < array.length(); i++) {
            AddAppRequest app = new AddAppRequest();
            app.fromJson(array.getJSONObject(i));
            apps.add(app);
        }
    }
}
