/*
 * Feeds status results straight into WadlNotificationManager.update and reads what it posts
 * through Robolectric's notification shadow. For each status it checks the flags, title, click
 * action and removal. A late progress event after completion is dropped, and one device maker gets
 * a builder-style notification. The helpers read notifications by the id NotificationTest.posted
 * computes.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.gamecenter.wadl.app.WadlAppInterface;
import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.open.wadl.WadlJsBridgeService;

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import unnamed.R;
import unnamed.StringUtil;
import unnamed.WadlNotificationManager;
import unnamed.WadlTaskManager;

/** What each task status shows, as the live notification manager hears it from the event hub. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

    private WadlNotificationManager manager;

    @Before
    public void setUp() {
        // The app interface for the wadl process is built before the manager on each run.
        new WadlAppInterface((BaseApplicationImpl) RuntimeEnvironment.getApplication(), "com.tencent.mobileqq:wadl");
        manager = new WadlNotificationManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a result with flag 4, so a notification is allowed, and 40% progress. It calls update
     * with a null source, as the hub's callback would.
     */
    private void event(String appId, int status) {
        WadlParams params = new WadlParams(appId, "com.example." + appId);
        params.appName = "App " + appId;
        params.flags = 4;
        WadlResult result = new WadlResult(params);
        result.taskStatus = status;
        result.progress = 40;
        manager.update(null, result);
    }

    private static int flags(String appId) {
        // Masks out every other bit so only these three decide the comparison.
        return NotificationTest.posted(appId).flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_NO_CLEAR);
    }

    /** The action a click on the notification's layout asks the web-bridge service for. */
    private static String clickAction(String appId) {
        Context context = RuntimeEnvironment.getApplication();
        // Inflates the posted RemoteViews so a real click can be performed on them.
        View view = NotificationTest.posted(appId).contentView.apply(context, new FrameLayout(context));
        view.findViewById(R.id.notification_all_container).performClick();
        // The click starts the web-bridge service, so the action is read from the next started
        // service's intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WadlJsBridgeService.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("ACTIONNAME");
    }

    @Test
    public void eachStatusShowsItsOwnNotification() {
        event("811", 3);
        // Status 3 is ongoing and cannot be cleared.
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, flags("811"));
        // The title is cut by StringUtil.truncate to 18 with its third argument true, exactly as
        // the manager does.
        assertEquals(StringUtil.truncate("Downloading App 811", 18, true), NotificationTest.text(NotificationTest.posted("811"), R.id.notification_title));

        event("811", 5);
        // A paused task (5) can be swiped away, and a click restarts it.
        assertEquals(Notification.FLAG_AUTO_CANCEL, flags("811"));
        assertEquals("restart", clickAction("811"));

        // installed (9) and 10 leave the posted notification as it stands; delete (12) leaves nothing
        event("811", 9);
        event("811", 10);
        assertEquals(StringUtil.truncate("App 811", 18, true), NotificationTest.text(NotificationTest.posted("811"), R.id.notification_title));
        assertEquals("restart", clickAction("811"));
        event("811", 12);
        // After 12 there is no notification under this id.
        assertNull(NotificationTest.posted("811"));

        event("812", 7);
        // A failure (7) behaves like a pause: it can be cancelled, and a click restarts.
        assertEquals(Notification.FLAG_AUTO_CANCEL, flags("812"));
        assertEquals("restart", clickAction("812"));

        // flag 4 missing: nothing
        WadlParams quietParams = new WadlParams("813", "p");
        quietParams.appName = "App 813";
        WadlResult quiet = new WadlResult(quietParams);
        quiet.taskStatus = 4;
        manager.update(null, quiet);
        assertNull(NotificationTest.posted("813"));
    }

    @Test
    public void aLateProgressAfterCompletionIsDropped() {
        // A task already at 6 exists in the task manager under the same appId, so the progress
        // event that follows is ignored.
        WadlTask task = WadlTaskManager.getInstance().createWadlTask(new WadlParams("814", "p"));
        task.setTaskStatus(6);
        event("814", 4);
        assertNull(NotificationTest.posted("814"));
    }

    @Test
    public void oppoDevicesGetThePlainBuilderNotification() {
        // Build.MANUFACTURER is replaced through reflection; with this value the manager posts a
        // standard builder notification that keeps its title in the extras.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "OPPO");
        event("815", 5);
        Notification paused = NotificationTest.posted("815");
        assertNotNull(paused);
        assertEquals("App 815", String.valueOf(paused.extras.getCharSequence(Notification.EXTRA_TITLE)));
        event("815", 6);
        // The completed text is the resource string cut to 18, read from EXTRA_TEXT because there
        // is no custom layout.
        assertEquals(StringUtil.truncate(RuntimeEnvironment.getApplication().getString(R.string.wadl_notify_complete), 18, true),
                String.valueOf(NotificationTest.posted("815").extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
