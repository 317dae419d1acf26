/*
 * Runs one task through a finished download and then a delete, all through the harness. It checks
 * that the stored row, the APK file and the task list are all gone afterwards. A second download
 * of the same appId must then complete again, while the process keeps a single callback thread.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cooperation.wadl.ipc.WadlResult;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** doDeleteAction removes the task, its row and its file; a new download of it starts clean. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    @Test
    public void deleteRemovesTheTaskTheRowAndTheFile() throws Exception {
        try (FileServer server = new FileServer(100 * 1024)) {
            WadlHarness host = new WadlHarness();
            host.download("103", 2, server.url("/file.apk"));
            WadlResult done = host.awaitEvent("103", 1008);
            // The pause lets the row write finish before the row is read, so the not-null check is
            // not racing it.
            host.sleep(200);
            assertNotNull(host.row("103"));

            host.send("doDeleteAction", "appId=103");
            WadlResult deleted = host.awaitEvent("103", 1007);
            // A delete reports event 1007 carrying status 12, the status other tests also expect
            // for a removed task.
            assertEquals(12, deleted.taskStatus);
            host.sleep(200);
            assertNull(host.row("103"));
            assertFalse(new File(done.downloadFilePath).exists());
            host.send("doQueryAllTask");
            assertEquals(0, host.await("Wadl_Reverse_QnQureyAllTask").queryResult().size());

            // downloading it again makes a new listener bridge, but no second callback thread
            host.clear();
            host.download("103", 2, server.url("/file.apk"));
            host.awaitEvent("103", 1008);
            // Counts live threads by exact name; two would mean each new bridge started its own
            // callback thread.
            assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().equals("WadlTaskListenerBridge.Tread")).count());
        }
    }
}
