/*
 * Drives one app's download through WadlHarness and a FileServer: it starts the download, sends
 * doDownloadAction again with changed params while it runs, then pauses it. It then resumes with
 * slowMs set to 0 and compares the finished file with server.body byte for byte. The checks in
 * between read three things: the task list, the partial APK in the download directory and the
 * WADLTASK.db row. They all depend on the pause having reached the file and the database first.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;

import cooperation.wadl.ipc.WadlResult;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WadlTaskManager;
import unnamed.WadlUtils;

/** doPauseAction keeps the partial file, doResumeAction finishes it; a second download reuses the task. */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {

    @Test
    public void pauseKeepsThePartialFileAndResumeFinishesIt() throws Exception {
        try (FileServer server = new FileServer(300 * 1024)) {
            // Set before the download starts; the test needs the transfer still unfinished when
            // doPauseAction arrives, since the partial file must be shorter than server.body.
            server.slowMs = 200;
            WadlHarness host = new WadlHarness();
            host.download("102", 2, server.url("/file.apk"));
            host.awaitEvent("102", 1004);

            // A second request for app 102 carries appName Renamed but no packageName; the loop
            // below expects a single task for 102 whose name changed and whose packageName is
            // still the com.example.102 that host.download sent.
            host.send("doDownloadAction", "appId=102", "params.appId=102", "params.apkUrl=" + server.url("/file.apk"),
                    "params.versionCode=3", "params.appName=Renamed", "params.flags=2");
            host.sleep(200);
            int count = 0;
            for (WadlTask t : WadlTaskManager.getInstance().getTasks()) {
                if (t.getAppId().equals("102")) {
                    count++;
                    assertEquals("Renamed", t.getWadlParams().appName);
                    assertEquals("com.example.102", t.getWadlParams().packageName);
                }
            }
            assertEquals(1, count);

            host.send("doPauseAction", "appId=102");
            WadlResult paused = host.awaitEvent("102", 1006);
            assertEquals(5, paused.taskStatus);
            // The name is built from appId 102 and the versionCode 3 that both requests carry.
            File partial = new File(WadlUtils.getApkDownloadDir(), "wadl_102_3.apk");
            // Gives the pause time to reach the file and WADLTASK.db before length and row are
            // read; row(...)[0] is the status column.
            host.sleep(200);
            assertTrue(partial.exists());
            assertTrue(partial.length() > 0 && partial.length() < server.body.length);
            assertEquals(5, host.row("102")[0]);

            server.slowMs = 0;
            host.send("doResumeAction", "appId=102");
            WadlResult done = host.awaitEvent("102", 1008);
            assertArrayEquals(server.body, Files.readAllBytes(new File(done.downloadFilePath).toPath()));
        }
    }
}
