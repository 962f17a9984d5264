/*
 * Frames push-protocol packets as a fixed 36-byte little-endian header followed by an optional
 * JSON body. create picks a request subclass by RequestType and lets its fillBody build header and
 * body. send writes the header plus the compressed, encrypted body in one write. parse reads a
 * header and chooses a response subclass from the request the caller is waiting on. It then checks
 * the header type against that choice, decrypts and decompresses the body as the flags say, and
 * hands the text to the subclass's JsonModel.
 */
package com.obretor.push.packet;

import com.obretor.common.Logger;
import com.obretor.util.PacketCipher;
import com.obretor.util.SdkUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Packet {

    /**
     * One counter for every Packet in the process, starting at 1; initHeader takes and increments
     * it, so each built header gets the next number.
     */
    private static int sequence = 1;

    protected JsonModel body;
    protected PacketHeader header;
    /**
     * Private and never reassigned, so it stays true and getRequestType and getResponseType always
     * return 2 and 1.
     */
    private boolean outbound = true;

    /**
     * Reads one packet from stream and returns null if anything fails. type is the request the
     * caller is waiting on and selects which response class is accepted.
     */
    public static Packet parse(SdkUtils stream, RequestType type, PacketCipher cipher) {
        if (stream == null)
            return null;

        // fixed 36-byte little-endian header
        byte[] headerBytes = stream.read(36);
        if (headerBytes == null)
            return null;
        PacketHeader header = new PacketHeader();
        ByteBuffer headerBuffer = ByteBuffer.wrap(headerBytes);
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Layout: type (2), version (2), sequence (4), reserved, code (4), flags (4), bodyLength
        // (4); the fixed fields use 20 of the 36 bytes, and get throws BufferUnderflowException if
        // reserved is longer than what remains.
        header.type = headerBuffer.getShort();
        header.version = headerBuffer.getShort();
        header.sequence = headerBuffer.getInt();
        headerBuffer.get(header.reserved);
        header.code = headerBuffer.getInt();
        header.flags = headerBuffer.getInt();
        header.bodyLength = headerBuffer.getInt();

        // a type 3 packet is taken as a server message unless registering or logging in
        boolean packetMatches = false;
        // Also holds when type is null. For example, a header of type 3 read with type null still
        // yields a PushMessagePacket, while the same header read during RegisterRequest or
        // LoginRequest goes to the switch and fails its type check.
        if (type != RequestType.RegisterRequest && type != RequestType.LoginRequest) {
            packetMatches = header.type == 3;
        }

        Packet packet;
        if (packetMatches) {
            packet = new PushMessagePacket();
        } else {
            // A null type with a non-3 header has no response class to match, so nothing is
            // parsed.
            if (type == null)
                return null;

            switch (type) {
                case RegisterRequest:
                    packet = new RegisterResponsePacket();
                    packetMatches = header.type == 1;
                    break;
                case LoginRequest:
                    packet = new LoginResponsePacket();
                    packetMatches = header.type == 2;
                    break;
                case AddAppRequest:
                    packet = new AddAppResponsePacket();
                    packetMatches = header.type == 5;
                    break;
                case DeleteAppRequest:
                    packet = new DeleteAppResponsePacket();
                    packetMatches = header.type == 6;
                    break;
                case AddTagRequest:
                    packet = new AddTagResponsePacket();
                    packetMatches = header.type == 8;
                    break;
                case DeleteTagRequest:
                    packet = new DeleteTagResponsePacket();
                    packetMatches = header.type == 9;
                    break;
                case BindAliasRequest:
                    packet = new BindAliasResponsePacket();
                    packetMatches = header.type == 11;
                    break;
                case UnbindAliasRequest:
                    packet = new UnbindAliasResponsePacket();
                    packetMatches = header.type == 12;
                    break;
                case ClickMessageRequest:
                    packet = new ClickMessageResponsePacket();
                    packetMatches = header.type == 7;
                    break;
                case LogStatisticsRequest:
                    packet = new LogStatisticsResponsePacket();
                    packetMatches = header.type == 10;
                    break;
                case HeartBeat:
                    packet = new HeartBeatResponsePacket();
                    packetMatches = header.type == 4;
                    break;
                // EventStateRequest and HeartBeat both accept header type 4, so the type the
                // caller passes decides which response class is built.
                case EventStateRequest:
                    packet = new EventStateResponsePacket();
                    packetMatches = header.type == 4;
                    break;
                default:
                    return null;
            }
        }

        // When the header type is not the one expected, the header bytes are consumed but the body
        // is left unread in the stream.
        if (!packetMatches)
            return null;

        String bodyText = null;
        int length = header.bodyLength;
        int flags = header.flags;
        // A body over 65536 bytes is refused: it is not read, bodyText stays null and null is
        // returned.
        if (length > 65536) {
            Logger.log("PushSdk", "packet length is too large, length is "
                    + length);
        } else if (length == 0) {
            bodyText = "";
        } else {
            byte[] body = stream.read(length);
            if (body == null)
                return null;

            // Bit 0x8000 marks an encrypted body and bit 0x4 a compressed one; a flags value of
            // 0x8004 means both.
            boolean encrypted = (flags & 0x8000) != 0;
            boolean compressed = (flags & 0x00004) != 0;
            // Decryption runs before decompression, undoing send, which compresses first and then
            // encrypts.
            if (encrypted)
                body = cipher.decrypt(body);
            if (compressed)
                body = Logger.decompress(body);
            // Decoded with the platform default charset, the same one send uses through getBytes.
            bodyText = new String(body);
        }
        if (bodyText == null)
            return null;
        // A subclass whose newBody returns null keeps a null body, though header and packet are
        // still returned.
        packet.body = packet.newBody();
        if (packet.body != null) {
            packet.body.fromJson(bodyText);
        }
        packet.header = header;

        return packet;
    }

    /**
     * Returns null for a type without a request class, or when fillBody throws. For example, a
     * LoginRequest with an empty app list is logged and yields null, so callers must check the
     * result before send.
     */
    public static Packet create(RequestType type, Object data) {
        Packet packet;
        switch (type) {
            case RegisterRequest:
                packet = new RegisterRequestPacket();
                break;
            case LoginRequest:
                packet = new LoginRequestPacket();
                break;
            case AddAppRequest:
                packet = new AddAppRequestPacket();
                break;
            case DeleteAppRequest:
                packet = new DeleteAppRequestPacket();
                break;
            case AddTagRequest:
                packet = new AddTagRequestPacket();
                break;
            case DeleteTagRequest:
                packet = new DeleteTagRequestPacket();
                break;
            case BindAliasRequest:
                packet = new BindAliasRequestPacket();
                break;
            case UnbindAliasRequest:
                packet = new UnbindAliasRequestPacket();
                break;
            case ClickMessageRequest:
                packet = new ClickMessageRequestPacket();
                break;
            case LogStatisticsRequest:
                packet = new LogStatisticsRequestPacket();
                break;
            case HeartBeat:
                packet = new HeartBeatPacket();
                break;
            case EventStateRequest:
                packet = new EventStateRequestPacket();
                break;
            case PushMessageAck:
                packet = new PushMessageAckPacket();
                break;
            default:
                return null;
        }

        try {
            packet.fillBody(data);
            return packet;
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    public final PacketHeader getHeader() {
        return header;
    }

    public final JsonModel getBody() {
        return body;
    }

    /**
     * Returns false with nothing written when no header was built or the stream is null; otherwise
     * returns the result of the single stream.write.
     */
    public final boolean send(SdkUtils stream, PacketCipher cipher) {
        if (header == null)
            return false;
        if (stream == null)
            return false;

        byte[] body = null;
        if (this.body != null) {
            // A body is always compressed and then encrypted here, and bodyLength is set to the
            // final encrypted size so the receiver reads exactly that many bytes.
            body = Logger.compress(this.body.toJsonString().getBytes());
            body = cipher.encrypt(body);
            header.bodyLength = body.length;
        } else {
            header.bodyLength = 0;
        }

        // Written in the same field order and byte order that parse reads; changing one side alone
        // breaks framing.
        ByteBuffer headerBuffer = ByteBuffer.allocate(36);
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        headerBuffer.putShort(header.type);
        headerBuffer.putShort(header.version);
        headerBuffer.putInt(header.sequence);
        headerBuffer.put(header.reserved);
        headerBuffer.putInt(header.code);
        headerBuffer.putInt(header.flags);
        headerBuffer.putInt(header.bodyLength);
        byte[] headerBytes = headerBuffer.array();

        ByteBuffer packet;
        int headerLength = headerBytes.length;
        if (body != null) {
            packet = ByteBuffer.allocate(headerLength + body.length);
        } else {
            packet = ByteBuffer.allocate(headerLength);
        }

        packet.put(headerBytes);
        if (body != null)
            packet.put(body);

        // Header and body go out as one array, so a partial write cannot separate them at this
        // level.
        return stream.write(packet.array());
    }

    protected abstract void fillBody(Object data);

    /**
     * fillBody implementations call this first, since send refuses a packet whose header is null.
     */
    protected final void initHeader(short requestType) {
        header = new PacketHeader();

        header.type = requestType;
        header.sequence = sequence++;
        header.version = 1;
    }

    /**
     * The assert only runs when assertions are enabled; a non-JsonModel argument fails on the cast
     * with ClassCastException.
     */
    protected final void setBody(Object body) {
        assert (body != null);
        this.body = (JsonModel) body;
    }

    protected abstract JsonModel newBody();

    public abstract RequestType getType();

    /**
     * Depends only on outbound; subclasses return this or getResponseType from getDirection.
     */
    protected final int getRequestType() {
        if (outbound)
            return 2;
        else
            return 1;
    }

    protected final int getResponseType() {
        if (outbound)
            return 1;
        else
            return 2;
    }

    abstract int getDirection();
}
