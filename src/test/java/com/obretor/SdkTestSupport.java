/*
 * Gives the tests one fixed AppInfo and starts the SDK against a chosen local port. It waits on
 * the SDK either by queueing a marker task behind its background work or by polling a condition.
 */
package com.obretor;

import static org.junit.Assert.fail;

import com.obretor.push.AppInfo;
import com.obretor.push.PushConnection;
import com.obretor.push.PushHelper;
import com.obretor.store.RequestStore;
import com.obretor.util.TaskRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: this app's AppInfo, a start of the SDK, and waiting for its threads.
 */
public final class SdkTestSupport {

    private static AppInfo app() {
        AppInfo app = new AppInfo();
        app.appId = 7;
        app.appKey = "key7";
        app.channel = "store";
        // The package comes from the Robolectric application, so it matches the app the SDK runs
        // in.
        app.packageName = RuntimeEnvironment.getApplication().getPackageName();
        return app;
    }

    /**
     * Starts the SDK on this test's application, with the push server at port, and waits for the
     * store's update check that the start runs.
     */
    public static PushConnection start(int port) throws InterruptedException {
        PushConnection connection =
                PushHelper.start(RuntimeEnvironment.getApplication(), app(), "127.0.0.1", port);
        drainTasks();
        return connection;
    }

    /**
     * Starts the SDK with no push server, then empties the request store.
     */
    public static PushConnection startOffline() throws Exception {
        // A freshly closed port has no listener, so connecting to it is refused.
        PushConnection connection = start(closedPort());
        RequestStore.restoreAll("{}");
        return connection;
    }

    public static int closedPort() throws IOException {
        // Port 0 lets the system pick a free port, and closing the socket frees it again.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void drainTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The executor has one thread, so this countdown runs only after every task queued before
        // it; the wait gives up after 10 seconds without failing.
        TaskRunner.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, then fail throws an AssertionError naming what
        // was awaited.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
