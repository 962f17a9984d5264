/*
 * Binds a RequestType to the short header type used on the wire. fillBody sets up the header with
 * that type before attaching any body, and newBody picks the stored-body class for the RequestType
 * through JsonModel.forType.
 */
package com.obretor.push.packet;

/**
 * A packet whose body is the data handed to Packet.create (none for a null). headerType is also
 * the type Packet.parse requires on the answer.
 */
class RequestPacket extends Packet {
    private final RequestType type;
    private final short headerType;

    RequestPacket(RequestType type, int headerType) {
        this.type = type;
        // Narrowed to short to match PacketHeader.type; the header types passed in, 1 to 11, all
        // fit.
        this.headerType = (short) headerType;
    }

    @Override
    protected final void fillBody(Object data) {
        // initHeader runs even when data is null, so a packet created from null still gets its
        // header.
        initHeader(headerType);
        if (data != null)
            setBody(data);
    }

    /**
     * For an answer, the request it answers.
     */
    @Override
    public final RequestType getType() {
        return type;
    }

    @Override
    protected JsonModel newBody() {
        return JsonModel.forType(type.ordinal());
    }

    @Override
    int getDirection() {
        return getRequestType();
    }
}
