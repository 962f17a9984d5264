/*
 * Runs PushConnection against a local PushServer stub. It checks the exchange by the type number
 * that starts each received packet's text: register 1, login 2, ack 3, add tag 8, delete tag 9,
 * bind alias 11. Each test first starts offline, so the request store begins empty.
 */
package com.obretor.push;

import static com.obretor.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obretor.SdkTestSupport;
import com.obretor.store.RequestStore;
import com.obretor.stub.PushServer;
import com.obretor.util.SdkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushConnectionTest {
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startOffline();
        // Port 0 gives each test a free port, and tearDown closes the server.
        server = new PushServer(0);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private boolean received(String prefix, String text) {
        return server.received.stream().anyMatch(p -> p.startsWith(prefix) && p.contains(text));
    }

    private PushConnection startAndLogIn() throws Exception {
        PushConnection connection = SdkTestSupport.start(server.getPort());
        // A nonzero session id shows that login has finished.
        await("login", () -> PushHelper.getSessionId() != 0);
        return connection;
    }

    @Test
    public void registerThenLoginKeepsTheTokenAndASecondStartOnlyLogsIn() throws Exception {
        startAndLogIn();
        long token = PushHelper.getToken();
        assertNotEquals(0, token);
        // A first start registers before it logs in.
        assertTrue(server.received.get(0).startsWith("1 "));
        assertTrue(server.received.get(1).startsWith("2 "));

        server.close();
        // A fresh server records only what the second start sends.
        server = new PushServer(0);
        SdkTestSupport.start(server.getPort());
        await("second login", () -> received("2 ", "\"token\":" + token));
        // Only the login arrives, carrying the saved token, so no second register was sent.
        assertEquals(1, server.received.size());
    }

    @Test
    public void addTagAndBindAliasReachTheServerAndTheirEntriesGoWithTheAnswers() throws Exception {
        PushConnection connection = startAndLogIn();
        connection.addTag("news", SdkUtils.parseShortSet("1,2"));
        connection.bindAlias("alice", "t1");
        await("bind alias", () -> received("11 ", "alice"));
        await("add tag", () -> received("8 ", "\"tag\":\"news\""));
        // The store empties once the server's answers remove the stored entries.
        await("empty store", () -> RequestStore.getAllAsJson().equals("{}"));
    }

    @Test
    public void requestStoredWhileOfflineIsSentAfterTheNextLogin() throws Exception {
        // Made while no server is listening, the delete-tag request is stored and then sent after
        // the next login.
        SdkTestSupport.startOffline().deleteTag("old", SdkUtils.parseShortSet("3"));
        SdkTestSupport.start(server.getPort());
        await("delete tag", () -> received("9 ", "\"tag\":\"old\""));
    }

    @Test
    public void pushedMessageIsAckedAndReachesTheAppBroadcast() throws Exception {
        startAndLogIn();
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // The server pushes a message for this app's package; the SDK must ack it with its id and
        // record that id as the last one.
        server.push("{\"id\":42,\"packageName\":\"" + app + "\",\"type\":\"note\",\"content\":\"hi\"}");
        await("ack", () -> received("3 ", "\"id\":42"));
        assertEquals(42, PushHelper.getLastMessageId());

        // Idling the main looper delivers the broadcast so it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(MessageSender.ACTION_MESSAGE, broadcast.getAction());
        assertEquals(app, broadcast.getPackage());
        PushMessage message = (PushMessage) broadcast.getSerializableExtra(MessageSender.EXTRA_MESSAGE);
        assertEquals("note", message.type);
        // The message's content field arrives as the payload.
        assertEquals("hi", message.payload);
    }
}
