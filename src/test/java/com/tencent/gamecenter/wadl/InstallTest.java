/*
 * Checks that doInstallAction opens the saved APK with the system installer, sets the source extra
 * and sends the install report. Downloading a finished app again reuses the file unless it has
 * been deleted. doUpdateTaskSign changes a task's apkSign but ignores an empty value. The two
 * static helpers are shared with the other install tests.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;

import cooperation.wadl.ipc.WadlResult;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.WadlTaskManager;

/** doInstallAction starts the system installer; a second download of a finished app installs it again. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    /**
     * Reads game-<versionCode>.apk from the folder named by the wadl.test.apk system property. A
     * missing property or file makes the read throw.
     */
    static byte[] apkBytes(int versionCode) throws Exception {
        return Files.readAllBytes(new File(System.getProperty("wadl.test.apk"), "game-" + versionCode + ".apk").toPath());
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 seconds), idling the looper each round. It
     * returns the first started activity, or null if none appears.
     */
    static Intent nextActivity(WadlHarness host) throws Exception {
        for (int i = 0; i < 100; i++) {
            host.idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void installStartsTheSystemInstaller() throws Exception {
        try (FileServer server = new FileServer(apkBytes(5))) {
            WadlHarness host = new WadlHarness();
            host.download("951", 2, server.url("/file.apk"));
            WadlResult done = host.awaitEvent("951", 1008);
            host.sleep(200);
            // Flag 2 alone has no auto-install, so a finished download starts nothing.
            assertNull(nextActivity(host));

            host.send("doInstallAction", "appId=951", "params.appId=951", "params.flags=2");
            host.awaitReport("203646");
            // A successful install start sends no event 2001.
            assertTrue(host.events("951").stream().noneMatch(r -> r.event == 2001));
            Intent install = nextActivity(host);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The installer is pointed at the saved file by a file URI.
            assertEquals(Uri.fromFile(new File(done.downloadFilePath)), install.getData());
            assertEquals("biz_src_zf_games", install.getStringExtra("big_brother_source_key"));

            // downloaded before and still there: no new download, 1008 again and the install
            host.clear();
            host.download("951", 2, server.url("/file.apk"));
            host.awaitEvent("951", 1008);
            host.awaitReport("203646");
            // No 1001 anywhere means the existing file was reused instead of being downloaded
            // again.
            assertTrue(host.all("Wadl_Reverse_onWadlTaskStatusChanged").stream().noneMatch(r -> r.result().event == 1001));
            assertEquals(Intent.ACTION_VIEW, nextActivity(host).getAction());

            // the sign of a task changes with doUpdateTaskSign, and an empty one leaves it
            WadlTask task = WadlTaskManager.getInstance().getTaskByAppId("951");
            // Only the apkSign field is sent; the task object fetched above is read again
            // afterwards to see the change.
            host.send("doUpdateTaskSign", "appId=951", "params.apkSign=c2lnbg==");
            host.sleep(200);
            assertEquals("c2lnbg==", task.getWadlParams().apkSign);
            // An empty apkSign must leave the previous value in place.
            host.send("doUpdateTaskSign", "appId=951", "params.apkSign=");
            host.sleep(200);
            assertEquals("c2lnbg==", task.getWadlParams().apkSign);

            // with its file gone, a download starts again
            new File(done.downloadFilePath).delete();
            host.clear();
            host.download("951", 2, server.url("/file.apk"));
            host.awaitEvent("951", 1001);
            host.awaitEvent("951", 1008);
        }
    }
}
