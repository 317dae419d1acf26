/*
 * Leaves a posted notification and a WADLTASK.db row for app 511 before any service exists, then
 * starts the service on mobile data. It checks that the restored task is at status 5 with
 * isPausedByWifiDisconnected set and that no notification is left. It then switches to wifi and
 * waits for event 1008. The notification id comes from NotificationHelper.getNotifyId with the
 * wadl_511 key, so the zero-count check fails if that id stays posted.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.NotificationHelper;
import unnamed.WadlTaskManager;

/** Off wifi, restored rows wait paused, their notification gone, and start when wifi returns. */
@RunWith(RobolectricTestRunner.class)
public class RestoreOffWifiTest {

    @Test
    public void restoredRowsWaitForWifi() throws Exception {
        try (FileServer server = new FileServer(64 * 1024)) {
            Context context = RuntimeEnvironment.getApplication();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int id = NotificationHelper.getInstance().getNotifyId("wadl_511", 0, "511");
            nm.notify(id, new Notification.Builder(context, "left").setSmallIcon(android.R.drawable.stat_sys_download).build());
            // Stored at status 3 with flags 2|4, that is 6; the restored task is expected at 5.
            WadlHarness.storeRow("511", "com.example.a", 3, 2 | 4, server.url("/file.apk"), null, System.currentTimeMillis());

            WadlHarness host = new WadlHarness("mobile");
            WadlTask task = WadlTaskManager.getInstance().getTaskByAppId("511");
            assertEquals(5, task.getTaskStatus());
            assertTrue(task.isPausedByWifiDisconnected);
            assertEquals(0, shadowOf(nm).size());

            // Real time passes on mobile data first, so the service threads act on that state
            // before setNetwork sends the wifi broadcast.
            Thread.sleep(600);
            WadlHarness.setNetwork("wifi");
            host.awaitEvent("511", 1008);
        }
    }
}
