/*
 * Builds the login request. Packet.create instantiates this class for RequestType.LoginRequest and
 * calls fillBody, which stamps a type-2 header and fills a LoginBody from PushHelper, SdkUtils,
 * PushPreferences, DeviceFlags and Build values. Packet.send later serializes that body. While a
 * LoginRequest is awaited, Packet.parse accepts only a LoginResponsePacket whose header type is
 * also 2. The fillBody argument is never read.
 */
package com.obretor.push.packet;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obretor.common.Logger;
import com.obretor.push.AppInfo;
import com.obretor.push.PluginVersions;
import com.obretor.push.PushHelper;
import com.obretor.push.PushPreferences;
import com.obretor.util.DeviceFlags;
import com.obretor.util.SdkUtils;

final class LoginRequestPacket extends Packet {

    @Override
    protected final void fillBody(Object body) {
        // Type 2 is the code parse expects back for a LoginRequest, and this call also takes the
        // next shared sequence number.
        initHeader((short) 2);
        LoginBody loginBody = new LoginBody();
        this.body = loginBody;
        loginBody.clientId = SdkUtils.getClientId(PushHelper.getContext());
        loginBody.token = PushHelper.getToken();
        loginBody.networkType = SdkUtils.getNetworkType(PushHelper.getContext());
        loginBody.userId = PushHelper.getUserId();
        loginBody.sessionId = PushHelper.getSessionId();
        loginBody.lastMessageId = PushHelper.getLastMessageId();
        loginBody.pluginVersions = PluginVersions.fromAppList(PushHelper.getAppList());
        // Packet.create catches this exception, logs it and returns null, so no login packet
        // exists without at least one plugin version.
        if (loginBody.pluginVersions == null || loginBody.pluginVersions.isEmpty())
            throw new RuntimeException("Cannot login, app list is empty!");
        AppInfo appInfo = PushHelper.getAppInfo(PushHelper.getPackageName());
        // With no AppInfo for the running package, appKey keeps its default and the login still
        // proceeds.
        if (appInfo != null)
            loginBody.appKey = appInfo.appKey;
        loginBody.sdkVersionCode = 18700;
        String deviceId = SdkUtils.getDeviceId(PushHelper.getContext());
        // the device id is sent encrypted
        loginBody.deviceId =
                TextUtils.isEmpty(deviceId) ? null : Logger.encrypt(Logger.getKey(), deviceId);
        loginBody.imsi = SdkUtils.getImsi(PushHelper.getContext());
        loginBody.osVersion = Build.VERSION.RELEASE;
        loginBody.brand = Build.BRAND;
        loginBody.model = Build.MODEL;
        loginBody.sdkVersion = "1.8.7|5566";
        loginBody.resolution = SdkUtils.getResolution(PushHelper.getContext());
        // Milliseconds since boot, counting deep sleep, so the value is not affected by wall-clock
        // changes.
        loginBody.elapsedTime = SystemClock.elapsedRealtime();
        loginBody.clientType = 1;
        loginBody.apiLevel = Build.VERSION.SDK_INT;
        long savedTimestamp = PushPreferences.getSavedTimestamp(PushHelper.getContext());
        // Zero is treated as "nothing saved", leaving the field at its default.
        if (savedTimestamp != 0) {
            loginBody.savedTimestamp = savedTimestamp;
        }
        // deviceFlag is only ever set to 1 here; otherwise it keeps its default.
        if (DeviceFlags.isSet()) {
            loginBody.deviceFlag = 1;
        }
    }

    @Override
    public final RequestType getType() {
        return RequestType.LoginRequest;
    }

    @Override
    protected final JsonModel newBody() {
        return new LoginBody();
    }

    /**
     * Always returns 2, because outbound is never reassigned in Packet.
     */
    @Override
    final int getDirection() {
        return getRequestType();
    }

}
