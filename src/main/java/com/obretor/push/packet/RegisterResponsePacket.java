/*
 * Register answer under RequestType RegisterRequest and header type 1, read into a RegisterResult.
 */
package com.obretor.push.packet;

/**
 * The answer to register: the token and user id.
 */
final class RegisterResponsePacket extends ResponsePacket {

    RegisterResponsePacket() {
        super(RequestType.RegisterRequest, 1);
    }

    @Override
    protected JsonModel newBody() {
        return new RegisterResult();
    }
}
