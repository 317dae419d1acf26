/*
 * A lazily created singleton that always works on the application context. buildNotification
 * starts from the blank layout of fillRemoteViews and sets the title; notify posts it under an id
 * from getNotifyId; cancelNotify and clearNotify remove by the same key, so posting and removing
 * must use the same key string.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.open.downloadnew.common.NoticeParam;

/**
 * Posts and removes the download notifications through NotificationManager. Each notify key
 * ("wadl_" + appId) has one notification id, so every status of an app replaces the last one.
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";
    private static final String CHANNEL_ID = "wadl_download";
    /**
     * Created on first getInstance; that method is synchronized so two threads cannot create two
     * instances.
     */
    private static NotificationHelper instance;

    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    private Context getContext() {
        // Always the application context; no caller passes one in.
        return BaseApplicationImpl.getApplication();
    }

    private NotificationManager getManager() {
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs an existing channel; the channel is created, with low
        // importance, by the first call that finds it missing.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getContext().getString(R.string.wadl_notify_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return manager;
    }

    /**
     * The id comes from the key alone, so it stays the same for every type and across process
     * restarts.
     */
    public int getNotifyId(String notifyKey, int notifyType, String appId) {
        // notifyType and appId do not affect the result: "wadl_100" gives the same id for any
        // type, which is why cancelNotify can pass 0 and null.
        return notifyKey.hashCode();
    }

    /**
     * A new notification with the download layout, the app name as title and the default icon.
     */
    public Notification buildNotification(NoticeParam noticeParam) {
        Context context = getContext();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.wadl_notification);
        // The blank state goes first and the title after it, since fillRemoteViews clears the
        // title.
        fillRemoteViews(remoteViews);
        remoteViews.setTextViewText(R.id.notification_title, noticeParam.title);
        // The channel constructor exists only from API 26; older systems use the plain builder.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        return builder.setSmallIcon(R.drawable.wadl_notify_icon)
                .setTicker(noticeParam.title)
                .setWhen(System.currentTimeMillis())
                .setContent(remoteViews)
                .build();
    }

    /**
     * Puts the layout in its starting state: default icon, empty texts, progress bar at 0 and
     * hidden.
     */
    public void fillRemoteViews(RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.notification_image, R.drawable.wadl_notify_icon);
        remoteViews.setTextViewText(R.id.notification_title, "");
        remoteViews.setTextViewText(R.id.notification_all_text, "");
        // Max 100 and progress 0, determinate; the whole progress row stays hidden until something
        // makes it visible.
        remoteViews.setProgressBar(R.id.notification_progressbar, 100, 0, false);
        remoteViews.setViewVisibility(R.id.notification_progress_layout, View.GONE);
    }

    public void notify(int notifyId, Notification notification) {
        getManager().notify(notifyId, notification);
        WadlLog.i(TAG, "notify id=" + notifyId);
    }

    /**
     * Removes the notification posted under this key.
     */
    public void cancelNotify(String notifyKey) {
        getManager().cancel(getNotifyId(notifyKey, 0, null));
    }

    /**
     * Removes the notification of a task that has ended.
     */
    public void clearNotify(String notifyKey) {
        // Removing an ended task's notification is the same as cancelling by key.
        cancelNotify(notifyKey);
    }
}
