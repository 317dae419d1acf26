/*
 * Seeds WADLTASK.db and the package manager before WadlHarness starts the service, then checks
 * which of five rows survive the start. 501 is recent and interrupted; 502 was created more than
 * 24 hours ago; 503 is installed but its package is absent. 504 and 505 are downloaded with APKs
 * of versionCode 5 and 6, while version 5 is installed. It then installs version 6 and sends
 * doInitWadlTaskManager, expecting 505 to be removed together with its file. All seeding happens
 * before the harness is built, because the checks concern what the start does with rows already
 * there.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WadlTaskManager;
import unnamed.WadlUtils;

/** Rows an earlier process left in WADLTASK.db come back on start, on wifi; invalid ones go. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    @Test
    public void unfinishedRowsRestartOnWifiAndInvalidRowsAreRemoved() throws Exception {
        try (FileServer server = new FileServer(64 * 1024)) {
            long now = System.currentTimeMillis();
            String dir = WadlUtils.getApkDownloadDir();
            WadlHarness.install("com.example.game", 5);
            WadlHarness.storeRow("501", "com.example.a", 4, 2, server.url("/file.apk"), null, now);
            // Created 25 hours back, one hour past the 24-hour limit the test relies on.
            WadlHarness.storeRow("502", "com.example.b", 2, 2, server.url("/file.apk"), null, now - 25 * 3600 * 1000L);
            File gone = WadlHarness.apk(5, new File(dir, "gone.apk"));
            // Rows 503 to 505 have an empty url and a path to an APK copy; each removal is checked
            // on the task, and for some also on the row and the file.
            WadlHarness.storeRow("503", "com.example.gone", 9, 2, "", gone.getPath(), now);
            File same = WadlHarness.apk(5, new File(dir, "same.apk"));
            WadlHarness.storeRow("504", "com.example.game", 6, 2, "", same.getPath(), now);
            File newer = WadlHarness.apk(6, new File(dir, "newer.apk"));
            WadlHarness.storeRow("505", "com.example.game", 6, 2, "", newer.getPath(), now);

            WadlHarness host = new WadlHarness();
            // an interrupted row downloads again on wifi
            host.awaitEvent("501", 1008);
            // one created more than 24 h ago stays paused
            WadlTask old = WadlTaskManager.getInstance().getTaskByAppId("502");
            assertEquals(5, old.getTaskStatus());
            // The iconUrl that storeRow wrote must come back with the restored task.
            assertEquals("http://127.0.0.1/icons/502.png", old.getWadlParams().iconUrl);
            // installed (9) but no longer on the device, and downloaded (6) but not newer: removed
            assertNull(WadlTaskManager.getInstance().getTaskByAppId("503"));
            assertNull(host.row("503"));
            assertFalse(gone.exists());
            assertNull(WadlTaskManager.getInstance().getTaskByAppId("504"));
            assertFalse(same.exists());
            assertNotNull(WadlTaskManager.getInstance().getTaskByAppId("505"));

            // doInitWadlTaskManager checks again: 6 is now installed
            WadlHarness.install("com.example.game", 6);
            host.send("doInitWadlTaskManager");
            // A fixed wait, since the check is that 505 has gone; 501's row must still exist
            // afterwards.
            host.sleep(300);
            assertNull(WadlTaskManager.getInstance().getTaskByAppId("505"));
            assertNull(host.row("505"));
            assertFalse(newer.exists());
            assertTrue(host.row("501") != null);
        }
    }
}
