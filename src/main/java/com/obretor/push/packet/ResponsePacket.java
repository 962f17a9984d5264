/*
 * Answer packets keep their request's RequestType and header type but report the response
 * direction, and by default they read no body.
 */
package com.obretor.push.packet;

/**
 * A packet from the server. One without a body of its own has its result in header.code.
 */
class ResponsePacket extends RequestPacket {

    ResponsePacket(RequestType type, int headerType) {
        super(type, headerType);
    }

    @Override
    protected JsonModel newBody() {
        return null;
    }

    @Override
    final int getDirection() {
        return getResponseType();
    }
}
