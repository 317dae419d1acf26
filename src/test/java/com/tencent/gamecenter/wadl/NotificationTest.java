/*
 * Downloads with flag 4 against a slowed server. It checks the ongoing notification's flags,
 * percent text, title and its click to the download-admin page, then the auto-cancel completed
 * notification whose tap sends "complete" to the web-bridge service. The static helpers are shared
 * with NotificationRulesTest.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.mobileqq.activity.QQBrowserActivity;
import com.tencent.open.wadl.WadlJsBridgeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.R;
import unnamed.StringUtil;

/** Flag 4: a download shows its progress in a notification, then its completion. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Notifications are looked up by the hash code of "wadl_" plus the appId, so this must match
     * the id the manager posts under.
     */
    static Notification posted(String appId) {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(("wadl_" + appId).hashCode());
    }

    /**
     * Inflates the RemoteViews into a throwaway parent and reads the text of one child; a view
     * that is missing or is not a TextView throws.
     */
    static String text(Notification n, int viewId) {
        Context context = RuntimeEnvironment.getApplication();
        View view = n.contentView.apply(context, new FrameLayout(context));
        return String.valueOf(((TextView) view.findViewById(viewId)).getText());
    }

    @Test
    public void progressThenCompletion() throws Exception {
        try (FileServer server = new FileServer(200 * 1024)) {
            server.slowMs = 100;
            WadlHarness host = new WadlHarness();
            host.download("801", 2 | 4, server.url("/file.apk"));
            int progress = host.awaitEvent("801", 1004).progress;
            // A 1-second pause per chunk keeps the progress text equal to the value just awaited.
            server.slowMs = 1000; // no further progress while the notification is read
            // Idling lets the notification for that progress be posted before it is read.
            host.idle();
            Notification n = posted("801");
            assertNotNull(n);
            int ongoing = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            assertEquals(ongoing, n.flags & ongoing);
            // Progress is shown as the whole number followed by "%", for example "40%".
            assertEquals(progress + "%", text(n, R.id.notification_progresstextview));
            assertEquals(StringUtil.truncate("Downloading App 801", 18, true), text(n, R.id.notification_title));
            // a click opens the download-admin page
            Context context = RuntimeEnvironment.getApplication();
            View view = n.contentView.apply(context, new FrameLayout(context));
            // Clicking the container of a progress notification opens an activity, unlike the
            // service click a finished notification starts.
            view.findViewById(R.id.notification_all_container).performClick();
            Intent admin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(QQBrowserActivity.class.getName(), admin.getComponent().getClassName());
            assertTrue(admin.getStringExtra("url").endsWith("downloadadmin"));

            // Removing the delay lets the download finish.
            server.slowMs = 0;
            host.awaitEvent("801", 1008);
            // The completed notification is posted after event 1008, so the pause waits for it.
            host.sleep(200);
            Notification done = posted("801");
            // ONGOING is masked in as well, so a notification still marked ongoing would fail
            // here.
            assertEquals(Notification.FLAG_AUTO_CANCEL, done.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT));
            // The content intent's saved intent shows where a tap goes without performing the tap.
            Intent click = shadowOf(done.contentIntent).getSavedIntent();
            assertEquals(WadlJsBridgeService.class.getName(), click.getComponent().getClassName());
            assertEquals("complete", click.getStringExtra("ACTIONNAME"));
            assertEquals(context.getString(R.string.wadl_notify_complete), text(done, R.id.notification_all_text));
        }
    }
}
