/*
 * Login answer under RequestType LoginRequest and header type 2, read into a LoginResult.
 */
package com.obretor.push.packet;

/**
 * The answer to login: the session id and the server's time.
 */
final class LoginResponsePacket extends ResponsePacket {

    LoginResponsePacket() {
        super(RequestType.LoginRequest, 2);
    }

    @Override
    protected JsonModel newBody() {
        return new LoginResult();
    }
}
