/*
 * Downloads a 300 KiB file with flag 2 and checks that the saved file matches the served bytes
 * byte for byte. The ordered events must carry their statuses, progress must never decrease, and
 * the stored row must end with status 6 and the full size. Completion is followed by a request to
 * start monitoring.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cooperation.wadl.ipc.WadlResult;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WadlUtils;

/** doDownloadAction: the Halley stand-in downloads the APK and every status reaches the client. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void downloadGoesThroughEveryStatusToTheSavedFile() throws Exception {
        try (FileServer server = new FileServer(300 * 1024)) {
            WadlHarness host = new WadlHarness();
            host.download("101", 2, server.url("/file.apk"));
            WadlResult done = host.awaitEvent("101", 1008);
            host.await("WADL.REVERSE_START_MONITOR_CMD");

            assertEquals(6, done.taskStatus);
            assertEquals(0, done.errCode);
            // The saved path is fixed by the download dir and appId 101, so the test can name it
            // exactly.
            assertEquals(new File(WadlUtils.getApkDownloadDir(), "wadl_101_3.apk").getPath(), done.downloadFilePath);
            assertArrayEquals(server.body, Files.readAllBytes(new File(done.downloadFilePath).toPath()));

            // Pairs of event and expected status. They must appear in this order, but other
            // events, such as repeated 1004s, may sit between them.
            int[][] expected = {{1001, 3}, {1003, 2}, {1002, 13}, {1004, 4}, {1008, 6}};
            List<WadlResult> seen = host.events("101");
            int at = 0;
            long last = -1;
            for (WadlResult r : seen) {
                // The cursor only advances on the next expected event, so extra progress events
                // are skipped rather than failing the order.
                if (at < expected.length && r.event == expected[at][0]) {
                    assertEquals("status of " + r.event, expected[at][1], r.taskStatus);
                    at++;
                }
                if (r.event == 1002) {
                    // Event 1002 carries the total size taken from the server response.
                    assertEquals(server.body.length, r.fileSize);
                }
                if (r.event == 1004) {
                    // Progress sizes never go down, and the last one must equal the whole body,
                    // checked after the loop.
                    assertTrue(r.downloadFileSize >= last);
                    last = r.downloadFileSize;
                }
            }
            assertEquals("events in order " + seen, expected.length, at);
            assertEquals(server.body.length, last);
            host.sleep(200);
            // Row column 0 holds the status and column 1 the downloaded size.
            assertEquals(6, host.row("101")[0]);
            assertEquals(server.body.length, host.row("101")[1]);
        }
    }
}
