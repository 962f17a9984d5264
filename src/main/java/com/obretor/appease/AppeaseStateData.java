/*
 * A serializable record of one app state value: its key, code, value and type.
 */
package com.obretor.appease;

import java.io.Serializable;

/**
 * One state value an app sends to the host, in a PushMessage.
 */
public final class AppeaseStateData implements Serializable {
    public String key;
    public int code;
    public int value;
    public int type;
}
