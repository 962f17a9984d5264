/*
 * Builds the register request: Packet.create calls fillBody, which stamps a type-1 header (the
 * code parse expects back for RegisterRequest) and fills a RegisterBody with the app list and
 * device details. The fillBody argument is never read.
 */
package com.obretor.push.packet;

import android.os.Build;
import android.text.TextUtils;

import com.obretor.common.Logger;
import com.obretor.push.PushHelper;
import com.obretor.util.SdkUtils;

final class RegisterRequestPacket extends Packet {

    @Override
    protected final void fillBody(Object data) {
        initHeader((short) 1);
        RegisterBody regBody = new RegisterBody();
        this.body = regBody;
        regBody.clientId = SdkUtils.getClientId(PushHelper.getContext());
        regBody.appList = PushHelper.getAppList();
        if (regBody.appList == null || regBody.appList.isEmpty()) {
            // Packet.create catches this, logs it and returns null, so registration never goes out
            // with an empty app list.
            throw new RuntimeException("Cannot register, app list is empty!");
        }
        regBody.imsi = SdkUtils.getImsi(PushHelper.getContext());
        regBody.osVersion = Build.VERSION.RELEASE;
        regBody.brand = Build.BRAND;
        regBody.model = Build.MODEL;
        regBody.sdkVersion = "1.8.7|5566";
        regBody.resolution = SdkUtils.getResolution(PushHelper.getContext());
        String billingId = SdkUtils.getBillingId();
        if (!TextUtils.isEmpty(billingId)) {
            // A non-numeric billing id is logged and skipped, leaving billingId at its default
            // while registration continues.
            try {
                regBody.billingId = Long.parseLong(billingId);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    @Override
    public final RequestType getType() {
        return RequestType.RegisterRequest;
    }

    @Override
    protected final JsonModel newBody() {
        return new RegisterBody();
    }

    /**
     * Always 2, because outbound is never reassigned in Packet.
     */
    @Override
    final int getDirection() {
        return getRequestType();
    }

}
