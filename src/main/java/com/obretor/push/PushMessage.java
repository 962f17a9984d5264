/*
 * A Serializable message for apps; its id is a random UUID string fixed when the object is built,
 * and serialized copies keep that id.
 */
package com.obretor.push;

import java.io.Serializable;
import java.util.UUID;

/**
 * A message handed to an app by MessageSender. Its id is given when it is made.
 */
public final class PushMessage implements Serializable {
    private final String id = UUID.randomUUID().toString();
    public String type;
    public String packageName;
    public Serializable payload;

    public String getId() {
        return id;
    }
}
