/*
 * Builds the register request from the device fields and the served apps, with each app flattened
 * to appId, appKey, channel and packageName inside the appList array. fromJson creates new AppInfo
 * objects from that array, so reading stored text returns the app list captured when it was
 * written, not PushHelper's current list.
 */
package com.obretor.push.packet;

import com.obretor.push.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The register request: the device and every app the client serves.
 */
public final class RegisterBody extends JsonModel {
    public String clientId;
    public List<AppInfo> appList;
    public String imsi;
    public String osVersion;
    public String brand;
    public String model;
    public String sdkVersion;
    public String resolution;
    public long billingId;

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONArray apps = new JSONArray();
        // A null list is written as an empty array, so the appList key is always present.
        if (appList != null) {
            for (AppInfo app : appList) {
                // A null appKey, channel or packageName is dropped from that app's object by put.
                apps.put(new JSONObject().put("appId", app.appId).put("appKey", app.appKey)
                        .put("channel", app.channel).put("packageName", app.packageName));
            }
        }
        return new JSONObject().put("clientId", clientId).put("appList", apps).put("imsi", imsi)
                .put("osVersion", osVersion).put("brand", brand).put("model", model)
                .put("sdkVersion", sdkVersion).put("resolution", resolution)
                .put("billingId", billingId);
    }

    @Override
    protected void fromJson(JSONObject json) throws JSONException {
        clientId = json.optString("clientId");
        // Each read builds a new list, so reading into a reused body does not append to it.
        appList = new ArrayList<AppInfo>();
        JSONArray apps = json.optJSONArray("appList");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            // An element that is not an object throws a JSONException; the string fromJson logs it
            // and keeps the apps read so far.
            JSONObject item = apps.getJSONObject(i);
            AppInfo app = new AppInfo();
            app.appId = item.optInt("appId");
            // Absent strings come back as "", not null; for example, an app written with no
            // channel reads back with channel "".
            app.appKey = item.optString("appKey");
            app.channel = item.optString("channel");
            app.packageName = item.optString("packageName");
            appList.add(app);
        }
        imsi = json.optString("imsi");
        osVersion = json.optString("osVersion");
        brand = json.optString("brand");
        model = json.optString("model");
        sdkVersion = json.optString("sdkVersion");
        resolution = json.optString("resolution");
        billingId = json.optLong("billingId");
    }
}
