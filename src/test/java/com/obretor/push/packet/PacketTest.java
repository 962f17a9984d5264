/*
 * Round-trips packets through SdkUtils over in-memory streams using the default-key cipher. It
 * checks the 36-byte header, that bodies are encrypted, and which answers parse accepts for a
 * pending request. It also checks that register and login packets depend on PushHelper's app list.
 */
package com.obretor.push.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obretor.SdkTestSupport;
import com.obretor.push.AppInfo;
import com.obretor.push.PushHelper;
import com.obretor.util.PacketCipher;
import com.obretor.util.SdkUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {
    private final PacketCipher cipher = new PacketCipher();

    private byte[] wire(Packet packet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // send only writes, so the input side is an empty stream.
        assertTrue(packet.send(new SdkUtils(new ByteArrayInputStream(new byte[0]), out), cipher));
        return out.toByteArray();
    }

    private Packet parse(byte[] wire, RequestType pending) {
        // parse only reads, so no output stream is given; pending is the request type an answer is
        // expected for.
        return Packet.parse(new SdkUtils(new ByteArrayInputStream(wire), null), pending, cipher);
    }

    @Test
    public void sentPacketIsReadBackWithTheSameHeaderAndBody() {
        PushMessageBody body = new PushMessageBody();
        body.id = 42;
        body.packageName = "com.example.app";
        body.type = "message";
        body.content = "hello hello hello hello";
        Packet sent = Packet.create(RequestType.PushMessageAck, body);
        byte[] wire = wire(sent);

        String onWire = new String(wire, StandardCharsets.ISO_8859_1);
        // The body is encrypted, so its text never shows on the wire.
        assertFalse(onWire.contains("hello"));
        // The wire is the 36-byte header followed by exactly bodyLength bytes.
        assertEquals(36 + sent.getHeader().bodyLength, wire.length);

        // The test expects this packet to be read back under a HeartBeat pending type with type 3,
        // version 1, the sent sequence, flags 0x8004 and an equal body.
        Packet read = parse(wire, RequestType.HeartBeat);
        assertEquals(3, read.getHeader().type);
        assertEquals(1, read.getHeader().version);
        assertEquals(sent.getHeader().sequence, read.getHeader().sequence);
        assertEquals(0x8004, read.getHeader().flags);
        assertEquals(body.toJsonString(), read.getBody().toJsonString());
    }

    @Test
    public void parseRefusesAWrongTypeAndAnOversizedBodyAndTakesAnEmptyBody() {
        TagRequest tag = new TagRequest();
        tag.tag = "news";
        tag.ids = SdkUtils.parseShortSet("1,2");
        byte[] addTag = wire(Packet.create(RequestType.AddTagRequest, tag));
        // An add-tag packet parses only while an add-tag request is pending; any other pending
        // type, or none, gives null.
        assertNull(parse(addTag, RequestType.DeleteTagRequest));
        assertNull(parse(addTag, null));
        assertNotNull(parse(addTag, RequestType.AddTagRequest));

        // Writes 65537 into the little-endian int at byte 32, the header's last four bytes, which
        // the test's name treats as the body length; parse must refuse it.
        ByteBuffer.wrap(addTag).order(ByteOrder.LITTLE_ENDIAN).putInt(32, 65537);
        assertNull(parse(addTag, RequestType.AddTagRequest));

        byte[] heartBeat = wire(Packet.create(RequestType.HeartBeat, null));
        // With no body the packet is the 36-byte header alone, and the answer read back has type 4
        // and a null body.
        assertEquals(36, heartBeat.length);
        Packet answer = parse(heartBeat, RequestType.HeartBeat);
        assertEquals(4, answer.getHeader().type);
        assertNull(answer.getBody());
    }

    @Test
    public void registerAndLoginNeedAnApp() throws Exception {
        SdkTestSupport.startOffline();
        // startOffline leaves an app in PushHelper's list, so both packets can be built.
        assertNotNull(Packet.create(RequestType.RegisterRequest, null));
        assertNotNull(Packet.create(RequestType.LoginRequest, null));

        List<AppInfo> apps = new ArrayList<AppInfo>(PushHelper.getAppList());
        // With the list emptied both creates give null; the finally block restores the apps for
        // later tests.
        PushHelper.getAppList().clear();
        try {
            assertNull(Packet.create(RequestType.RegisterRequest, null));
            assertNull(Packet.create(RequestType.LoginRequest, null));
        } finally {
            PushHelper.getAppList().addAll(apps);
        }
    }
}
