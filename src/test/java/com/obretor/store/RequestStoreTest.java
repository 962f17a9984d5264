/*
 * Tests RequestStore's plugin update check against a local UpdateServer that serves one version 3
 * plugin jar from a temporary folder. It also tests RequestStore's backup, restore and replay of
 * stored tag and alias requests. Each update test calls checkUpdate or register, then reads the
 * saved plugin version, the plugin_path kept in the "com.obretor.push" preferences and the next
 * scheduled alarm. tearDown stops the server so that the next test can bind UpdateServer's fixed
 * port again.
 */
package com.obretor.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;

import com.obretor.SdkTestSupport;
import com.obretor.push.PluginVersions;
import com.obretor.push.RequestHandler;
import com.obretor.stub.UpdateServer;
import com.obretor.util.SdkUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestStoreTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * These are the plugin's bytes: the saved file must equal them, and the update server computes
     * its sign from the file when it starts.
     */
    private final byte[] plugin = "plugin version 3".getBytes();
    private File folder;
    private HttpServer server;

    /**
     * The SDK is started before the update server, so the check its start runs finds none.
     */
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startOffline();
        folder = Files.createTempDirectory("updates").toFile();
        // UpdateServer takes the version from the file name, so this jar is offered as version 3.
        Files.write(new File(folder, "obretor_plugin_v3.jar").toPath(), plugin);
        server = UpdateServer.start(folder);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private SharedPreferences saved() {
        return context.getSharedPreferences("com.obretor.push", 0);
    }

    @Test
    public void checkUpdateFetchesANewerPluginAndIsSkippedWithinTheWindow() throws Exception {
        // The first check downloads the v3 jar. The test then expects version 3 recorded, a saved
        // file with the same bytes and an alarm scheduled.
        RequestStore.checkUpdate(false);
        assertEquals(3, PluginVersions.getPluginVersion(context));
        assertArrayEquals(plugin, Files.readAllBytes(new File(saved().getString("plugin_path", "")).toPath()));
        AlarmManager alarms = (AlarmManager) context.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // The server is restarted because UpdateServer builds its check answer only at start, so a
        // v4 jar added to the folder is offered only after a restart.
        server.stop(0);
        Files.write(new File(folder, "obretor_plugin_v4.jar").toPath(), plugin);
        server = UpdateServer.start(folder);
        RequestStore.checkUpdate(false);
        // The version stays 3, which shows that the second check, made right after the first, did
        // not install the newer jar.
        assertEquals(3, PluginVersions.getPluginVersion(context));
    }

    @Test
    public void aWrongSignSavesNothing() throws Exception {
        // The jar is overwritten after the server has started, so the sign it serves still matches
        // the old bytes and not the downloaded file. The test expects nothing saved: version 0 and
        // no plugin_path.
        Files.write(new File(folder, "obretor_plugin_v3.jar").toPath(), "changed".getBytes());
        RequestStore.checkUpdate(false);
        assertEquals(0, PluginVersions.getPluginVersion(context));
        assertNull(saved().getString("plugin_path", null));
    }

    @Test
    public void registerMakesTheCheckInTheBackground() throws Exception {
        // The version is read only after SdkTestSupport.drainTasks, because register does not
        // finish the check itself.
        RequestStore.register();
        SdkTestSupport.drainTasks();
        assertEquals(3, PluginVersions.getPluginVersion(context));
    }

    @Test
    public void backupRestoredOnAClearedStoreReplaysTheSameRequests() {
        RequestStore.saveAddTag("news", SdkUtils.parseShortSet("1,2"));
        RequestStore.saveBindAlias("alice", "t1");
        // The backup holds the tag and the alias. Restoring "{}" empties the store, as the next
        // assertion shows.
        String backup = RequestStore.getAllAsJson();
        RequestStore.restoreAll("{}");
        assertEquals("{}", RequestStore.getAllAsJson());

        RequestStore.restoreAll(backup);
        List<String> calls = new ArrayList<String>();
        // A dynamic proxy of RequestHandler records each call as the method name plus
        // Arrays.toString of its arguments and returns null. For example, the tag call becomes
        // addTag[news, [1, 2]].
        RequestStore.replayStoredRequests((RequestHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RequestHandler.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                }));
        // The test uses contains because it fixes no replay order, only that each stored request
        // is replayed exactly once.
        assertEquals(2, calls.size());
        assertTrue(calls.contains("addTag[news, [1, 2]]"));
        assertTrue(calls.contains("bindAlias[alice, t1]"));
    }
}
