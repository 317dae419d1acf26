/*
 * Builds four tasks in different states with one FileServer and one WadlHarness, then runs the
 * three query commands against them inside one test method, because the task manager singletons
 * carry state from one test into the next. Each reply arrives as a reverse command. appIds reads
 * its query_result list and checks that every entry carries event 4000. Step order matters:
 * makeTasks and the via query call clear() so that later awaits match only replies sent after that
 * point.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;

import cooperation.wadl.ipc.WadlResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** doQueryAction, doQueryActionByVia and doQueryAllTask over tasks in several states. */
@RunWith(RobolectricTestRunner.class)
public class QueryTest {

    /**
     * Kept in fields so tearDown can close the server even when makeTasks throws partway through.
     */
    private FileServer server;
    private WadlHarness host;

    /** Tasks in several states; one test uses them, as the singletons outlive a test. */
    private void makeTasks() throws Exception {
        server = new FileServer(200 * 1024);
        host = new WadlHarness();
        // 201 completes, 202 is paused, 203 is still downloading, 204 (flags 0) downloads unseen
        download("201", 2, "hall");
        host.awaitEvent("201", 1008);
        // Set only after 201 has finished; 202 must still be running when doPauseAction arrives,
        // and 203 when the queries run.
        server.slowMs = 200;
        download("202", 2, "hall");
        host.awaitEvent("202", 1004);
        host.send("doPauseAction", "appId=202");
        host.awaitEvent("202", 1006);
        download("203", 2, "shelf");
        download("204", 0, "hall");
        host.awaitEvent("203", 1004);
        // Drops everything received while building, so each query's await matches its own reply
        // only.
        host.clear();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Unlike WadlHarness.download, this sends versionCode 1 and lets the caller choose via, which
     * doQueryActionByVia filters on.
     */
    private void download(String appId, int flags, String via) throws Exception {
        host.send("doDownloadAction", "appId=" + appId, "params.appId=" + appId, "params.apkUrl=" + server.url("/file.apk"),
                "params.packageName=com.example." + appId, "params.versionCode=1", "params.via=" + via,
                "params.flags=" + flags);
    }

    /**
     * Fails on any entry whose event is not 4000, so a status-change result in a query reply
     * breaks the test; order is kept as the reply gives it.
     */
    private static List<String> appIds(List<WadlResult> results) {
        List<String> out = new ArrayList<>();
        for (WadlResult r : results) {
            assertEquals(4000, r.event);
            out.add(r.wadlParams.appId);
        }
        return out;
    }

    @Test
    public void queriesKeepThePageTasksTheyAskFor() throws Exception {
        makeTasks();
        queryByAppIdsKeepsPageTasksOrderedByStatus();
        queryByViaKeepsThatViaAndAnEmptyViaGivesNothing();
        queryAllGivesEveryPageTaskAsTheServiceHoldsIt();
    }

    private void queryByAppIdsKeepsPageTasksOrderedByStatus() throws Exception {
        // The request order differs from the expected reply order; WadlHarness.bundle turns
        // appIdLis into a string list split on commas.
        host.send("doQueryAction", "appIdLis=201,204,202,999,203");
        List<WadlResult> results = host.await("Wadl_Reverse_QnQureyResult").queryResult();
        // status 4 (203), 5 (202), 6 (201); 204 does not notify the page, 999 is unknown
        assertEquals(List.of("203", "202", "201"), appIds(results));
        assertEquals(5, results.get(1).taskStatus);
    }

    private void queryByViaKeepsThatViaAndAnEmptyViaGivesNothing() throws Exception {
        host.send("doQueryActionByVia", "via=hall");
        // 204 was also sent with via hall, but it is missing here just as it is from the appId
        // query.
        assertEquals(List.of("201", "202"), appIds(host.await("Wadl_Reverse_QnQureyResultVia").queryResult()));
        host.clear();
        // Cleared first so the await below cannot return the hall reply again.
        host.send("doQueryActionByVia", "via=");
        assertTrue(host.await("Wadl_Reverse_QnQureyResultVia").queryResult().isEmpty());
    }

    private void queryAllGivesEveryPageTaskAsTheServiceHoldsIt() throws Exception {
        host.send("doQueryAllTask");
        List<WadlResult> results = host.await("Wadl_Reverse_QnQureyAllTask").queryResult();
        List<String> ids = appIds(results);
        // A size check plus containsAll tests membership without fixing an order.
        assertEquals(3, ids.size());
        assertTrue(ids.containsAll(List.of("201", "202", "203")));
        WadlResult done = results.get(ids.indexOf("201"));
        // The 201 entry is compared field by field with the task the manager holds, with params
        // compared by their toString, so any value lost or rebuilt on the way out shows up.
        WadlTask held = unnamed.WadlTaskManager.getInstance().getTaskByAppId("201");
        assertEquals(held.taskId, done.taskId);
        assertEquals(held.downloadFilePath, done.downloadFilePath);
        assertEquals(held.fileSize, done.fileSize);
        assertEquals(held.getWadlParams().toString(), done.wadlParams.toString());
        assertEquals("com.example.201", done.wadlParams.packageName);
    }
}
