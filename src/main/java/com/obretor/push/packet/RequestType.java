/*
 * Lists thirteen request kinds with ordinals 0 to 12. JsonModel.forType picks a body by the
 * ordinal, not by the header type.
 */
package com.obretor.push.packet;

/**
 * The packets a client sends. Ordinals are stored in preferences (RequestStore's packet_N keys): the
 * order must not change.
 */
public enum RequestType {
    RegisterRequest,
    LoginRequest,
    AddAppRequest,
    DeleteAppRequest,
    AddTagRequest,
    DeleteTagRequest,
    BindAliasRequest,
    UnbindAliasRequest,
    ClickMessageRequest,
    LogStatisticsRequest,
    HeartBeat,
    EventStateRequest,
    PushMessageAck;

    /**
     * Returns null for an ordinal that names no type.
     */
    public static RequestType fromOrdinal(int ordinal) {
        RequestType[] types = values();
        // The bounds check avoids an ArrayIndexOutOfBoundsException on stored ordinals; for
        // example, 13 returns null.
        return ordinal >= 0 && ordinal < types.length ? types[ordinal] : null;
    }
}
