/*
 * Walks four install paths with a real test APK. Flag 1 installs on completion. A missing file
 * fails with status 14 and errCode 100. Flag 32 checks the signature against apkSign and deletes
 * the task when it does not match. Flag 64 with the store app installed asks the client to install
 * through it, and the system installer follows 5 seconds later.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cooperation.wadl.ipc.WadlResult;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.WadlTaskManager;

/** Auto-install, a missing file, the signature check and the store-app install. */
@RunWith(RobolectricTestRunner.class)
public class InstallRulesTest {

    @Test
    public void eachInstallPathEndsAsTheCodeSays() throws Exception {
        try (FileServer server = new FileServer(InstallTest.apkBytes(5))) {
            WadlHarness host = new WadlHarness();

            // flag 1: completion installs by itself
            host.download("971", 2 | 1, server.url("/file.apk"));
            host.awaitEvent("971", 1008);
            assertEquals(Intent.ACTION_VIEW, InstallTest.nextActivity(host).getAction());
            // Waits for the report with this id, which follows the install start.
            host.awaitReport("203646");

            // no file to install: status 14, errCode 100, event 2000
            host.download("972", 2, server.url("/missing.apk"));
            host.awaitEvent("972", 1005);
            host.send("doInstallAction", "appId=972", "params.appId=972", "params.flags=2");
            // An install with no file answers event 2000 rather than starting an installer.
            WadlResult failed = host.awaitEvent("972", 2000);
            assertEquals(14, failed.taskStatus);
            assertEquals(100, failed.errCode);

            // flag 32: the signature check with the given key fails, and the task and its file go
            host.send("doDownloadAction", "appId=973", "params.appId=973", "params.apkUrl=" + server.url("/file.apk"),
                    "params.packageName=com.example.973", "params.versionCode=3", "params.flags=35",
                    "params.apkSign=AAAAAAAAAAAAAAAAAAAAAA==");
            WadlResult done = host.awaitEvent("973", 1008);
            // The failed check deletes the task (1007) before the install failure (2000).
            host.awaitEvent("973", 1007);
            assertEquals(14, host.awaitEvent("973", 2000).taskStatus);
            assertNull(WadlTaskManager.getInstance().getTaskByAppId("973"));
            assertFalse(new File(done.downloadFilePath).exists());
            // No installer starts for a file that failed the check.
            assertNull(InstallTest.nextActivity(host));

            // flag 64 with the store app installed: the client installs through it, and 5 s later
            // the system installer takes over
            WadlHarness.install("com.tencent.android.qqdownloader", 7222130);
            // Flags 67 are 64 | 2 | 1.
            host.send("doDownloadAction", "appId=974", "params.appId=974", "params.apkUrl=" + server.url("/file.apk"),
                    "params.packageName=com.example.974", "params.versionCode=3", "params.flags=67");
            host.awaitEvent("974", 1008);
            String url = host.await("Wadl_Install_By_YYB").bundle.getString("yyb_install_url");
            // The install URL names the target package.
            assertTrue(url.contains("pname=com.example.974"));
            assertNull(InstallTest.nextActivity(host));
            // No activity starts until 5 seconds pass; after that the system installer is
            // launched.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            host.idle();
            assertNotNull(InstallTest.nextActivity(host));
        }
    }
}
