/*
 * Checks AppeaseState in three ways. Stored states are written to a numbered file in the app's
 * files directory and later reach the push server with per-key counts. Invalid input is refused.
 * Action results go out as a broadcast bound to this package.
 */
package com.obretor.appease;

import static com.obretor.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obretor.SdkTestSupport;
import com.obretor.log.Logger;
import com.obretor.stub.PushServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppeaseStateTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void statesReachTheHostFileAndTheServerWithTheirCounts() throws Exception {
        // No server is listening, so the three states stay stored locally.
        SdkTestSupport.startOffline();
        assertTrue(AppeaseState.sendStateDataToHost(context, "launch", 5, 1));
        assertTrue(AppeaseState.sendStateDataToHost(context, "launch", 5, 1));
        assertTrue(AppeaseState.sendStateDataToHost(context, "share", 5, 1));
        // Runs the work posted to the main looper before the files are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Only names made of digits count; exactly one such file must exist and hold data.
        File[] files = context.getFilesDir().listFiles(f -> f.getName().matches("\\d+"));
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);

        try (PushServer server = new PushServer(0)) {
            SdkTestSupport.start(server.getPort());
            // Waits for a packet whose text starts with 4 and carries launch counted twice and
            // share counted once, both under key 1.
            await("event state", () -> server.received.stream().anyMatch(p -> p.startsWith("4 ")
                    && p.contains("\"key\":\"launch\",\"counts\":{\"1\":2}")
                    && p.contains("\"key\":\"share\",\"counts\":{\"1\":1}")));
        }
    }

    @Test
    public void emptyKeyOrZeroCodeIsRefused() {
        // An empty key or a code of 0 returns false and broadcasts nothing.
        assertFalse(AppeaseState.sendStateDataToHost(context, "", 5, 1));
        assertFalse(AppeaseState.sendStateDataToHost(context, "launch", 0, 1));
        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
    }

    @Test
    public void actionResultDeliversItsFieldsAndAnEmptyIdSendsNothing() {
        // An empty id sends nothing, so only the second call's broadcast appears.
        AppeaseState.sendActionResult(context, 3, "", "ignored");
        AppeaseState.sendActionResult(context, 2, "a1", "done");
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        Intent result = broadcasts.get(0);
        assertEquals(Logger.ACTION_RESULT, result.getAction());
        assertEquals(context.getPackageName(), result.getPackage());
        assertEquals("easeaction_state_result", result.getStringExtra("type"));
        assertEquals(2, result.getIntExtra("code", 0));
        assertEquals("a1", result.getStringExtra("id"));
        assertEquals("done", result.getStringExtra("message"));
    }
}
