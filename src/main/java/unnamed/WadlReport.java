/*
 * Sends each download event to three places: a JSON event passed to the remote service, then two
 * WadlReporter reports that differ only in a fixed string identifier. Callers such as startTask
 * supply an operation id, a type and optional ReportParams. Failures while building or sending the
 * JSON event are caught and logged, so they do not reach the caller.
 */
package unnamed;

import android.os.Bundle;

import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;
import com.tencent.mobileqq.msf.core.NetConnInfoCenter;

import cooperation.wadl.ipc.WadlParams;

import org.json.JSONObject;

public class WadlReport {

    private static String lastOperId = "";
    private static String lastOperType = "";

    /**
     * Runs the JSON send first, then the two WadlReporter calls in order, passing the same params
     * to all three.
     */
    public static void reportDownload(String operId, String operType, ReportParams params) {
        sendDownloadReport(operId, operType, params);
        WadlReporter.getInstance().report(operId, operType, params, "dc00087");

        WadlReporter.getInstance().report(operId,operType,params,"dc05076");
    }

    private static void sendDownloadReport(String operId, String operType, ReportParams reportParams) {
        try {
            JSONObject body = new JSONObject();
            body.put("operId", operId);
            body.put("operType", operType);
            // Timestamp comes from NetConnInfoCenter server time, not the device clock.
            body.put("timeStamp", NetConnInfoCenter.getServerTime());

            // Task and app fields are added only when both reportParams and its wadlParams are
            // non-null; otherwise the event holds just id, type and timestamp.
            if (reportParams != null && reportParams.wadlParams != null) {
                body.put("taskId", reportParams.taskId);
                body.put("deviceInfo", reportParams.getDeviceInfo());

                WadlParams params = reportParams.wadlParams;
                body.put("actionCode", params.actionCode);
                body.put("appId", params.appId);
                body.put("apkUrl", params.apkUrl);
                body.put("apkSign", params.apkSign);
                body.put("versionCode", params.versionCode);
                body.put("packageName", params.packageName);
                body.put("appName", params.appName);
                body.put("iconUrl", params.iconUrl);
                body.put("delayDownload", params.delayDownload);

                // apkId is sent under the key fromWebUrl, and appScene under via below.
                body.put("fromWebUrl", params.apkId);

                body.put("apkChannel", params.apkChannel);
                body.put("via", params.appScene);
                body.put("downloadStartTime", params.downloadStartTime);
                body.put("downloadEndTime", params.downloadEndTime);
                body.put("adtag",params.adtag);
                body.put("from",params.from);
                body.put("flags",params.flags);

                body.put("extraData",params.extraData);
                // installType is always the string 1 for events sent here.
                body.put("installType", "1");
            }
            Bundle reportData = new Bundle();
            reportData.putString("report_oper_id", operId);
            reportData.putString("report_sso_event", body.toString());
            // The JSON goes in a Bundle under report_oper_id and report_sso_event as a reverse
            // action command; a null current service throws into the catch below.
            WadlRemoteService.getCurrentService().sendReverseActionCommand("Wadl_Reverse_Report_Event", reportData);
        } catch (Exception e) {
            WadlLog.error("WadlReportManager", "reportDownload exception:" + e.toString());
        }
    }

}
