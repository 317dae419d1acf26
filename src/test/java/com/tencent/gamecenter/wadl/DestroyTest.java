/*
 * Starts one download that posts a notification, destroys the service controller, and then checks
 * three things: the notification is gone, the 10-second idle check never ends the process, and a
 * message pushed into the old service reaches no client.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

/** Destroy drops the callbacks, clears pending messages and cancels every task's notification. */
@RunWith(RobolectricTestRunner.class)
public class DestroyTest {

    @Test
    public void destroyLeavesNothingBehind() throws Exception {
        try (FileServer server = new FileServer(64 * 1024)) {
            WadlHarness host = new WadlHarness();
            // Flags 2 | 4 ask for every status callback plus a notification, so exactly one
            // notification exists before destroy.
            host.download("702", 2 | 4, server.url("/file.apk"));
            host.awaitEvent("702", 1008);
            host.sleep(300);
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(nm).size());
            // The service is kept before destroy so a reverse command can still be pushed into it
            // afterwards.
            WadlRemoteService service = host.controller.get();

            host.controller.destroy();
            // Clearing here makes the final names() check see only what arrived after destroy.
            host.clear();
            assertEquals(0, shadowOf(nm).size());
            // the idle check no longer comes (it would end the process), and no callback hears the service
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            service.sendReverseActionCommand("Wadl_Reverse_QnQureyAllTask", new Bundle());
            host.idle();
            // The sleep between two idles gives a reply sent from another thread time to reach the
            // main looper before the checks.
            Thread.sleep(200);
            host.idle();
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));
            assertTrue(host.names().isEmpty());
        }
    }
}
