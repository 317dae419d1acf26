/*
 * Runs app 901 through download, pause, resume, install and delete, then makes a second download
 * of a missing file, waiting after each step for a Wadl_Reverse_Report_Event with the expected
 * report_oper_id. report parses that bundle's report_sso_event JSON. reported waits for any
 * command name with an operId and is used for the Wadl_Reverse_Report_Event_To_DC rows, whose JSON
 * nests dc_id and data under 12934.req.report_list. The received list is never cleared here, and
 * await returns the first match, so every step must be checked under an operId no earlier step
 * produced.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Every reported command and download event reaches the client, with the operId its rules give. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private WadlHarness host;

    /** The SSO event reported under operId, after waiting for it. */
    private JSONObject report(String operId) throws Exception {
        return new JSONObject(host.awaitReport(operId).bundle.getString("report_sso_event"));
    }

    /**
     * Matches on command name and report_oper_id together, which tells the DC row of an operation
     * apart from its SSO event.
     */
    private android.os.Bundle reported(String name, String operId) throws Exception {
        return host.await(x -> x.name().equals(name) && operId.equals(x.bundle.getString("report_oper_id")), 10000).bundle;
    }

    @Test
    public void commandsAndDownloadEventsAreReported() throws Exception {
        try (FileServer server = new FileServer(64 * 1024)) {
            host = new WadlHarness();
            // actionFrom 2 in params is what this test pairs with operId 202470 and operType 21.
            host.send("doDownloadAction", "appId=901", "params.appId=901", "params.apkUrl=" + server.url("/file.apk"),
                    "params.packageName=com.example.901", "params.versionCode=3", "params.flags=2",
                    "params.actionFrom=2");
            JSONObject download = report("202470");
            assertEquals("21", download.getString("operType"));
            assertEquals("901", download.getString("appId"));
            assertTrue(download.has("timeStamp"));
            // The DC relay row for the same operation; only the first report_list entry is read.
            String dc = reported("Wadl_Reverse_Report_Event_To_DC", "202470").getString("report_sso_event");
            assertEquals("dc00087", new JSONObject(dc).getJSONObject("12934").getJSONObject("req")
                    .getJSONArray("report_list").getJSONObject(0).getString("dc_id"));

            // completion is reported with the data-centre row handed to the host's report channel
            JSONObject done = report("202480");
            assertEquals("1", done.getString("installType"));
            assertEquals("27", done.getString("operType"));
            // ShadowLog keeps android.util.Log output, so this finds the DC row logged under
            // VipComicReportUtils with 202480 among its comma-separated fields.
            assertTrue(ShadowLog.getLogsForTag("VipComicReportUtils").stream()
                    .anyMatch(l -> l.msg.contains("dc00087") && l.msg.contains(", 202480, ")));

            // Pause, resume and install are each sent twice, differing only in actionFrom: with 4
            // they give 202473, 202474 and 202487; without it they give 202472, 202486 and 202488.
            host.send("doPauseAction", "appId=901", "actionFrom=4");
            assertEquals("30", report("202473").getString("operType"));
            host.send("doPauseAction", "appId=901");
            report("202472");
            // a command goes through both reporters: an SSO event from each, one row for the DC relay
            host.sleep(200);
            assertEquals(2, host.all("Wadl_Reverse_Report_Event").stream()
                    .filter(r -> "202472".equals(r.bundle.getString("report_oper_id"))).count());
            assertEquals(1, host.all("Wadl_Reverse_Report_Event_To_DC").stream()
                    .filter(r -> "202472".equals(r.bundle.getString("report_oper_id"))).count());
            host.send("doResumeAction", "appId=901", "actionFrom=4");
            report("202474");
            host.send("doResumeAction", "appId=901");
            report("202486");
            host.send("doInstallAction", "appId=901", "actionFrom=4", "params.appId=901");
            report("202487");
            host.send("doInstallAction", "appId=901", "params.appId=901");
            report("202488");
            // Lets the installs settle so that the status read next is the one the delete reports;
            // its DC row must carry that status as ret_id.
            host.sleep(200);
            int status = unnamed.WadlTaskManager.getInstance().getTaskByAppId("901").taskStatus;
            host.send("doDeleteAction", "appId=901");
            assertEquals("31", report("202476").getString("operType"));
            String dcRow = reported("Wadl_Reverse_Report_Event_To_DC", "202476").getString("report_sso_event");
            assertEquals(String.valueOf(status), new JSONObject(dcRow).getJSONObject("12934").getJSONObject("req")
                    .getJSONArray("report_list").getJSONObject(0).getJSONObject("data").getString("ret_id"));

            // a failed download (flag 64: installType 2)
            host.send("doDownloadAction", "appId=902", "params.appId=902", "params.apkUrl=" + server.url("/none.apk"),
                    "params.versionCode=3", "params.flags=66");
            JSONObject failed = report("202479");
            assertEquals("2", failed.getString("installType"));
        }
    }
}
