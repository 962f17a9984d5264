/*
 * Request packet that removes an alias binding, built with fixed arguments.
 */
package com.obretor.push.packet;

final class UnbindAliasRequestPacket extends RequestPacket {

    UnbindAliasRequestPacket() {
        super(RequestType.UnbindAliasRequest, 12);
    }
}
