/*
 * Carries everything a login sends: the saved identity values, the device description and the
 * saved server time. toJson writes every field and turns the integer keys of pluginVersions into
 * strings, because JSON object keys are strings. fromJson turns them back into integers with
 * Integer.valueOf.
 */
package com.obretor.push.packet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login request. pluginVersions maps each app id to the plugin version it runs.
 */
public final class LoginBody extends JsonModel {
    public String clientId;
    public long token;
    public String networkType;
    public long userId;
    public long sessionId;
    public long lastMessageId;
    public Map<Integer, Integer> pluginVersions;
    public String appKey;
    public int sdkVersionCode;
    public String deviceId;
    public String imsi;
    public String osVersion;
    public String brand;
    public String model;
    public String sdkVersion;
    public String resolution;
    public long elapsedTime;
    public int clientType;
    public int apiLevel;
    public long savedTimestamp;
    public int deviceFlag;

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject versions = new JSONObject();
        // A null map is written as an empty object, so the pluginVersions key is always present.
        if (pluginVersions != null) {
            for (Map.Entry<Integer, Integer> entry : pluginVersions.entrySet())
                versions.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        // put with a null value drops the key, so null strings such as imsi are left out of the
        // text entirely.
        return new JSONObject().put("clientId", clientId).put("token", token)
                .put("networkType", networkType).put("userId", userId).put("sessionId", sessionId)
                .put("lastMessageId", lastMessageId).put("pluginVersions", versions)
                .put("appKey", appKey).put("sdkVersionCode", sdkVersionCode)
                .put("deviceId", deviceId).put("imsi", imsi).put("osVersion", osVersion)
                .put("brand", brand).put("model", model).put("sdkVersion", sdkVersion)
                .put("resolution", resolution).put("elapsedTime", elapsedTime)
                .put("clientType", clientType).put("apiLevel", apiLevel)
                .put("savedTimestamp", savedTimestamp).put("deviceFlag", deviceFlag);
    }

    @Override
    protected void fromJson(JSONObject json) throws JSONException {
        // optString turns a missing key into an empty string, so a clientId that was null when
        // written comes back as "".
        clientId = json.optString("clientId");
        token = json.optLong("token");
        networkType = json.optString("networkType");
        userId = json.optLong("userId");
        sessionId = json.optLong("sessionId");
        lastMessageId = json.optLong("lastMessageId");
        // Each read builds a new map, so a reused object drops its earlier versions, and a missing
        // key leaves the map empty rather than null.
        pluginVersions = new HashMap<Integer, Integer>();
        JSONObject versions = json.optJSONObject("pluginVersions");
        if (versions != null) {
            // Keys must be decimal integers. Any other key makes Integer.valueOf throw a
            // NumberFormatException, which is not a JSONException and so is not caught by the
            // string fromJson.
            for (Iterator<String> keys = versions.keys(); keys.hasNext(); ) {
                String key = keys.next();
                pluginVersions.put(Integer.valueOf(key), versions.getInt(key));
            }
        }
        appKey = json.optString("appKey");
        sdkVersionCode = json.optInt("sdkVersionCode");
        // Unlike the other strings, a missing deviceId stays null instead of becoming "".
        deviceId = json.optString("deviceId", null);
        imsi = json.optString("imsi");
        osVersion = json.optString("osVersion");
        brand = json.optString("brand");
        model = json.optString("model");
        sdkVersion = json.optString("sdkVersion");
        resolution = json.optString("resolution");
        elapsedTime = json.optLong("elapsedTime");
        clientType = json.optInt("clientType");
        apiLevel = json.optInt("apiLevel");
        savedTimestamp = json.optLong("savedTimestamp");
        deviceFlag = json.optInt("deviceFlag");
    }
}
