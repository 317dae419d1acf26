/*
 * Turns download-task results into status-bar notifications, one per app, keyed by "wadl_" plus
 * the app id. The constructor registers the receiver and subscribes this object. After that, each
 * WadlResult arrives through update, which fills the shared noticeParam, builds or refreshes the
 * single shared notification, styles it for the task status and posts it through
 * NotificationHelper. Click actions come from createPendingIntent, which targets either a browser
 * activity or WadlJsBridgeService with an action name. The listener callbacks and the static
 * cancel methods remove notifications by the same key, and update is synchronized because every
 * call changes the shared notification and noticeParam.
 */
package unnamed;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.tencent.gamecenter.appointment.GameCenterReceiver;
import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.mobileqq.activity.QQBrowserActivity;
import com.tencent.open.base.ImageUtil;
import com.tencent.open.downloadnew.common.NoticeParam;
import com.tencent.open.wadl.WadlJsBridgeService;
import com.tencent.qphone.base.util.QLog;

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;
import mqq.app.AppRuntime;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 下载任务的通知栏管理
 */
public class WadlNotificationManager implements Observer,
        WadlNotifyListener {
    private static String TAG = "WadlNotificationMgr";

    /**
     * Context given at construction; every PendingIntent and the compat builders on the
     * manufacturer path use it, while string lookups go through the application instead.
     */
    private Context context;
    /**
     * One notification object is reused for every app and status. The first update builds it, and
     * later updates only give it fresh content views, except the complete branch, which rebuilds
     * it.
     */
    protected Notification notification;
    /**
     * A single parameter holder that update overwrites field by field, so it describes the most
     * recent result that got past update's early checks; it also travels inside the service
     * intent.
     */
    protected NoticeParam noticeParam = new NoticeParam();

    /**
     * Registering the receiver and adding this object as an observer is what lets results reach
     * update, so it happens before any notification can be shown.
     */
    public WadlNotificationManager(Context ctx) {
        this.context = ctx;
        GameCenterReceiver.register();
        GameCenterReceiver.addObserver(this);
    }

    /**
     * 创建通知点击的 pending intent
     *
     * @param context
     * @return
     */
    private PendingIntent createPendingIntent(Context context, int status, NoticeParam noticeParam, int notifyId) {
        // Maps the status code to a click target. Code 7 opens the browser activity on the
        // download admin page, and the other codes start WadlJsBridgeService with an ACTIONNAME
        // extra: 1 and 3 give restart, 2 gives pause, 4 complete and 6 open. Codes outside the
        // switch leave the action empty and set the flag to 0.
        PendingIntent resIntent = null;
        int requestId = 0;
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        String extraName = "";
        switch (status) {
            case 1:
                extraName = "restart";
                break;
            case 2:
                extraName = "pause";
                break;
            case 3:
                extraName = "restart";
                break;
            case 4:
                extraName = "complete";
                break;
            case 6:
                extraName = "open";
                break;
            case 7:
                break;
            default:
                flag = 0;
                break;
        }
        if (status == 7) {
            Intent i = new Intent(context, QQBrowserActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("url", "https://games.example/pushgame/v1/downloadadmin");
            // The activity branch always uses request code 0, so with FLAG_UPDATE_CURRENT repeated
            // calls refresh one shared PendingIntent rather than creating new ones.
            resIntent = PendingIntent.getActivity(context, 0, i, flag);
        } else {
            // Masking with 0xFFFFFFF keeps the low 28 bits, so the request code is a non-negative
            // int below 268435456. Because it changes with the clock, successive service
            // PendingIntents differ in request code and do not update one another.
            requestId = (int) (System.currentTimeMillis() & 0xFFFFFFF);
            Intent intent = new Intent(context, WadlJsBridgeService.class);
            if (noticeParam != null) {
                intent.putExtra("noticeParam", noticeParam);
            }
            String processName = Application.getProcessName();
            // The process name is attached only when it is non-empty.
            if (!TextUtils.isEmpty(processName)) {
                intent.putExtra("processName", processName);
            }
            intent.putExtra("ACTIONNAME", extraName);
            if (noticeParam != null) {
                intent.putExtra("appid", noticeParam.appId);
                intent.putExtra("param_notifyid", NotificationHelper.getInstance().getNotifyId(
                        noticeParam.notifyKey, noticeParam.notifyType, noticeParam.appId));
            }
            // This is written after the value derived from noticeParam, and putExtra replaces an
            // existing key, so the service reads the notifyId argument under param_notifyid.
            intent.putExtra("param_notifyid", notifyId);
            resIntent = PendingIntent.getService(context, requestId, intent, flag);
        }
        if (QLog.isColorLevel()) {
            WadlLog.i(TAG, "##@Pending intent is:" + resIntent + " ,context:" + context + ",requestCode:" + requestId);
        }
        return resIntent;
    }

    /**
     * 取消应用的下载通知栏
     *
     * @param appid
     */
    public static void cancelNotification(String appid) {
        // Same key format that update writes into noticeParam.notifyKey: appid "123" gives
        // "wadl_123", and a null appid gives "wadl_null".
        String key = "wadl_" + appid;
        NotificationHelper.getInstance().cancelNotify(key);
    }

    /**
     * 取消所有下载的通知栏
     */
    public static void cancelAllNotifications() {
        // Cancels by the app ids of the tasks the manager currently holds, so a notification whose
        // task is no longer in that list is left alone.
        List<WadlTask> list = WadlTaskManager.getInstance().getTasks();
        for (WadlTask task : list) {
            cancelNotification(task.getAppId());
        }
        WadlLog.i(TAG, "cancelAllDownloadNotification, app count:" + list.size());
    }

    public int getTaskStatus(String appid) {
        WadlTask wadltask = WadlTaskManager.getInstance().getTaskByAppId(appid);
        // Returns 0 when no task exists for the app id; update's progress branch reacts only to 6
        // and 7.
        return wadltask != null ? wadltask.taskStatus : 0;
    }

    /**
     * 用于进行任务通知展示
     *
     * @param observable
     * @param data
     */
    @Override
    public synchronized void update(Observable observable, Object data) {
        // The cast expects the observable to pass a WadlResult. A null result, or one without
        // params, is logged and ignored.
        WadlResult wadlResult = (WadlResult) data;
        if (wadlResult == null || wadlResult.wadlParams == null) {
            WadlLog.e(TAG, "update notification error wadlResult is null");
            return;
        }
        if (!shouldHandle(wadlResult.errCode)) {
            return;
        }
        WadlParams wadlParams = wadlResult.wadlParams;
        // Statuses 12, 10 and 9 post nothing new; a deleted task (12) loses its notification.
        if (wadlResult.taskStatus == 12) {
            onTaskCancelled(wadlResult);
        }
        if (wadlResult.taskStatus == 12
                || wadlResult.taskStatus == 10
                || wadlResult.taskStatus == 9) {
            return;
        }
        // Only results whose params carry flag 4 get a notification; the others end here before
        // noticeParam is touched.
        if (!wadlParams.hasFlag(4)) {
            return;
        }
        // Read up front so the error branch can format it; that branch uses the default error
        // string only when this one is empty.
        String errorStr = ResourceUtil.getString(R.string.wadl_notify_error_reason);
        String title = wadlParams.appName;
        // These assignments overwrite the shared noticeParam. notifyType is reset to 1 here
        // because the complete branch leaves it at 3.
        noticeParam.appId = wadlParams.appId;
        noticeParam.title = title;
        noticeParam.url = wadlParams.apkUrl;
        noticeParam.downloadType = 1;
        noticeParam.notifyKey = "wadl_" + wadlParams.appId;
        // notifyType 1 stands for the progress, paused, error and waiting states.
        noticeParam.notifyType = 1;
        noticeParam.packageName = wadlParams.packageName;
        noticeParam.via = wadlParams.via;

        // Title and app id are both required, and both come straight from wadlParams, so an empty
        // app name or id stops the update with nothing posted.
        if (TextUtils.isEmpty(noticeParam.title) || TextUtils.isEmpty(noticeParam.appId)) {
            WadlLog.i(TAG, "##@ Error param:" + noticeParam.title + "," + noticeParam.appId);
            return;
        }
        try {
            // The first successful update builds the notification from noticeParam. Later updates
            // keep the object and only swap in new RemoteViews inflated from wadl_notification,
            // which drops every view change made for the previous status.
            if (notification == null) {
                notification = NotificationHelper.getInstance().buildNotification(noticeParam);
            } else {
                RemoteViews remoteViews = new RemoteViews(AppRuntime.getInstance().getApplication().getPackageName(), R.layout.wadl_notification);
                NotificationHelper.getInstance().fillRemoteViews(remoteViews);
                notification.contentView = remoteViews;
            }
        } catch (Exception e) {
            // A build failure is only logged; the null check below then ends the update if no
            // notification exists yet.
            WadlLog.e(TAG, "init Notification>>>", e);
        }
        if (this.notification == null) {
            return;
        }
        // On devices that match the manufacturer check, the paused, complete and error branches
        // post a plain compat notification instead of the custom view and return early.
        boolean isOppo = isOppoDevice();
        // Computed while notifyType is still 1. Every branch posts under this id, including the
        // complete branch after it switches noticeParam to type 3.
        int notifyId = NotificationHelper.getInstance().getNotifyId(noticeParam.notifyKey, noticeParam.notifyType, noticeParam.appId);
        switch (wadlResult.taskStatus) {
            case 4: {
                int progress = wadlResult.progress;
                if (QLog.isColorLevel()) {
                    WadlLog.i(TAG, ">>downloading:" + noticeParam.appId + ",progress=" + progress);
                }
                // A late progress event is dropped when the task manager already reports 6 or 7,
                // the codes this switch treats as complete and error, so it cannot replace the
                // final notification with a progress bar.
                int taskStatus = getTaskStatus(wadlParams.appId);
                if (taskStatus == 6 || taskStatus == 7) {
                    return;
                }
                // A style of 1 picks the updating title and anything else picks the downloading
                // one; the formatted title is then cut by StringUtil.truncate with a limit of 18.
                String message = StringUtil.truncate(formatString(wadlParams.style == 1
                        ? R.string.wadl_notify_title_updating : R.string.wadl_notify_title_downloading, title), 18, true);
                notification.tickerText = formatString(R.string.wadl_notify_ticker_downloading, title);
                notification.contentView.setViewVisibility(R.id.notification_all_text, View.GONE);
                notification.contentView.setViewVisibility(R.id.notification_progress_layout, View.VISIBLE);
                notification.contentView.setViewVisibility(R.id.notification_progresstextview, View.VISIBLE);
                // The maximum is 100, so progress is treated as a percentage: a value of 42 fills
                // the bar to 42, and the text below shows "42%".
                notification.contentView.setProgressBar(R.id.notification_progressbar, 100, progress, false);

                notification.contentView.setTextViewText(R.id.notification_progresstextview, (progress * 100 / 100) + "%");

                notification.contentView.setImageViewResource(R.id.notification_image, R.drawable.wadl_notify_icon);
                notification.contentView.setTextViewText(R.id.notification_title, message);

                // Tapping a progress notification opens the download admin page (code 7 of
                // createPendingIntent); the intent is set directly on the container view.
                PendingIntent pendingIntent = this.createPendingIntent(this.context, 7, noticeParam, notifyId);
                this.notification.contentView.setOnClickPendingIntent(R.id.notification_all_container, pendingIntent);
                String wadl_process_text = "";
                if (!TextUtils.isEmpty(wadl_process_text)) {
                    notification.contentView.setViewVisibility(R.id.notification_all_text, View.VISIBLE);
                    notification.contentView.setTextViewText(R.id.notification_all_text, Html.fromHtml(wadl_process_text));
                } else {
                    notification.contentView.setViewVisibility(R.id.notification_all_text, View.GONE);
                }
                // NO_CLEAR and ONGOING keep the progress notification from being swiped away. This
                // branch does not cancel first, so each progress update replaces the posted one
                // under the same id.
                notification.flags = Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
            }
            break;
            case 6: {
                WadlLog.i(TAG, ">>complete:" + noticeParam.appId);
                // Switching to notifyType 3 and rebuilding gives the complete state its own base
                // notification. The rebuilt object replaces the shared field, so the next update
                // starts from it.
                noticeParam.notifyType = 3;
                notification = NotificationHelper.getInstance().buildNotification(noticeParam);
                if (notification == null) {
                    return;
                }
                notification.tickerText = getString(R.string.wadl_notify_complete_ticker);
                notification.contentView.setViewVisibility(R.id.notification_all_text, View.VISIBLE);
                notification.contentView.setViewVisibility(R.id.notification_progress_layout, View.GONE);
                notification.contentView.setViewVisibility(R.id.notification_progresstextview, View.GONE);
                notification.contentView.setTextViewText(R.id.notification_all_text, getString(R.string.wadl_notify_complete));
                notification.contentView.setTextViewText(R.id.notification_title, StringUtil.truncate(title, 18, true));

                WadlLog.i(TAG, ">>complete: notifyId=" + notifyId);
                // Passing false puts the complete action on the notification's contentIntent
                // rather than on the container view.
                this.setContentIntent(this.notification, this.createPendingIntent(this.context, 4, noticeParam, notifyId), false);
                // Falls back to the default icon when the app icon cannot be loaded.
                Bitmap bitmap = ImageUtil.loadAppIcon(noticeParam.appId);
                if (bitmap != null) {
                    notification.contentView.setImageViewBitmap(R.id.notification_image, bitmap);
                } else {
                    WadlLog.i(TAG, "##@>>download icon fail,so we use default notification icon");
                    notification.contentView.setImageViewResource(R.id.notification_image, R.drawable.wadl_notify_icon);
                }
                // AUTO_CANCEL with ONGOING cleared lets a tap dismiss the finished notification.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                // The old entry for this key is cancelled before the new one is posted, either at
                // the end of update or on the manufacturer path.
                NotificationHelper.getInstance().cancelNotify(noticeParam.notifyKey);
                // The compat notification posts under the same notifyId and returns, so the
                // custom-view notification prepared above is not posted and its when and
                // background are never set.
                if (isOppo) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
                            .setSmallIcon(R.drawable.wadl_notify_icon_paused)
                            .setAutoCancel(true)
                            .setContentTitle(StringUtil.truncate(title, 18, true))
                            .setContentText(StringUtil.truncate(getString(R.string.wadl_notify_complete), 18, true))
                            .setContentIntent(this.createPendingIntent(this.context, 4, this.noticeParam, notifyId));
                    NotificationHelper.getInstance().notify(notifyId, builder.build());
                    return;
                }
            }
            break;
            case 5: {
                WadlLog.i(TAG, ">>pause:" + noticeParam.appId);
                notification.tickerText = getString(R.string.wadl_notify_paused);
                notification.contentView.setViewVisibility(R.id.notification_all_text, View.VISIBLE);
                notification.contentView.setViewVisibility(R.id.notification_progress_layout, View.GONE);
                notification.contentView.setViewVisibility(R.id.notification_progresstextview, View.GONE);
                notification.contentView.setImageViewResource(R.id.notification_image, R.drawable.wadl_notify_icon_paused);
                notification.contentView.setTextViewText(R.id.notification_title, StringUtil.truncate(title, 18, true));
                notification.contentView.setTextViewText(R.id.notification_all_text, getString(R.string.wadl_notify_paused));
                // Paused and error both use code 1, so a tap sends the restart action to
                // WadlJsBridgeService; on API levels above 10 the intent sits on the container
                // view.
                this.setContentIntent(this.notification, this.createPendingIntent(this.context, 1, noticeParam, notifyId), true);
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                NotificationHelper.getInstance().cancelNotify(noticeParam.notifyKey);
                if (isOppo) {
                    Notification pausedNotification = new NotificationCompat.Builder(this.context)
                            .setSmallIcon(R.drawable.wadl_notify_icon_paused)
                            .setAutoCancel(true)
                            .setContentTitle(StringUtil.truncate(title, 18, true))
                            .setContentText(StringUtil.truncate(getString(R.string.wadl_notify_paused), 18, true))
                            .setContentIntent(this.createPendingIntent(this.context, 1, this.noticeParam, notifyId))
                            .build();
                    // Unlike the complete and error compat notifications, this one adds NO_CLEAR,
                    // so it survives clear-all while still auto-cancelling on tap.
                    pausedNotification.flags = pausedNotification.flags | Notification.FLAG_NO_CLEAR;
                    NotificationHelper.getInstance().notify(notifyId, pausedNotification);
                    return;
                }
            }
            break;
            case 7: {
                WadlLog.i(TAG, ">>error:" + noticeParam.appId);
                notification.contentView.setViewVisibility(R.id.notification_all_text, View.VISIBLE);
                notification.contentView.setViewVisibility(R.id.notification_progress_layout, View.GONE);
                notification.contentView.setViewVisibility(R.id.notification_progresstextview, View.GONE);

                //设置图标
                notification.contentView.setImageViewResource(R.id.notification_image, R.drawable.wadl_notify_icon_error);
                // The default error string replaces the reason only when the resource reads as
                // empty.
                if (TextUtils.isEmpty(errorStr)) {
                    errorStr = getString(R.string.wadl_notify_error_default);
                }
                // The same reason is formatted into both the ticker and the body text.
                notification.tickerText = formatString(R.string.wadl_notify_error_ticker, errorStr);
                notification.contentView.setTextViewText(R.id.notification_all_text, formatString(R.string.wadl_notify_error, errorStr));
                notification.contentView.setTextViewText(R.id.notification_title, StringUtil.truncate(title, 18, true));

                this.setContentIntent(this.notification, this.createPendingIntent(this.context, 1, noticeParam, notifyId), true);

                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                NotificationHelper.getInstance().cancelNotify(noticeParam.notifyKey);
                if (isOppo) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
                            .setSmallIcon(R.drawable.wadl_notify_icon_error)
                            .setAutoCancel(true)
                            .setContentTitle(StringUtil.truncate(title, 18, true))
                            .setContentText(StringUtil.truncate(formatString(R.string.wadl_notify_error, errorStr), 18, true))
                            .setContentIntent(this.createPendingIntent(this.context, 1, this.noticeParam, notifyId));
                    NotificationHelper.getInstance().notify(notifyId, builder.build());
                    return;
                }
            }
            break;
            case 3: {
                String message = StringUtil.truncate(formatString(wadlParams.style == 1
                        ? R.string.wadl_notify_title_updating : R.string.wadl_notify_title_downloading, title), 18, true);
                notification.tickerText = formatString(R.string.wadl_notify_ticker_downloading, title);
                notification.contentView.setViewVisibility(R.id.notification_all_text, View.VISIBLE);
                notification.contentView.setViewVisibility(R.id.notification_progress_layout, View.GONE);
                notification.contentView.setViewVisibility(R.id.notification_progresstextview, View.GONE);
                notification.contentView.setTextViewText(R.id.notification_title, message);
                notification.contentView.setTextViewText(R.id.notification_all_text, getString(R.string.wadl_notify_waiting));
                notification.contentView.setImageViewResource(R.id.notification_image, R.drawable.wadl_notify_icon);
                // Like the progress state, the waiting state opens the admin page when tapped and
                // stays ongoing and not clearable; unlike progress, it cancels the previous entry
                // first.
                this.setContentIntent(this.notification, this.createPendingIntent(this.context, 7, noticeParam, notifyId), true);

                notification.flags = Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                NotificationHelper.getInstance().cancelNotify(noticeParam.notifyKey);
            }
            break;
            default:
                // Any other status, 1 and 2 included, is logged and posts nothing.
                WadlLog.i(TAG, "##@No notification for wadl task status:" + wadlResult.taskStatus);
                return;
        }

        // when is taken from getNotifyId with the current noticeParam, so after the complete
        // branch it is computed with notifyType 3.
        notification.when = NotificationHelper.getInstance().getNotifyId(noticeParam.notifyKey, noticeParam.notifyType, noticeParam.appId);
        try {
            // -1 is 0xFFFFFFFF, opaque white, applied through a RemoteViews method call. A failure
            // is logged and the notification is still posted.
            notification.contentView.setInt(R.id.notification_all_container, "setBackgroundColor", -1);
        } catch (Exception e) {
            WadlLog.e(TAG, "set contentView background exception:" + e.toString());
        }
        // Posts the shared notification under notifyId. This is the only post for the progress and
        // waiting states, and for the other states on devices that fail the manufacturer check.
        NotificationHelper.getInstance().notify(notifyId, this.notification);
        if (QLog.isColorLevel()) {
            WadlLog.i(TAG, "notify key=" + noticeParam.notifyKey + ",type=" + noticeParam.notifyType + ",appid=" + noticeParam.appId);
        }
    }

    /**
     * 是否是OPPO系统
     *
     * @return
     */
    private boolean isOppoDevice() {
        String manufacturer = Build.MANUFACTURER;
        // A case-sensitive substring test on Build.MANUFACTURER, so a lower-case manufacturer
        // string does not match.
        if (manufacturer.indexOf("OPPO") >= 0) {
            WadlLog.i(TAG, "##@isOPPO:YES");
            return true;
        }
        return false;
    }

    /**
     * 检测启动Intent
     *
     * @param mNotification
     * @param intent
     * @param limitedVersion
     */
    protected void setContentIntent(Notification mNotification, PendingIntent intent, boolean limitedVersion) {
        // With limitedVersion true, the click goes on the container view on API levels above 10
        // and falls back to contentIntent on 10 and below; with false, contentIntent is always
        // set.
        if (limitedVersion) {
            if (Build.VERSION.SDK_INT > 10) {
                mNotification.contentView.setOnClickPendingIntent(R.id.notification_all_container, intent);
            } else {
                mNotification.contentIntent = intent;
            }
        } else {
            mNotification.contentIntent = intent;
        }
    }

    /**
     * Strings resolve through the application from AppRuntime, not through the constructor
     * context.
     */
    protected String getString(int resId) {
        return AppRuntime.getInstance().getApplication().getString(resId);
    }

    /**
     * args fill the resource's format placeholders in order.
     */
    protected String formatString(int resId, Object... args) {
        return AppRuntime.getInstance().getApplication().getString(resId, args);
    }

    /**
     * 清除通知栏
     *
     * @param wadlResult
     */
    private void removeNotification(WadlResult wadlResult) {
        // A missing result or missing params does nothing. Otherwise it uses clearNotify on the
        // same "wadl_" key, while update's branches use cancelNotify.
        if (wadlResult == null || wadlResult.wadlParams == null) {
            return;
        }
        WadlLog.i(TAG, ">>removeNotifycation:" + wadlResult.wadlParams.appId);
        String key = "wadl_" + wadlResult.wadlParams.appId;
        NotificationHelper.getInstance().clearNotify(key);
    }

    /**
     * All three listener callbacks share this removal, so done, cancelled and failed tasks lose
     * their notification in the same way.
     */
    @Override
    public void onTaskDone(WadlResult wadlResult) {
        removeNotification(wadlResult);
    }

    @Override
    public void onTaskCancelled(WadlResult wadlResult) {
        removeNotification(wadlResult);
    }

    @Override
    public void onTaskFailed(WadlResult wadlResult) {
        removeNotification(wadlResult);
    }

    private boolean shouldHandle(int type) {
        return true;
    }
}
