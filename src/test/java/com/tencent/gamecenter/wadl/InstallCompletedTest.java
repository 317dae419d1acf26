/*
 * Exercises what happens when the system reports that a package was installed or uninstalled. The
 * claiming task moves to installed, a version mismatch falls back to a bare result, and an
 * uninstall deletes the task. An appId dropped at reload is still remembered for its package.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cooperation.wadl.ipc.WadlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WadlTaskManager;

/** doInstallAppCompleted moves a finished task to installed; doUninstallAppCompleted deletes it. */
@RunWith(RobolectricTestRunner.class)
public class InstallCompletedTest {

    @Test
    public void installedThenUninstalled() throws Exception {
        // Serves the test APK built with versionCode 5, so the completed file's version is known.
        try (FileServer server = new FileServer(InstallTest.apkBytes(5))) {
            WadlHarness host = new WadlHarness();
            // The raw command form is used to set the package name and versionCode, which the
            // download helper does not pass.
            host.send("doDownloadAction", "appId=961", "params.appId=961", "params.apkUrl=" + server.url("/file.apk"),
                    "params.packageName=com.example.game", "params.versionCode=5", "params.flags=2");
            host.awaitEvent("961", 1008);

            // another version installed: no task claims it, so the appId found by package is reported
            // from a bare task, and the task stays complete
            WadlHarness.install("com.example.game", 4);
            host.clear();
            host.send("doInstallAppCompleted", "packageName=com.example.game");
            WadlResult fallback = host.awaitEvent("961", 2002);
            assertEquals(9, fallback.taskStatus);
            // The fallback result comes from a bare task built from the appId alone, so its
            // versionCode is 0.
            assertEquals(0, fallback.wadlParams.versionCode);
            // The unclaimed install leaves the stored task at 6 (downloaded).
            assertEquals(6, WadlTaskManager.getInstance().getTaskByAppId("961").taskStatus);

            // Now the installed version matches 5, so the task itself reports status 9.
            WadlHarness.install("com.example.game", 5);
            host.clear();
            host.send("doInstallAppCompleted", "packageName=com.example.game");
            WadlResult installed = host.awaitEvent("961", 2002);
            assertEquals(9, installed.taskStatus);
            assertEquals(5, installed.wadlParams.versionCode);

            host.send("doUninstallAppCompleted", "packageName=com.example.game");
            // An uninstall ends like a delete: event 1007 with status 12, and the task is gone.
            assertEquals(12, host.awaitEvent("961", 1007).taskStatus);
            assertNull(WadlTaskManager.getInstance().getTaskByAppId("961"));

            // a removed installed task leaves its appId for the package: a later install reports it
            host.send("doDownloadAction", "appId=962", "params.appId=962", "params.apkUrl=" + server.url("/file.apk"),
                    "params.packageName=com.example.other", "params.versionCode=5", "params.flags=2");
            host.awaitEvent("962", 1008);
            // The status is forced to 9 while the package is not installed, the case where
            // checkStatus answers 0.
            WadlTaskManager.getInstance().getTaskByAppId("962").setTaskStatus(9);
            host.send("doInitWadlTaskManager");
            host.sleep(300);
            // After the reload the task is no longer held.
            assertNull(WadlTaskManager.getInstance().getTaskByAppId("962"));
            host.send("doInstallAppCompleted", "packageName=com.example.other");
            // The later install is still reported under 962, found by package name.
            assertEquals(9, host.awaitEvent("962", 2002).taskStatus);
        }
    }
}
