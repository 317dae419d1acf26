/*
 * Turns download updates from an observed source into status-bar notifications for each app being
 * downloaded. When update receives a WadlResult, it fills the shared noticeParam, builds the
 * notification or refreshes its content view, and switches on the task status. Each status sets
 * the texts, visibility, icon and click intent, and the notification is then posted through
 * NotificationHelper under an id derived from the key "wadl_" plus the appId. createPendingIntent
 * builds the service intents the notification buttons fire, and cancelNotification rebuilds the
 * same key so notifications can be removed from outside.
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
import android.widget.RemoteViews;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.open.base.ImageUtil;
import com.tencent.open.downloadnew.common.NoticeParam;
import com.tencent.open.wadl.WadlJsBridgeService;
import com.tencent.qphone.base.util.QLog;

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;
import mqq.app.AppRuntime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class WadlNotificationMgr
  implements Observer
{
  public static String downloadCompleteAction;
  public static String downloadOpenAction;
  public static String downloadPauseAction;
  public static String downloadRestartAction;
  public static String downloadStartAction;
  /**
   * Filled once in the static block with the five action strings above. It is public and mutable,
   * so other code can read or change it.
   */
  public static ArrayList<String> actionList = new ArrayList<>();
  private static String logTag;
  private Context context;
  /**
   * Built on the first update that passes the checks and kept between calls. Later calls replace
   * only its contentView, except the complete status, which rebuilds the whole object.
   */
  protected Notification notification;
  /**
   * Reused by every update call, which overwrites its fields each time. update is synchronized, so
   * two results never write into it at once.
   */
  protected NoticeParam noticeParam = new NoticeParam();

  static
  {
    logTag = "WadlNotificationMgr";
    downloadStartAction = "com.tencent.open.download.start";
    downloadPauseAction = "com.tencent.open.download.pause";
    downloadRestartAction = "com.tencent.open.download.restart";
    downloadCompleteAction = "com.tencent.open.download.complete";
    downloadOpenAction = "com.tencent.open.download.open";
    actionList.add(downloadCompleteAction);
    actionList.add(downloadOpenAction);
    actionList.add(downloadPauseAction);
    actionList.add(downloadRestartAction);
    actionList.add(downloadStartAction);
  }

  public WadlNotificationMgr(Context paramContext)
  {
    this.context = paramContext;
  }

  /**
   * paramInt1 selects the action name the service receives, and paramInt2 is the notification id
   * stored in the intent. In update, statuses 3 and 4 pass 2 (pause), statuses 5 and 7 pass 1
   * (restart) and status 6 passes 4 (complete).
   */
  private PendingIntent createPendingIntent(Context paramContext, int paramInt1, NoticeParam paramNoticeParam, int paramInt2)
  {
    // Passed to PendingIntent.getService as-is for mapped action codes and reset to 0 in the
    // default branch.
    int flags = 134217728;
    Intent localIntent = new Intent(paramContext, WadlJsBridgeService.class);
    if (paramNoticeParam != null)
      localIntent.putExtra("noticeParam", paramNoticeParam);
    String processName = Application.getProcessName();
    if (!TextUtils.isEmpty(processName))
      localIntent.putExtra("processName", processName);
    processName.replace(":", ".");
    String actionName = "";
    // Codes 1 and 3 share "restart". Any code not listed leaves actionName empty and the flags at
    // 0.
    switch (paramInt1)
    {
    case 1:
    case 3:
      actionName = "restart";
      break;
    case 2:
      actionName = "pause";
      break;
    case 4:
      actionName = "complete";
      break;
    case 6:
      actionName = "open";
      break;
    default:
      flags = 0;
      break;
    }
    // Keeps the low 28 bits of the clock, so the value is never negative and fits an int. For
    // example, 0x123456789 becomes 0x3456789. Because the code changes per call, two pending
    // intents built at different times do not share a request code.
    int requestCode = (int)(0xFFFFFFF & System.currentTimeMillis());
    localIntent.putExtra("ACTIONNAME", actionName);
    if (paramNoticeParam != null)
    {
      localIntent.putExtra("appid", paramNoticeParam.appId);
      // Derived from the same three fields that update passes to getNotifyId.
      int notifyId = NotificationHelper.getInstance().getNotifyId(paramNoticeParam.notifyKey, paramNoticeParam.notifyType, paramNoticeParam.appId);
      localIntent.putExtra("param_notifyid", notifyId);
    }
    localIntent.putExtra("param_notifyid", paramInt2);
    PendingIntent localPendingIntent = PendingIntent.getService(paramContext, requestCode, localIntent, flags);
    if (QLog.isColorLevel())
      WadlLogger.info(logTag, "##@Pending intent is:" + localPendingIntent + " ,context:" + paramContext + ",requestCode:" + requestCode);
    return localPendingIntent;
  }

  // OPPO devices additionally get a plain system-style notification
  private boolean isOppoDevice()
  {
    // Matches the name anywhere in Build.MANUFACTURER, with case significant.
    if (Build.MANUFACTURER.indexOf("OPPO") >= 0)
    {
      WadlLogger.info(logTag, "##@isOPPO:YES");
      return true;
    }
    return false;
  }

  /**
   * Returns true for every event, so the check in update lets every result through.
   */
  private boolean isUpdateAllowed(int paramInt)
  {
    return true;
  }

  /**
   * Walks every task the task manager currently holds and cancels each by appId. The log reports
   * the list size, including tasks that had no notification.
   */
  public static void cancelAllNotifications()
  {
    List<WadlTask> localList = WadlTaskManager.getInstance().getTasks();
    Iterator<WadlTask> localIterator = localList.iterator();
    while (localIterator.hasNext())
    {
      WadlTask localWadlTask = localIterator.next();
      cancelNotification(localWadlTask.getAppId());
    }
    WadlLogger.info(logTag, "cancelAllDownloadNotification, app count:" + localList.size());
  }

  public static void cancelNotification(String paramString)
  {
    // Must match the notifyKey that update builds. For example, appId "123" gives "wadl_123".
    String str = "wadl_" + paramString;
    NotificationHelper.getInstance().cancelNotify(str);
  }

  /**
   * Returns 0 when the task manager has no task for the appId.
   */
  public int getTaskStatus(String paramString)
  {
    WadlTask localWadlTask = WadlTaskManager.getInstance().getTaskByAppId(paramString);
    if (localWadlTask != null)
      return localWadlTask.taskStatus;
    return 0;
  }

  /**
   * With paramBoolean true on SDK levels above 10, the intent is bound only to a view inside the
   * custom layout rather than to the whole notification. Otherwise it becomes the notification's
   * contentIntent.
   */
  protected void setContentIntent(Notification paramNotification, PendingIntent paramPendingIntent, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      if (Build.VERSION.SDK_INT > 10)
        paramNotification.contentView.setOnClickPendingIntent(2131432621, paramPendingIntent);
      else
        paramNotification.contentIntent = paramPendingIntent;
      return;
    }
    paramNotification.contentIntent = paramPendingIntent;
  }

  @Override
  public synchronized void update(Observable obs, Object arg)
  {
    // The cast throws ClassCastException if the observable passes a non-null argument of another
    // type.
    WadlResult localWadlResult = (WadlResult)arg;
    if (localWadlResult == null || localWadlResult.wadlParams == null)
    {
      WadlLogger.error(logTag, "update notification error wadlResult is null");
    }
    else if (isUpdateAllowed(localWadlResult.event))
    {
      WadlParams localWadlParams = localWadlResult.wadlParams;
      // Results without flag 4 in their params are ignored and produce no notification.
      if (!localWadlParams.hasFlag(4))
        return;
      int taskStatus = localWadlResult.taskStatus;
      String appName = localWadlParams.appName;
      this.noticeParam.appId = localWadlParams.appId;
      this.noticeParam.title = appName;
      this.noticeParam.url = localWadlParams.apkUrl;
      this.noticeParam.downloadType = 1;
      this.noticeParam.notifyKey = ("wadl_" + localWadlParams.appId);
      this.noticeParam.notifyType = 1;
      this.noticeParam.packageName = localWadlParams.packageName;
      this.noticeParam.via = localWadlParams.via;
      // A missing title or appId stops here, before any notification is built or changed.
      if ((TextUtils.isEmpty(this.noticeParam.title)) || (TextUtils.isEmpty(this.noticeParam.appId)))
      {
        WadlLogger.info(logTag, "##@ Error param:" + this.noticeParam.title + "," + this.noticeParam.appId);
        return;
      }
      try
      {
        // A fresh RemoteViews filled by the helper replaces the old content view, so settings from
        // a previous status do not carry over into the next one.
        if (this.notification == null)
        {
          this.notification = NotificationHelper.getInstance().buildNotification(this.noticeParam);
        }
        else
        {
          RemoteViews localRemoteViews = new RemoteViews(AppRuntime.getInstance().getApplication().getPackageName(), 2130903964);
          NotificationHelper.getInstance().fillRemoteViews(localRemoteViews);
          this.notification.contentView = localRemoteViews;
        }
      }
      catch (Exception localException)
      {
        WadlLogger.logException(logTag, "init Notification>>>", localException);
      }
      // A failed build leaves notification null and nothing is posted for this result.
      if (this.notification == null)
        return;
      boolean isOppo = isOppoDevice();
      // Computed once with notifyType 1 and used both in every pending intent and in the final
      // notify call.
      int notifyId = NotificationHelper.getInstance().getNotifyId(this.noticeParam.notifyKey, this.noticeParam.notifyType, this.noticeParam.appId);
      switch (taskStatus)
      {
      // Shows the status text, hides the progress views and binds the click to the pause action.
      // Assigning 32 and then OR-ing 2 gives flags 34, whatever bits were set before.
      case 3:
        this.notification.tickerText = getFormattedString(2131494180, new Object[] { appName });
        this.notification.contentView.setViewVisibility(2131432626, 0);
        this.notification.contentView.setViewVisibility(2131432627, 8);
        this.notification.contentView.setViewVisibility(2131432625, 8);
        this.notification.contentView.setTextViewText(2131432624, StringUtil.truncate(getFormattedString(2131494183, new Object[] { appName }), 18, true));
        this.notification.contentView.setTextViewText(2131432626, getString(2131494189));
        this.notification.contentView.setImageViewResource(2131432622, 2130843070);
        setContentIntent(this.notification, createPendingIntent(this.context, 2, this.noticeParam, notifyId), true);
        this.notification.flags = 32;
        this.notification.flags = (0x2 | this.notification.flags);
        // Cancels the current notification under this key before the shared code at the end posts
        // it again.
        NotificationHelper.getInstance().cancelNotify(this.noticeParam.notifyKey);
        break;
      case 4:
        int progress = localWadlResult.progress;
        if (QLog.isColorLevel())
          WadlLogger.info(logTag, ">>downloading:" + this.noticeParam.appId + ",progress=" + progress);
        // Checks the task manager's own status. A progress event that arrives after the stored
        // task has reached 6 or 7 is dropped, so it cannot redraw a finished or failed
        // notification.
        int storedTaskStatus = getTaskStatus(localWadlParams.appId);
        if ((storedTaskStatus == 6) || (storedTaskStatus == 7))
          return;
        this.notification.tickerText = getFormattedString(2131494180, new Object[] { appName });
        this.notification.contentView.setViewVisibility(2131432626, 8);
        this.notification.contentView.setViewVisibility(2131432627, 0);
        this.notification.contentView.setViewVisibility(2131432625, 0);
        // The bar's maximum is 100, so progress is read as a percentage from 0 to 100.
        this.notification.contentView.setProgressBar(2131432628, 100, progress, false);
        this.notification.contentView.setTextViewText(2131432625, 100 * progress / 100 + "%");
        this.notification.contentView.setImageViewResource(2131432622, 2130843070);
        this.notification.contentView.setTextViewText(2131432624, StringUtil.truncate(getFormattedString(2131494183, new Object[] { appName }), 18, true));
        PendingIntent localPendingIntent1 = createPendingIntent(this.context, 2, this.noticeParam, notifyId);
        this.notification.contentView.setOnClickPendingIntent(2131432621, localPendingIntent1);
        String progressText = "";
        if (!TextUtils.isEmpty(progressText))
        {
          this.notification.contentView.setViewVisibility(2131432626, 0);
          this.notification.contentView.setTextViewText(2131432626, Html.fromHtml(progressText));
        }
        else
        {
          this.notification.contentView.setViewVisibility(2131432626, 8);
        }
        // Uses the same flag value, 34, as status 3, while the progress view stays visible.
        this.notification.flags = 32;
        this.notification.flags = (0x2 | this.notification.flags);
        break;
      // Paused: the click now maps to action code 1 (restart). The flags become 16, and the &= -3
      // clears bit value 2, which is already clear after that assignment.
      case 5:
        WadlLogger.info(logTag, ">>pause:" + this.noticeParam.appId);
        this.notification.tickerText = getString(2131494186);
        this.notification.contentView.setViewVisibility(2131432626, 0);
        this.notification.contentView.setViewVisibility(2131432627, 8);
        this.notification.contentView.setViewVisibility(2131432625, 8);
        this.notification.contentView.setImageViewResource(2131432622, 2130843073);
        this.notification.contentView.setTextViewText(2131432624, StringUtil.truncate(appName, 18, true));
        this.notification.contentView.setTextViewText(2131432626, getString(2131494186));
        setContentIntent(this.notification, createPendingIntent(this.context, 1, this.noticeParam, notifyId), true);
        this.notification.flags = 16;
        this.notification.flags &= -3;
        NotificationHelper.getInstance().cancelNotify(this.noticeParam.notifyKey);
        // On OPPO devices a plain builder notification is shown under notifyId instead of the custom
        // layout. The method then returns before the shared show at the end.
        if (isOppo)
        {
          // This notification sets bit 0x20 on top of the builder's own flags. The completed and
          // error branches below post their builder notifications without it.
          Notification oppoNotification = new NotificationCompat.Builder(this.context).setSmallIcon(2130843073).setAutoCancel(true).setContentTitle(StringUtil.truncate(appName, 18, true)).setContentText(StringUtil.truncate(getString(2131494186), 18, true)).setContentIntent(createPendingIntent(this.context, 1, this.noticeParam, notifyId)).build();
          oppoNotification.flags = (0x20 | oppoNotification.flags);
          NotificationHelper.getInstance().notify(notifyId, oppoNotification);
          return;
        }
        break;
      case 6:
        WadlLogger.info(logTag, ">>complete:" + this.noticeParam.appId);
        this.noticeParam.notifyType = 3;
        // A full rebuild rather than a content-view refresh, so the completed notification starts
        // from the helper's base for type 3.
        this.notification = NotificationHelper.getInstance().buildNotification(this.noticeParam);
        if (this.notification == null)
          return;
        this.notification.tickerText = getString(2131494181);
        this.notification.contentView.setViewVisibility(2131432626, 0);
        this.notification.contentView.setViewVisibility(2131432627, 8);
        this.notification.contentView.setViewVisibility(2131432625, 8);
        this.notification.contentView.setTextViewText(2131432626, getString(2131494188));
        this.notification.contentView.setTextViewText(2131432624, StringUtil.truncate(appName, 18, true));
        // Passing false makes the pending intent the whole notification's contentIntent, not a
        // click on one view.
        setContentIntent(this.notification, createPendingIntent(this.context, 4, this.noticeParam, notifyId), false);
        // Uses the app's own icon when loadAppIcon returns a bitmap and falls back to the default
        // resource when it returns null.
        Bitmap localBitmap = ImageUtil.loadAppIcon(this.noticeParam.appId);
        if (localBitmap != null)
        {
          this.notification.contentView.setImageViewBitmap(2131432622, localBitmap);
        }
        else
        {
          WadlLogger.info(logTag, "##@>>download icon fail,so we use default notification icon");
          this.notification.contentView.setImageViewResource(2131432622, 2130843070);
        }
        this.notification.flags = 16;
        this.notification.flags &= -3;
        NotificationHelper.getInstance().cancelNotify(this.noticeParam.notifyKey);
        if (isOppo)
        {
          NotificationCompat.Builder localBuilder2 = new NotificationCompat.Builder(this.context).setSmallIcon(2130843073).setAutoCancel(true).setContentTitle(StringUtil.truncate(appName, 18, true)).setContentText(StringUtil.truncate(getString(2131494188), 18, true)).setContentIntent(createPendingIntent(this.context, 4, this.noticeParam, notifyId));
          NotificationHelper.getInstance().notify(notifyId, localBuilder2.build());
          return;
        }
        break;
      case 7:
        // Like paused, a click maps to action code 1 (restart), and the error text is formatted
        // into both the ticker and the status line.
        WadlLogger.info(logTag, ">>error:" + this.noticeParam.appId);
        this.notification.contentView.setViewVisibility(2131432626, 0);
        this.notification.contentView.setViewVisibility(2131432627, 8);
        this.notification.contentView.setViewVisibility(2131432625, 8);
        this.notification.contentView.setImageViewResource(2131432622, 2130843071);
        String errorInfo = "\u4e0b\u8f7d\u5931\u8d25";
        if (TextUtils.isEmpty(errorInfo))
          errorInfo = getString(2131494192);
        this.notification.tickerText = getFormattedString(2131494182, new Object[] { errorInfo });
        this.notification.contentView.setTextViewText(2131432626, getFormattedString(2131494187, new Object[] { errorInfo }));
        this.notification.contentView.setTextViewText(2131432624, StringUtil.truncate(appName, 18, true));
        setContentIntent(this.notification, createPendingIntent(this.context, 1, this.noticeParam, notifyId), true);
        this.notification.flags = 16;
        this.notification.flags &= -3;
        NotificationHelper.getInstance().cancelNotify(this.noticeParam.notifyKey);
        if (isOppo)
        {
          NotificationCompat.Builder localBuilder1 = new NotificationCompat.Builder(this.context).setSmallIcon(2130843071).setAutoCancel(true).setContentTitle(StringUtil.truncate(appName, 18, true)).setContentText(StringUtil.truncate(getFormattedString(2131494187, new Object[] { errorInfo }), 18, true)).setContentIntent(createPendingIntent(this.context, 1, this.noticeParam, notifyId));
          NotificationHelper.getInstance().notify(notifyId, localBuilder1.build());
          return;
        }
        break;
      // These statuses remove the notification by key and return without posting, keeping the
      // notification object for later calls.
      case 9:
      case 10:
      case 12:
        NotificationHelper.getInstance().clearNotify(this.noticeParam.notifyKey);
        return;
      // Any other status only logs. The content view may already have been rebuilt, but nothing is
      // posted.
      default:
        WadlLogger.info(logTag, "##@No notification for wadl task status:" + taskStatus);
        return;
      }
      // Reached only by statuses 3 through 7 when no device-specific early return was taken.
      this.notification.when = NotificationHelper.getInstance().getNotifyId(this.noticeParam.notifyKey, this.noticeParam.notifyType, this.noticeParam.appId);
      try
      {
        // A failure here is logged and caught, so the notification is still posted below.
        this.notification.contentView.setInt(2131432621, "setBackgroundColor", -1);
      }
      catch (Exception localException1)
      {
        WadlLogger.error(logTag, "set contentView background exception:" + localException1.toString());
      }
      // Posts under the id computed before the switch, which also keys the pending intents.
      NotificationHelper.getInstance().notify(notifyId, this.notification);
      if (QLog.isColorLevel())
        WadlLogger.info(logTag, "notify key=" + this.noticeParam.notifyKey + " type=" + this.noticeParam.notifyType + "appid=" + this.noticeParam.appId);
    }
  }

  /**
   * Resolves the string resource through the application with the given format arguments.
   */
  protected String getFormattedString(int paramInt, Object... paramArrayOfObject)
  {
    return AppRuntime.getInstance().getApplication().getString(paramInt, paramArrayOfObject);
  }

  /**
   * Resolves the string resource through the application, with no format arguments.
   */
  protected String getString(int paramInt)
  {
    return AppRuntime.getInstance().getApplication().getString(paramInt);
  }
}
