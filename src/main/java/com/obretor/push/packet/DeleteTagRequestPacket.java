/*
 * Outgoing delete-tag request: RequestType DeleteTagRequest sent under header type 9.
 */
package com.obretor.push.packet;

final class DeleteTagRequestPacket extends RequestPacket {

    DeleteTagRequestPacket() {
        super(RequestType.DeleteTagRequest, 9);
    }
}
