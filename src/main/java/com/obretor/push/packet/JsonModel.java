/*
 * Base class for every packet body and stored request: subclasses build and read a JSONObject, and
 * the final string methods wrap those calls, logging a JSONException instead of throwing it.
 * forType maps a stored RequestType ordinal to the empty body class that the stored text is read
 * back into.
 */
package com.obretor.push.packet;

import android.text.TextUtils;

import com.obretor.appease.AppeaseStateRecord;
import com.obretor.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A packet body or a stored request: turns into JSON text and back.
 */
public abstract class JsonModel {

    protected abstract JSONObject toJson() throws JSONException;

    protected abstract void fromJson(JSONObject json) throws JSONException;

    public final String toJsonString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            Logger.logException(e);
            // Returns null rather than partial text, so any caller that stores or sends the result
            // receives null.
            return null;
        }
    }

    /**
     * An empty text, such as the body of a packet that has none, leaves the fields as they are.
     */
    public final void fromJson(String json) {
        if (TextUtils.isEmpty(json))
            return;
        try {
            // Malformed text, or a subclass that throws partway, leaves the fields set before the
            // failure in place, so the object can end up half filled.
            fromJson(new JSONObject(json));
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    /**
     * A new, empty body for a stored packet of the RequestType with this ordinal; null where the
     * type has none.
     */
    public static JsonModel forType(int ordinal) {
        // Out-of-range ordinals, such as -1 or 13 with thirteen types, make fromOrdinal return
        // null, and so no body is made.
        RequestType type = RequestType.fromOrdinal(ordinal);
        if (type == null)
            return null;
        switch (type) {
            case RegisterRequest:
                return new RegisterBody();
            case LoginRequest:
                return new LoginBody();
            case AddAppRequest:
                return new AddAppList();
            case DeleteAppRequest:
                return new DeleteAppRequest();
            // Tag add and delete share one body class, and so do alias bind and unbind; only the
            // packet's type tells them apart.
            case AddTagRequest:
            case DeleteTagRequest:
                return new TagRequest();
            case BindAliasRequest:
            case UnbindAliasRequest:
                return new AliasRequest();
            case ClickMessageRequest:
                return new ClickMessage();
            case LogStatisticsRequest:
                return new StatRequest();
            case EventStateRequest:
                return new AppeaseStateRecord();
            case PushMessageAck:
                return new PushMessageBody();
            // HeartBeat falls through to here, so it has no stored body.
            default:
                return null;
        }
    }
}
