/*
 * Declares one method per request kind; tag and alias calls take their arguments directly, while
 * add-app, click and statistics calls take packet body types from the packet package.
 */
package com.obretor.push;

import com.obretor.push.packet.AddAppRequest;
import com.obretor.push.packet.ClickMessage;
import com.obretor.push.packet.Packet;
import com.obretor.push.packet.StatRequest;

import java.util.Set;

/**
 * The requests the push connection sends for the app, and that RequestStore replays.
 */
public interface RequestHandler {

    void addApp(AddAppRequest request);

    void deleteApp(int appId);

    void addTag(String tag, Set<Short> ids);

    void deleteTag(String tag, Set<Short> ids);

    void clickMessage(ClickMessage click);

    void logStatistics(StatRequest stat);

    void bindAlias(String alias, String token);

    void unbindAlias(String alias, String token);

    /** Sends a packet that is stored already. */
    void sendPacket(Packet packet);

    /** Sends a stored event, an AppeaseStateRecord in JSON, as event state. */
    void sendEvent(String key, String value);
}
