/*
 * A value key that groups state entries by app, key, channel and code, leaving value and type out.
 * It is immutable, and equals and hashCode use the same four fields, so it works as a HashMap key;
 * a null key or channel compares equal only to null.
 */
package com.obretor.appease;

import java.util.Objects;

/**
 * What a state entry is merged by: equal when the app, key, channel and code all are.
 */
public final class AppeaseStateKey {
    private final int appId;
    private final String key;
    private final String channel;
    private final int code;

    public AppeaseStateKey(int appId, String key, String channel, int code) {
        this.appId = appId;
        this.key = key;
        this.channel = channel;
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppeaseStateKey))
            return false;
        AppeaseStateKey other = (AppeaseStateKey) o;
        return appId == other.appId && code == other.code && Objects.equals(key, other.key)
                && Objects.equals(channel, other.channel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, key, channel, code);
    }
}
