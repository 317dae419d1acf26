/*
 * Checks that a fresh host answers doQueryAllTask with the generic WADL.REVERSE_ACTION_CMD reply
 * and an empty task list. await is keyed by the reverse command name Wadl_Reverse_QnQureyAllTask.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service starts in its host, takes a command through its binder and answers the client. */
@RunWith(RobolectricTestRunner.class)
public class WadlServiceStartTest {

    @Test
    public void queryAllTaskAnswersWithAnEmptyList() throws Exception {
        WadlHarness host = new WadlHarness();
        host.send("doQueryAllTask");
        WadlHarness.Received r = host.await("Wadl_Reverse_QnQureyAllTask");
        assertEquals("WADL.REVERSE_ACTION_CMD", r.cmd);
        assertTrue(r.queryResult().isEmpty());
    }
}
