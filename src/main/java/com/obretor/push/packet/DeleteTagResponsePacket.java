/*
 * Delete-tag answer under header type 9, read with no body.
 */
package com.obretor.push.packet;

final class DeleteTagResponsePacket extends ResponsePacket {

    DeleteTagResponsePacket() {
        super(RequestType.DeleteTagRequest, 9);
    }
}
