package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cooperation.wadl.ipc.WadlResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.WadlTaskManager;
import unnamed.WadlUtils;

/** doDownloadAction, doPauseAction, doResumeAction and doDeleteAction through the binder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private FileServer server;
    private WadlHarness host;

    @Before
    public void setUp() throws Exception {
        server = new FileServer(300 * 1024);
        host = new WadlHarness();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void download(String appId, int flags, String path) throws Exception {
        host.send("doDownloadAction", "appId=" + appId, "params.appId=" + appId, "params.apkUrl=" + server.url(path),
                "params.packageName=com.example." + appId, "params.appName=App " + appId, "params.versionCode=3",
                "params.via=shelf", "params.flags=" + flags);
    }

    private List<WadlResult> events(String appId) {
        List<WadlResult> out = new ArrayList<>();
        for (WadlHarness.Received r : host.all("Wadl_Reverse_onWadlTaskStatusChanged")) {
            if (appId.equals(r.result().wadlParams.appId)) {
                out.add(r.result());
            }
        }
        return out;
    }

    /** The row of appId in WADLTASK.db as {status, downloadSize}, or null. */
    private static long[] row(String appId) {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("WADLTASK.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select status, downloadSize from TASKS where appId=?", new String[]{appId})) {
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1)} : null;
        }
    }

    @Test
    public void downloadGoesThroughEveryStatusToTheSavedFile() throws Exception {
        download("101", 2, "/file.apk");
        WadlResult done = host.awaitEvent("101", 1008);
        host.await("WADL.REVERSE_START_MONITOR_CMD");

        assertEquals(6, done.taskStatus);
        assertEquals(0, done.errCode);
        assertEquals(new File(WadlUtils.getApkDownloadDir(), "wadl_101_3.apk").getPath(), done.downloadFilePath);
        assertArrayEquals(server.body, Files.readAllBytes(new File(done.downloadFilePath).toPath()));

        int[][] expected = {{1001, 3}, {1003, 2}, {1002, 13}, {1004, 4}, {1008, 6}};
        List<WadlResult> seen = events("101");
        int at = 0;
        for (WadlResult r : seen) {
            if (at < expected.length && r.event == expected[at][0]) {
                assertEquals("status of " + r.event, expected[at][1], r.taskStatus);
                if (r.event == 1002) {
                    assertEquals(server.body.length, r.fileSize);
                }
                at++;
            }
        }
        assertEquals("events in order " + seen, expected.length, at);
        long last = -1;
        for (WadlResult r : seen) {
            if (r.event == 1004) {
                assertTrue(r.downloadFileSize >= last);
                last = r.downloadFileSize;
            }
        }
        assertEquals(server.body.length, last);
        assertEquals(6, row("101")[0]);
    }

    @Test
    public void pauseKeepsThePartialFileAndResumeFinishesIt() throws Exception {
        server.slowMs = 30;
        download("102", 2, "/file.apk");
        host.awaitEvent("102", 1004);
        host.send("doPauseAction", "appId=102");
        WadlResult paused = host.awaitEvent("102", 1006);
        assertEquals(5, paused.taskStatus);
        File partial = new File(WadlUtils.getApkDownloadDir(), "wadl_102_3.apk");
        assertTrue(partial.exists());
        assertTrue(partial.length() < server.body.length);

        server.slowMs = 0;
        host.send("doResumeAction", "appId=102");
        WadlResult done = host.awaitEvent("102", 1008);
        assertArrayEquals(server.body, Files.readAllBytes(new File(done.downloadFilePath).toPath()));
    }

    @Test
    public void deleteRemovesTheTaskTheRowAndTheFile() throws Exception {
        download("103", 2, "/file.apk");
        WadlResult done = host.awaitEvent("103", 1008);
        host.sleep(300);
        assertNotNull(row("103"));

        host.send("doDeleteAction", "appId=103");
        WadlResult deleted = host.awaitEvent("103", 1007);
        assertEquals(12, deleted.taskStatus);
        host.sleep(300);
        assertEquals(null, row("103"));
        assertFalse(new File(done.downloadFilePath).exists());
        host.send("doQueryAllTask");
        for (WadlResult r : host.await("Wadl_Reverse_QnQureyAllTask").queryResult()) {
            assertFalse("103".equals(r.wadlParams.appId));
        }
    }

    @Test
    public void aMissingFileFailsWithTheDownloaderCode() throws Exception {
        download("104", 2, "/missing.apk");
        WadlResult failed = host.awaitEvent("104", 1005);
        assertEquals(7, failed.taskStatus);
        assertEquals(404, failed.errCode);
    }

    @Test
    public void withoutFlag2OnlyTheFinalStatusesReachTheClient() throws Exception {
        download("105", 0, "/file.apk");
        host.awaitEvent("105", 1008);
        host.sleep(300);
        for (WadlResult r : events("105")) {
            assertTrue("status " + r.taskStatus, r.taskStatus == 6 || r.taskStatus == 9 || r.taskStatus == 11
                    || r.taskStatus == 12);
        }
    }

    @Test
    public void aSecondDownloadOfTheSameAppReusesItsTask() throws Exception {
        server.slowMs = 30;
        download("106", 2, "/file.apk");
        host.awaitEvent("106", 1004);
        host.send("doDownloadAction", "appId=106", "params.appId=106", "params.apkUrl=" + server.url("/file.apk"),
                "params.versionCode=3", "params.appName=Renamed", "params.flags=2");
        host.sleep(300);
        int count = 0;
        for (Object t : WadlTaskManager.getInstance().getTasks()) {
            if ("106".equals(((com.tencent.gamecenter.wadl.dlmgr.WadlTask) t).getAppId())) {
                count++;
                assertEquals("Renamed", ((com.tencent.gamecenter.wadl.dlmgr.WadlTask) t).getWadlParams().appName);
                assertEquals("com.example.106", ((com.tencent.gamecenter.wadl.dlmgr.WadlTask) t).getWadlParams().packageName);
            }
        }
        assertEquals(1, count);
        host.send("doDeleteAction", "appId=106");
        host.awaitEvent("106", 1007);
    }
}
