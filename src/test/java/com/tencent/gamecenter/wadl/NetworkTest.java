/*
 * Switches the harness network while a slow download runs. Leaving wifi pauses the task with
 * status 5 and marks it as paused by the wifi loss, and returning to wifi lets it finish. A
 * wifi-only task started on mobile data pauses itself.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WadlTaskManager;

/** Mobile data or no connection pauses wifi downloads; wifi resumes them; a wifi-only task pauses itself. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void wifiDownloadsPauseOffWifiAndResumeOnIt() throws Exception {
        try (FileServer server = new FileServer(200 * 1024)) {
            // A slow server keeps the task downloading when the network changes.
            server.slowMs = 100;
            WadlHarness host = new WadlHarness();
            host.download("601", 2, server.url("/file.apk"));
            host.awaitEvent("601", 1004);

            WadlHarness.setNetwork("mobile");
            // The pause arrives as event 1006 with status 5.
            assertEquals(5, host.awaitEvent("601", 1006).taskStatus);
            assertTrue(WadlTaskManager.getInstance().getTaskByAppId("601").isPausedByWifiDisconnected);

            host.sleep(600);
            server.slowMs = 0;
            // The delay is removed before wifi returns so the resumed download completes quickly.
            WadlHarness.setNetwork("wifi");
            host.awaitEvent("601", 1008);

            // on mobile data a task with flag 8 (wifi only) pauses itself once it starts
            host.sleep(1100);
            WadlHarness.setNetwork("mobile");
            server.slowMs = 100;
            // Flags 2 | 8: every status, and the task may download only on wifi.
            host.download("602", 2 | 8, server.url("/file.apk"));
            host.awaitEvent("602", 1006);
            WadlTask task = WadlTaskManager.getInstance().getTaskByAppId("602");
            assertEquals(5, task.getTaskStatus());
        }
    }
}
