/*
 * Downloads two resource packs for app 401 through doDownloadAction with params.isResource. It
 * checks where each pack lands, that app queries leave them out, and that WADLRES.db records them.
 * It also checks that a finished pack is not fetched again and that a fresh WadlResManager finds
 * it. count reads that database directly and read-only, so the checks see what was written to
 * disk. Each later request reuses appId 401 and relies on clear() so awaits and events see only
 * new commands.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;

import cooperation.wadl.ipc.WadlResult;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.WadlResManager;
import unnamed.WadlUtils;

/** doDownloadAction with params.isResource: the resource scheduler downloads and keeps game resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTest {

    private WadlHarness host;
    private FileServer server;

    /**
     * A null saveDir sends resSavePath with an empty value; the second pack uses this and lands
     * under WadlUtils.getResFilePath(appId) instead of the given directory.
     */
    private void downloadRes(String appId, int index, String saveDir) throws Exception {
        host.send("doDownloadAction", "appId=" + appId, "params.appId=" + appId, "params.isResource=true",
                "params.resUrl=" + server.url("/file.apk"), "params.resName=pack" + index, "params.resFileName=pack"
                        + index + ".bin", "params.resIndex=" + index, "params.resMd5=abc", "params.resVersionCode=7",
                "params.flags=2", saveDir == null ? "params.resSavePath=" : "params.resSavePath=" + saveDir);
    }

    /**
     * Returns the first column of the first row, so sql must be an aggregate such as count(*) that
     * always yields exactly one row.
     */
    private static long count(String sql, String... args) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("WADLRES.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void resourcesDownloadOnceAndComeBackAfterARestart() throws Exception {
        server = new FileServer(64 * 1024);
        try {
            host = new WadlHarness();
            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "res");
            downloadRes("401", 1, dir.getPath());
            WadlResult done = host.awaitEvent("401", 1008);
            assertEquals(new File(dir, "pack1.bin").getPath(), done.downloadFilePath);
            assertArrayEquals(server.body, Files.readAllBytes(new File(dir, "pack1.bin").toPath()));

            host.clear();
            downloadRes("401", 2, null);
            WadlResult second = host.awaitEvent("401", 1008);
            assertEquals(new File(WadlUtils.getResFilePath("401"), "pack2.bin").getPath(), second.downloadFilePath);
            // Gives the service time to record both packs in WADLRES.db before the checks below
            // read it: two res_detail rows at status 6 and one app_summary row for 401.
            host.sleep(200);

            // app queries do not show resources; WADLRES.db follows them
            host.send("doQueryAllTask");
            assertEquals(0, host.await("Wadl_Reverse_QnQureyAllTask").queryResult().size());
            assertEquals(2, count("select count(*) from res_detail where appId=? and status=6", "401"));
            assertEquals(1, count("select count(*) from app_summary where appId=?", "401"));

            // a finished resource is not downloaded again
            host.clear();
            downloadRes("401", 1, dir.getPath());
            // A fixed one-second wait, because the check is that no status change for 401 arrives
            // at all.
            host.sleep(1000);
            assertTrue(host.events("401").isEmpty());

            // a new process knows its resources again
            WadlTask restored = new WadlResManager(RuntimeEnvironment.getApplication()).findTask("401_1");
            assertNotNull(restored);
            assertEquals(6, restored.getTaskStatus());
            assertTrue(restored.getWadlParams().isResource);
        } finally {
            server.close();
        }
    }
}
