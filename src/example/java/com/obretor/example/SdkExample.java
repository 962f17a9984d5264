/*
 * Runs the SDK through one session under Robolectric: serve a plugin file, log in to a stub
 * PushServer, wait for the update check, add a tag, store appease state and log in again to upload
 * it, then open a landing page and let its timer close it. A wait that times out is printed as not
 * having come, and the run goes on rather than failing.
 */
package com.obretor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obretor.appease.AppeaseState;
import com.obretor.push.AppInfo;
import com.obretor.push.PluginVersions;
import com.obretor.push.PushConnection;
import com.obretor.push.PushHelper;
import com.obretor.push.RichpushActivity;
import com.obretor.stub.PushServer;
import com.obretor.stub.UpdateServer;
import com.obretor.util.SdkUtils;
import com.obretor.util.TaskRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK started as an app starts it, against the stub push and update servers, under
 * Robolectric. It prints what each step gives back. Not one of the tests: the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Tries up to 500 times at 20 ms, about 10 seconds; a timeout only adds " did not come" to the
     * printed line, so the run goes on.
     */
    private static void waitFor(String what, java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
            Thread.sleep(20);
        System.out.println("example: " + what + (done.getAsBoolean() ? "" : " did not come"));
    }

    @Test
    public void run() throws Exception {
        File updates = Files.createTempDirectory("updates").toFile();
        Files.write(new File(updates, "obretor_plugin_v2.jar").toPath(), "plugin 2".getBytes());
        UpdateServer.start(updates);
        // The server is closed when this block ends, before the landing page part; port 0 is
        // passed and the real port is read back with getPort.
        try (PushServer server = new PushServer(0)) {
            AppInfo info = new AppInfo();
            info.appId = 1;
            info.appKey = "example-key";
            info.channel = "example";
            info.packageName = app.getPackageName();

            PushConnection connection = PushHelper.start(app, info, "127.0.0.1", server.getPort());
            // Login is done once PushHelper holds a non-zero session id, which PushConnection sets
            // from the login answer.
            waitFor("logged in", () -> PushHelper.getSessionId() != 0);
            System.out.println("example: token " + PushHelper.getToken() + ", user id "
                    + PushHelper.getUserId() + ", session id " + PushHelper.getSessionId());

            // A latch counted down by a TaskRunner task: the plugin version is read only after
            // TaskRunner has run it.
            CountDownLatch checked = new CountDownLatch(1);
            TaskRunner.execute(checked::countDown);
            checked.await();
            System.out.println("example: update check saved plugin version "
                    + PluginVersions.getPluginVersion(app));

            connection.addTag("sports", SdkUtils.parseShortSet("1"));
            // Waits for the stub server to record an entry beginning with "8 " after the tag
            // request.
            waitFor("tag answered", () -> server.received.stream().anyMatch(p -> p.startsWith("8 ")));

            boolean sent = AppeaseState.sendStateDataToHost(app, "launch", 100, 1);
            // Runs what the send posted to the main looper, so its broadcasts reach their
            // receivers before the next login.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("example: appease state sent to the host: " + sent);
            // A second start logs in again, and after a login PushConnection uploads the stored
            // appease state.
            PushHelper.start(app, info, "127.0.0.1", server.getPort());
            waitFor("appease state uploaded after the next login",
                    () -> server.received.stream().anyMatch(p -> p.startsWith("4 ")));
        }

        // clickActionType 4 is RICHPUSH_LANDINGPAGE; delaySeconds 2 and showSkip 1 ask for a
        // two-second page with the skip text shown.
        Intent intent = new Intent(app, RichpushActivity.class).putExtra("RICHPUSH_ENTITY_JSON",
                "{\"clickActionType\":4,\"title\":\"Welcome\",\"delaySeconds\":2,\"showSkip\":1}");
        Activity landing = Robolectric.buildActivity(RichpushActivity.class, intent).setup().get();
        int skip = app.getResources().getIdentifier("obretor_rp_tv_jump", "id", app.getPackageName());
        System.out.println("example: landing page shows '"
                + ((TextView) landing.findViewById(skip)).getText() + "'");
        // Advancing the main looper two seconds runs the timers posted on it, the landing page
        // timeout among them, which clicks the skip text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("example: landing page closed after its time: " + landing.isFinishing());
    }
}
