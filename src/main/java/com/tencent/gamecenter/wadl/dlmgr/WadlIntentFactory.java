/*
 * Builds PendingIntents that start WadlJsBridgeService for download notification buttons, and
 * holds the download action strings. Static blocks run in textual order: the first sets the yyb
 * and complete actions, and the second sets the rest and fills actionList, so the list can read
 * the values already assigned.
 */
package com.tencent.gamecenter.wadl.dlmgr;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.open.appcommon.Common;
import com.tencent.open.downloadnew.common.NoticeParam;
import com.tencent.open.wadl.WLog;
import com.tencent.open.wadl.WadlJsBridgeService;
import com.tencent.qphone.base.util.QLog;

import java.util.ArrayList;

public class WadlIntentFactory
{
  public static String completeAction = null;
  public static String openAction = null;
  public static String pauseAction = null;
  public static String restartAction = null;
  public static String startAction = null;
  public static String yybAction = null;
  public static ArrayList actionList;

  static
  {
    yybAction = "com.tencent.open.download.yyb";
    completeAction = "com.tencent.open.download.complete";
  }

  /**
   * Maps a button type to a short action word and an update flag, and attaches the notice
   * parameters and the calling process name as extras.
   */
  public static PendingIntent createPendingIntent(Context paramContext, int paramInt, NoticeParam paramNoticeParam)
  {
    Intent localIntent = new Intent(paramContext, WadlJsBridgeService.class);
    if (paramNoticeParam != null)
      localIntent.putExtra("noticeParam", paramNoticeParam);
    String processName = Common.getProcessName();
    if (!TextUtils.isEmpty(processName))
      localIntent.putExtra("processName", processName);
    processName.replace(":", ".");
    // 134217728 is PendingIntent.FLAG_UPDATE_CURRENT; unknown types get no flags
    int flags = 0;
    String actionName = "";
    // Types 1 and 3 both yield "restart". Any other type leaves the action word empty and uses
    // flag 0.
    switch (paramInt)
    {
    case 1:
    case 3:
      flags = 134217728;
      actionName = "restart";
      break;
    case 2:
      flags = 134217728;
      actionName = "pause";
      break;
    case 4:
      flags = 134217728;
      actionName = "complete";
      break;
    case 5:
      flags = 134217728;
      actionName = "yyb";
      break;
    case 6:
      flags = 134217728;
      actionName = "open";
      break;
    default:
      flags = 0;
      break;
    }
    // request code taken from the clock so that each pending intent differs
    int requestCode = (int)(System.currentTimeMillis() & 0xFFFFFFF);
    // The extra carries only the short word, such as "pause", not the full action strings held in
    // the static fields.
    localIntent.putExtra("ACTIONNAME", actionName);
    if (paramNoticeParam != null)
      localIntent.putExtra("appid", paramNoticeParam.appId);
    // The clock is masked to its low 28 bits, so the request code is never negative. Two calls in
    // the same millisecond get equal codes and match one pending intent, whose extras are replaced
    // under the update flag.
    PendingIntent localPendingIntent = PendingIntent.getService(paramContext, requestCode, localIntent, flags);
    if (QLog.isColorLevel())
      WLog.info("IntentFactory", "##@Pending intent is:" + localPendingIntent + " ,context:" + paramContext + ",requestCode:" + requestCode);
    return localPendingIntent;
  }

  /**
   * Fills actionList in this order: complete, open, pause, yyb, restart, start.
   */
  static
  {
    openAction = "com.tencent.open.download.open";
    pauseAction = "com.tencent.open.download.pause";
    restartAction = "com.tencent.open.download.restart";
    startAction = "com.tencent.open.download.start";
    ArrayList localArrayList = new ArrayList();
    actionList = localArrayList;
    localArrayList.add(completeAction);
    actionList.add(openAction);
    actionList.add(pauseAction);
    actionList.add(yybAction);
    actionList.add(restartAction);
    actionList.add(startAction);
  }
}
