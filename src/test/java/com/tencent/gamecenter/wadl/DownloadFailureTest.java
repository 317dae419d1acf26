/*
 * Covers failed downloads. With no flags, a 404 for one task is never reported and only the
 * completed status reaches the client for the other. With flag 2, the failure arrives as event
 * 1005 carrying status 7 and the HTTP code as errCode. A second test checks the status-to-notify
 * rule directly on a WadlTask.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A URL that answers 404 fails the task; without flag 2 only the final statuses reach the page. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFailureTest {

    @Test
    public void aMissingFileFailsWithTheDownloaderCode() throws Exception {
        try (FileServer server = new FileServer(1024)) {
            WadlHarness host = new WadlHarness();
            // Flags 0: only final statuses are forwarded, and a failure is not one of them.
            host.download("104", 0, server.url("/missing.apk"));
            host.download("105", 0, server.url("/file.apk"));
            host.awaitEvent("105", 1008);
            // Waiting after 105 completes gives any late event for 104 time to arrive, so the
            // empty check below means something.
            host.sleep(500);
            // without flag 2 neither the failure (7) nor the steps before completion reach the client
            assertTrue(host.events("104").isEmpty());
            // Every event seen for 105 must carry status 6, the only forwarded status on this
            // path.
            for (WadlResult r : host.events("105")) {
                assertEquals(6, r.taskStatus);
            }

            host.download("106", 2, server.url("/missing.apk"));
            WadlResult failed = host.awaitEvent("106", 1005);
            assertEquals(7, failed.taskStatus);
            assertEquals(404, failed.errCode);
        }
    }

    @Test
    public void onlyFinalStatusesNotifyThePageWithoutFlag2() {
        WadlTask task = new WadlTask(new WadlParams("107", "p"));
        for (int status = 0; status <= 14; status++) {
            task.setTaskStatus(status);
            // The expected set is exactly 6, 9, 11 and 12; for example, status 4 (progress) and 7
            // (failure) stay silent.
            boolean notifies = status == 6 || status == 9 || status == 11 || status == 12;
            assertEquals("status " + status, notifies, task.isNotifyH5Page());
        }
        // Flag 2 makes a non-final status notify too, shown here with 4.
        task.getWadlParams().flags = 2;
        task.setTaskStatus(4);
        assertTrue(task.isNotifyH5Page());
    }
}
