/*
 * Sends each download event to two sinks. report() first builds a positional field list for the
 * "dc00087" table and sends it through VipComicReportUtils. It then builds a JSON event and passes
 * it to WadlRemoteService as a reverse action command. Screen resolution and device id are static
 * caches, filled on first use and shared by all calls. Each sink catches its own exceptions, so a
 * failure in the first does not stop the second.
 */
package com.tencent.gamecenter.wadl.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.tencent.biz.common.util.HttpUtil;
import com.tencent.common.app.AppInterface;
import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;
import com.tencent.mobileqq.app.AppConstants;
import com.tencent.mobileqq.msf.core.NetConnInfoCenter;
import com.tencent.mobileqq.utils.DeviceInfoUtil;
import com.tencent.open.wadl.WLog;
import com.tencent.open.wadl.WadlReportInfo;

import cooperation.comic.VipComicReportUtils;
import cooperation.wadl.ipc.WadlParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class WadlReportManager
{
  /**
   * Cached as "width*height"; stays empty until getScreenResolution is given an interface whose
   * app context is not null.
   */
  private static String screenResolution = "";
  private static String deviceId = "";

  /**
   * Measures the display only while the cache is empty: a display 1080 by 2340 pixels gives
   * "1080*2340". Later calls return the cached string whatever interface they pass, and a null
   * interface on an empty cache returns the empty string.
   */
  public static String getScreenResolution(AppInterface appInterface)
  {
    if ((TextUtils.isEmpty(screenResolution)) && (appInterface != null))
    {
      Context context = appInterface.getApp();
      if (context != null)
      {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        screenResolution = displayMetrics.widthPixels + "*" + displayMetrics.heightPixels;
      }
    }
    return screenResolution;
  }

  // The report is a positional list: fixed fields first, then the values of ext1..ext40.
  private static void reportToDataCenter(String operId, String operType, WadlReportInfo reportInfo)
  {
    try
    {
      ArrayList<String> fields = new ArrayList<String>();
      String serverTime = String.valueOf(NetConnInfoCenter.getServerTime());
      WadlParams wadlParams;
      if (reportInfo != null)
        wadlParams = reportInfo.wadlParams;
      else
        wadlParams = null;
      // The device id is fetched once and kept for every later report.
      if (TextUtils.isEmpty(deviceId))
        deviceId = String.valueOf(DeviceInfoUtil.getDeviceId());
      fields.add(serverTime);
      fields.add("1");
      fields.add("8.0.0");
      fields.add("");
      fields.add("2");
      fields.add(Build.BRAND);
      int netType = HttpUtil.getNetworkType();
      // Out-of-range network types map to index 0, so a value of -1, or one past the end of
      // NET_TYPE_NAMES, reports the first name instead of throwing.
      int netTypeIndex = ((netType < 0) || (netType >= AppConstants.NET_TYPE_NAMES.length)) ? 0 : netType;
      fields.add(AppConstants.NET_TYPE_NAMES[netTypeIndex]);
      fields.add(getScreenResolution(null));
      fields.add("0");
      fields.add("0");
      fields.add("1");
      fields.add("558");
      fields.add(operId);
      // Without reportInfo the error code is sent as "0" and the app id as an empty string.
      fields.add(reportInfo != null ? String.valueOf(reportInfo.errCode) : "0");
      fields.add(wadlParams != null ? wadlParams.appId : "");
      HashMap<String, String> extras = new HashMap<String, String>();
      extras.put("ext1", "55801");
      // Flag 64 gives "2", otherwise "1", the same rule reportSsoEvent uses for installType.
      extras.put("ext3", ((wadlParams != null) && (wadlParams.hasFlag(64))) ? "2" : "1");
      extras.put("ext4", operType);
      extras.put("ext11", "4");
      extras.put("ext12", "430");
      extras.put("ext14", Build.MODEL);
      extras.put("ext15", Build.VERSION.RELEASE);
      extras.put("ext16", deviceId);
      extras.put("ext18", wadlParams != null ? wadlParams.via : "");
      // ext32 needs only reportInfo, while ext2 and ext33 to ext40 also need its params; keys left
      // out become empty fields in the loop below.
      if (reportInfo != null)
      {
        extras.put("ext32", reportInfo.taskId);
        if (wadlParams != null)
        {
          extras.put("ext2", String.valueOf(wadlParams.from));
          // The package name in reportInfo wins; the params' package name is used only when that
          // one is empty.
          extras.put("ext33", !TextUtils.isEmpty(reportInfo.packageName) ? reportInfo.packageName : wadlParams.packageName);
          extras.put("ext34", wadlParams.apkUrl);
          extras.put("ext35", wadlParams.apkChannel);
          extras.put("ext36", reportInfo.getDeviceInfo());
          extras.put("ext37", WadlReportInfo.commonInfo);
          extras.put("ext38", String.valueOf(wadlParams.flags));
          extras.put("ext39", wadlParams.adtag);
          extras.put("ext40", wadlParams.extraData);
        }
      }
      // There are 15 fixed fields, so ext1 lands at index 15 and ext40 at index 54, giving 55
      // fields in every report.
      for (int i = 1; i <= 40; i++)
      {
        String key = "ext" + String.valueOf(i);
        fields.add(extras.containsKey(key) ? extras.get(key) : "");
      }
      VipComicReportUtils.report(null, "dc00087", fields);
    }
    catch (Exception e)
    {
      // The exception is only printed, so report() still goes on to send the SSO event.
      e.printStackTrace();
    }
  }

  /**
   * The order is fixed: data center first, then the SSO event. Neither throws to the caller.
   */
  public static void report(String operId, String operType, WadlReportInfo reportInfo)
  {
    reportToDataCenter(operId, operType, reportInfo);
    reportSsoEvent(operId, operType, reportInfo);
  }

  private static void reportSsoEvent(String operId, String operType, WadlReportInfo reportInfo)
  {
    try
    {
      JSONObject eventJson = new JSONObject();
      eventJson.put("operId", operId);
      eventJson.put("operType", operType);
      eventJson.put("timeStamp", NetConnInfoCenter.getServerTime());
      // Detail fields need both reportInfo and its params; otherwise the event carries only
      // operId, operType and timeStamp.
      if ((reportInfo != null) && (reportInfo.wadlParams != null))
      {
        eventJson.put("taskId", reportInfo.taskId);
        eventJson.put("deviceInfo", reportInfo.getDeviceInfo());
        WadlParams wadlParams = reportInfo.wadlParams;
        eventJson.put("actionCode", wadlParams.actionCode);
        eventJson.put("appId", wadlParams.appId);
        eventJson.put("apkUrl", wadlParams.apkUrl);
        eventJson.put("apkSign", wadlParams.apkSign);
        eventJson.put("versionCode", wadlParams.versionCode);
        eventJson.put("packageName", wadlParams.packageName);
        eventJson.put("appName", wadlParams.appName);
        eventJson.put("iconUrl", wadlParams.iconUrl);
        eventJson.put("delayDownload", wadlParams.delayDownload);
        eventJson.put("fromWebUrl", wadlParams.fromWebUrl);
        eventJson.put("apkChannel", wadlParams.apkChannel);
        eventJson.put("via", wadlParams.via);
        eventJson.put("downloadStartTime", wadlParams.downloadStartTime);
        eventJson.put("downloadEndTime", wadlParams.downloadEndTime);
        eventJson.put("adtag", wadlParams.adtag);
        eventJson.put("from", wadlParams.from);
        eventJson.put("flags", wadlParams.flags);
        eventJson.put("extraData", wadlParams.extraData);
        String installType = "1";
        if (wadlParams.hasFlag(64))
          installType = "2";
        eventJson.put("installType", installType);
      }
      Bundle bundle = new Bundle();
      bundle.putString("report_oper_id", operId);
      bundle.putString("report_sso_event", eventJson.toString());
      // The bundle holds the oper id and the serialized event under fixed keys, and it goes out as
      // the "Wadl_Reverse_Report_Event" action.
      WadlRemoteService.getInstance().sendReverseActionCommand("Wadl_Reverse_Report_Event", bundle);
      return;
    }
    catch (Exception e)
    {
      WLog.error("WadlReportManager", "reportDownload exception:" + e.toString());
    }
  }
}
