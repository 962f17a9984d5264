/*
 * Runs on its own thread as the client side of the push protocol: a blocking loop reads packets
 * from the socket and feeds each to StateMachine as RECEIVE and then REQUEST_DONE, and the
 * machine's actions land in onSend, onReceive, onRegistered and onRequestDone. Other threads only
 * queue packets through sendPacket, and the loop takes one from the queue only when idle, so one
 * request is in flight at a time. Every request method stores its request in RequestStore before
 * queueing it.
 */
package com.obretor.push;

import com.obretor.appease.AppeaseState;
import com.obretor.appease.AppeaseStateRecord;
import com.obretor.common.Logger;
import com.obretor.push.packet.AddAppList;
import com.obretor.push.packet.AddAppRequest;
import com.obretor.push.packet.AliasRequest;
import com.obretor.push.packet.ClickMessage;
import com.obretor.push.packet.ConnectionState;
import com.obretor.push.packet.DeleteAppRequest;
import com.obretor.push.packet.JsonModel;
import com.obretor.push.packet.LoginResult;
import com.obretor.push.packet.Packet;
import com.obretor.push.packet.PushMessageBody;
import com.obretor.push.packet.RegisterResult;
import com.obretor.push.packet.RequestType;
import com.obretor.push.packet.StatRequest;
import com.obretor.push.packet.StateCallback;
import com.obretor.push.packet.StateEvent;
import com.obretor.push.packet.StateMachine;
import com.obretor.push.packet.TagRequest;
import com.obretor.store.RequestStore;
import com.obretor.util.PacketCipher;
import com.obretor.util.SdkUtils;

import java.io.InputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Set;

/**
 * The connection to the push server. It registers, or with a saved token only logs in, then sends
 * one request at a time and takes the answers and the server's push messages, driving
 * StateMachine, whose actions call back here. Each request stays in RequestStore until its answer
 * comes; after login what is stored is sent again. The connection ends when the server closes it
 * or sends a packet that does not fit.
 */
public final class PushConnection implements RequestHandler, EventSender, StateCallback, Runnable {
    private static final String TAG = "PushConnection";
    /**
     * A heartbeat goes out after 60 000 ms with no request sent.
     */
    private static final long HEARTBEAT_MILLIS = 60 * 1000L;

    private final String host;
    private final int port;
    private final PacketCipher cipher = new PacketCipher();
    /**
     * Guarded by this object's monitor: filled by sendPacket from any thread, drained by the loop
     * and cleared after a login.
     */
    private final LinkedList<Packet> queue = new LinkedList<Packet>();
    private SdkUtils stream;
    private StateMachine machine;
    /** The request whose answer is awaited. */
    private Packet pending;
    /**
     * True only between the end of one request and the start of the next; queued packets are taken
     * only then.
     */
    private volatile boolean idle;
    /**
     * Set only by request, so acks to push messages do not delay the heartbeat.
     */
    private long lastSent;

    PushConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void run() {
        try (Socket socket = new Socket(host, port)) {
            InputStream in = socket.getInputStream();
            stream = new SdkUtils(in, socket.getOutputStream());
            // A non-zero saved token means registration already happened, so the machine starts
            // REGISTERED and the first request is a login.
            boolean registered = PushHelper.getToken() != 0;
            machine = new StateMachine(this,
                    registered ? ConnectionState.REGISTERED : ConnectionState.UNREGISTERED);
            request(Packet.create(
                    registered ? RequestType.LoginRequest : RequestType.RegisterRequest, null));
            // The loop runs while an answer is awaited or the connection is idle; a handled packet
            // that leaves neither ends it.
            while (pending != null || idle) {
                Packet next = nextRequest();
                if (next != null) {
                    RequestStore.replaceRequest(next);
                    request(next);
                } else if (pending == null && in.available() == 0) {
                    if (System.currentTimeMillis() - lastSent >= HEARTBEAT_MILLIS)
                        request(Packet.create(RequestType.HeartBeat, null));
                    else
                        waitForWork();
                    continue;
                }
                // The expected type is the pending request's, or null when the server sent the
                // packet unasked.
                Packet packet = Packet.parse(stream, pending == null ? null : pending.getType(),
                        cipher);
                // null ends the session, and the socket then closes with the try block.
                if (packet == null)
                    break;
                machine.dispatch(StateEvent.RECEIVE, packet);
                // A push message is answered at once with an ack carrying its body. The ack is
                // dispatched as SEND directly rather than through request, so pending, idle and
                // lastSent stay as they were.
                if (packet.getType() == RequestType.PushMessageAck) {
                    machine.dispatch(StateEvent.SEND,
                            Packet.create(RequestType.PushMessageAck, packet.getBody()));
                }
                // ignored while the answer to a request is still awaited
                machine.dispatch(StateEvent.REQUEST_DONE, packet);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        Logger.log(TAG, "connection to " + host + ":" + port + " closed");
    }

    private synchronized Packet nextRequest() {
        // While a request is pending nothing leaves the queue, which keeps one request in flight.
        return idle ? queue.poll() : null;
    }

    private synchronized void waitForWork() throws InterruptedException {
        // wakes for a new request, or to look for a push message
        if (queue.isEmpty())
            wait(100);
    }

    private void request(Packet packet) {
        if (packet == null)
            return;
        // Cleared before SEND so the loop takes no queued packet until this one's answer is
        // handled.
        idle = false;
        pending = packet;
        lastSent = System.currentTimeMillis();
        machine.dispatch(StateEvent.SEND, packet);
    }

    @Override
    public void onSend(Object packet) {
        if (!((Packet) packet).send(stream, cipher))
            Logger.log(TAG, "send failed: " + ((Packet) packet).getType());
    }

    @Override
    public void onReceive(Object object) {
        Packet packet = (Packet) object;
        Logger.log(TAG, "received " + packet.getType() + ", code " + packet.getHeader().code);
        switch (packet.getType()) {
            // A push message returns early and leaves pending alone, since it does not answer the
            // awaited request.
            case PushMessageAck:
                deliver((PushMessageBody) packet.getBody());
                return;
            case RegisterRequest:
                // Registration and login answers update PushHelper and the preferences but are not
                // removed from RequestStore; every other answer removes its request from it.
                RegisterResult registration = (RegisterResult) packet.getBody();
                PushHelper.setRegistration(registration.token, registration.userId);
                break;
            case LoginRequest:
                LoginResult login = (LoginResult) packet.getBody();
                PushHelper.setSessionId(login.sessionId);
                PushPreferences.saveTimestamp(PushHelper.getContext(), login.timestamp);
                break;
            default:
                RequestStore.removeRequest(packet);
        }
        // Clearing pending lets the loop stop or move on once REQUEST_DONE has run.
        pending = null;
    }

    private void deliver(PushMessageBody body) {
        // The message id is recorded before the broadcast, and the message goes only to the
        // package named in the body.
        PushHelper.setLastMessageId(body.id);
        PushMessage message = new PushMessage();
        message.type = body.type;
        message.packageName = body.packageName;
        message.payload = body.content;
        MessageSender.send(PushHelper.getContext(), message, body.packageName);
    }

    @Override
    public void onRegistered(Object packet) {
        request(Packet.create(RequestType.LoginRequest, null));
    }

    @Override
    public void onRequestDone(Object packet) {
        if (((Packet) packet).getType() == RequestType.LoginRequest) {
            // every queued request is in the store too, and comes back with it
            synchronized (this) {
                queue.clear();
            }
            // After each login the stored requests are sent again and the stored appease state
            // uploaded; idle is set only afterwards, so the queue stays closed until then.
            RequestStore.replayStoredRequests(this);
            AppeaseState.sendStateDataToServer(this);
        }
        idle = true;
    }

    @Override
    public void addApp(AddAppRequest request) {
        // Stored before it is queued, as in each request method below, so a request lost with the
        // connection is replayed after the next login.
        RequestStore.saveAddAppRequest(request);
        AddAppList list = new AddAppList();
        list.apps.add(request);
        send(RequestType.AddAppRequest, list);
    }

    @Override
    public void deleteApp(int appId) {
        RequestStore.saveDeleteApp(appId);
        DeleteAppRequest request = new DeleteAppRequest();
        request.appIds.add(appId);
        send(RequestType.DeleteAppRequest, request);
    }

    @Override
    public void addTag(String tag, Set<Short> ids) {
        RequestStore.saveAddTag(tag, ids);
        send(RequestType.AddTagRequest, tagRequest(tag, ids));
    }

    @Override
    public void deleteTag(String tag, Set<Short> ids) {
        RequestStore.saveDeleteTag(tag, ids);
        send(RequestType.DeleteTagRequest, tagRequest(tag, ids));
    }

    private static TagRequest tagRequest(String tag, Set<Short> ids) {
        TagRequest request = new TagRequest();
        request.tag = tag;
        request.ids = ids;
        return request;
    }

    @Override
    public void clickMessage(ClickMessage click) {
        RequestStore.saveClick(click);
        send(RequestType.ClickMessageRequest, click);
    }

    @Override
    public void logStatistics(StatRequest stat) {
        RequestStore.saveStat(stat);
        send(RequestType.LogStatisticsRequest, stat);
    }

    @Override
    public void bindAlias(String alias, String token) {
        RequestStore.saveBindAlias(alias, token);
        send(RequestType.BindAliasRequest, aliasRequest(alias, token));
    }

    @Override
    public void unbindAlias(String alias, String token) {
        RequestStore.saveUnbindAlias(alias, token);
        send(RequestType.UnbindAliasRequest, aliasRequest(alias, token));
    }

    private static AliasRequest aliasRequest(String alias, String token) {
        AliasRequest request = new AliasRequest();
        request.alias = alias;
        request.token = token;
        return request;
    }

    @Override
    public void sendEvent(String key, String value) {
        AppeaseStateRecord record = new AppeaseStateRecord();
        record.fromJson(value);
        send(RequestType.EventStateRequest, record);
    }

    @Override
    public boolean addEvent(String key, String text) {
        boolean stored = RequestStore.putStringCommit(key, text);
        // Sent only when the commit to the store succeeded, so an event is never sent without a
        // stored copy.
        if (stored)
            sendEvent(key, text);
        return stored;
    }

    private void send(RequestType type, JsonModel body) {
        sendPacket(Packet.create(type, body));
    }

    /**
     * Queues the packet; it is sent when the connection is idle.
     */
    @Override
    public synchronized void sendPacket(Packet packet) {
        if (packet != null) {
            queue.add(packet);
            // Wakes the loop if it waits in waitForWork, so the packet goes out without the 100 ms
            // delay.
            notifyAll();
        }
    }
}
