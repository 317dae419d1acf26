/*
 * Turns each download event into two JSON reports and hands both to WadlRemoteService as reverse
 * action commands. The first is a flat object of the event and task parameters; the second is a
 * nested report list with numbered ext fields. Both travel in a bundle under report_sso_event with
 * the event id under report_oper_id, and only the command name tells them apart. Screen resolution
 * and device id are cached in static fields after their first successful lookup.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.tencent.biz.common.util.HttpUtil;
import com.tencent.common.app.AppInterface;
import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;
import com.tencent.mobileqq.app.AppConstants;
import com.tencent.mobileqq.msf.core.NetConnInfoCenter;
import com.tencent.mobileqq.utils.DeviceInfoUtil;
import com.tencent.open.wadl.WadlReportInfo;

import cooperation.wadl.ipc.WadlParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class WadlReportManager {
    /**
     * Formatted as width*height, for example 1080*1920. It stays empty until a call with a usable
     * AppInterface fills it.
     */
    private static String cachedResolution = "";
    private static String cachedDeviceId = "";

    /**
     * Returns the cached value when one exists. reportToDc passes null, so it only gets a
     * resolution cached by an earlier call with an AppInterface, or the empty string.
     */
    public static String getScreenResolution(AppInterface appInterface) {
        if (TextUtils.isEmpty(cachedResolution) && appInterface != null) {
            Context ctx = appInterface.getApp();
            if (ctx != null) {
                DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                cachedResolution = dm.widthPixels + "*" + dm.heightPixels;
            }
        }
        return cachedResolution;
    }

    /**
     * Each report catches its own exceptions, so a failure in the first report does not stop the
     * second.
     */
    public static void reportDownloadEvent(String eventId, String operType, WadlReportInfo info) {
        reportSsoEvent(eventId, operType, info);
        reportToDc(eventId, operType, info);
    }


    /**
     * Operation id, type and server time are always sent. Task fields are added only when info and
     * its WadlParams are both non-null, and installType is then fixed to 1.
     */
    private static void reportSsoEvent(String eventId, String operType, WadlReportInfo info) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("operId", eventId);
            jsonObject.put("operType", operType);
            jsonObject.put("timeStamp", NetConnInfoCenter.getServerTime());

            if (info != null && info.wadlParams != null) {
                WadlParams wadlParams = info.wadlParams;
                jsonObject.put("taskId", info.taskId);
                jsonObject.put("deviceInfo", info.getDeviceInfo());
                jsonObject.put("actionCode", wadlParams.actionCode);
                jsonObject.put("appId", wadlParams.appId);
                jsonObject.put("apkUrl", wadlParams.apkUrl);
                jsonObject.put("apkSign", wadlParams.apkSign);
                jsonObject.put("versionCode", wadlParams.versionCode);
                jsonObject.put("packageName", wadlParams.packageName);
                jsonObject.put("appName", wadlParams.appName);
                jsonObject.put("iconUrl", wadlParams.iconUrl);
                jsonObject.put("delayDownload", wadlParams.delayDownload);
                jsonObject.put("fromWebUrl", wadlParams.fromWebUrl);
                jsonObject.put("apkChannel", wadlParams.apkChannel);
                jsonObject.put("via", wadlParams.via);
                jsonObject.put("downloadStartTime", wadlParams.downloadStartTime);
                jsonObject.put("downloadEndTime", wadlParams.downloadEndTime);
                jsonObject.put("adtag", wadlParams.adtag);
                jsonObject.put("from", wadlParams.from);
                jsonObject.put("flags", wadlParams.flags);
                jsonObject.put("extraData", wadlParams.extraData);
                jsonObject.put("installType", "1");
            }

            Bundle bundle = new Bundle();
            bundle.putString("report_oper_id", eventId);
            bundle.putString("report_sso_event", jsonObject.toString());
            // A null service instance throws here and the catch below drops the event after
            // logging it.
            WadlRemoteService.getInstance().sendReverseActionCommand("Wadl_Reverse_Report_Event", bundle);
        } catch (Exception e) {
            WadlLogger.e("WadlReportManager", "reportDownload exception:" + e.toString());
        }
    }

    private static void reportToDc(String eventId, String operType, WadlReportInfo info) {
        try {
            WadlParams wadlParams = info != null ? info.wadlParams : null;

            if (TextUtils.isEmpty(cachedDeviceId)) {
                cachedDeviceId = String.valueOf(DeviceInfoUtil.getDeviceId());
            }

            // With no info, the reported APK size is 0.
            long downloadFileSize = info != null ? info.fileSize : 0;

            WadlLogger.d( "WadlReportManager","reportDownloadToDC operId=" + eventId + ",downloadFileSize=" + downloadFileSize);

            JSONObject json = new JSONObject();
            JSONObject reqJson = new JSONObject();
            JSONObject reqParams = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject reportJson = new JSONObject();
            JSONObject reportData = new JSONObject();

            reportData.put("itimestamp", String.valueOf(NetConnInfoCenter.getServerTime()));
            reportData.put("domain", "1");
            reportData.put("sq_ver", "8.1.8");
            reportData.put("gamecenter_ver", "");
            reportData.put("gamecenter_ver_type", "2");
            reportData.put("device_type", android.os.Build.BRAND);
            reportData.put("apk_volume", String.valueOf(downloadFileSize));

            int networkType = HttpUtil.getNetworkType();
            // Out-of-range network types fall back to index 0, so -1 or a value past the name
            // table never indexes outside it.
            if (networkType < 0 || networkType >= AppConstants.NET_TYPE_NAMES.length) {
                networkType = 0;
            }
            reportData.put("net_type", AppConstants.NET_TYPE_NAMES[networkType]);
            reportData.put("resolution", getScreenResolution(null));
            reportData.put("is_red_point", "0");
            reportData.put("is_new_status", "0");
            reportData.put("gamecenter_src", "1");
            reportData.put("oper_moudle", "558");
            reportData.put("oper_id", eventId);
            // Uses the info's error code, or 0 when info is null.
            reportData.put("ret_id", info != null ? String.valueOf(info.errCode) : "0");
            reportData.put("gameappid", wadlParams != null ? wadlParams.appId : "");
            reportData.put("ext1", "55801");
            reportData.put("ext3", "1");
            reportData.put("ext4", operType);
            reportData.put("ext11", "4");
            reportData.put("ext12", "430");
            reportData.put("ext14", android.os.Build.MODEL);
            reportData.put("ext15", android.os.Build.VERSION.RELEASE);
            reportData.put("ext16", cachedDeviceId);
            reportData.put("ext18", wadlParams != null ? wadlParams.via : "");

            // Task id needs only info, but the parameter fields also need WadlParams. ext33
            // prefers the info's package name and falls back to the parameters' one.
            if (info != null) {
                reportData.put("ext32", info.taskId);

                if (wadlParams != null) {
                    reportData.put("ext2", String.valueOf(wadlParams.from));
                    reportData.put("ext33", !TextUtils.isEmpty(info.packageName) ? info.packageName : wadlParams.packageName);
                    reportData.put("ext34", wadlParams.apkUrl);
                    reportData.put("ext35", wadlParams.apkChannel);
                    reportData.put("ext36", info.getDeviceInfo());
                    reportData.put("ext37", WadlReportInfo.commonInfo);
                    reportData.put("ext38", String.valueOf(wadlParams.flags));
                    reportData.put("ext39", wadlParams.adtag);
                    reportData.put("ext40", wadlParams.extraData);
                }

                // These optional fields are included only when non-empty, so a report without URL
                // mismatch data omits ext42 and ext43.
                if (!TextUtils.isEmpty(info.getFileChannel())) {
                    reportData.put("ext45", info.getFileChannel());
                }
                if (!TextUtils.isEmpty(info.halleyUrl)) {
                    reportData.put("ext42", info.halleyUrl);
                }
                if (!TextUtils.isEmpty(info.wadlUrl)) {
                    reportData.put("ext43", info.wadlUrl);
                }
            }

            // Nests the data as an object under 12934, then req, then report_list, a one-element
            // array holding the data and dc_id.
            reportJson.put("data", reportData);
            reportJson.put("dc_id", "dc00087");

            jsonArray.put(reportJson);
            reqParams.put("report_list", jsonArray);
            reqJson.put("req", reqParams);
            json.put("12934", reqJson);

            Bundle bundle = new Bundle();
            bundle.putString("report_oper_id", eventId);
            bundle.putString("report_sso_event", json.toString());
            WadlRemoteService.getInstance().sendReverseActionCommand("Wadl_Reverse_Report_Event_To_DC", bundle);
        } catch (Exception e) {
            // Any failure, including a null service instance, only prints a trace, and this DC
            // report is not sent.
            e.printStackTrace();
        }
    }
}
