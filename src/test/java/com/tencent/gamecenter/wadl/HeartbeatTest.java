/*
 * Uses Robolectric's shadow clock to step through the service's 10-second check. While a slow
 * download is unfinished, the check sends a heartbeat with the unfinished flag set. Once the task
 * completes, the next check sends stop-monitor with the flag cleared and the process is killed.
 */
package com.tencent.gamecenter.wadl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

/** Every 10 s: a heartbeat while a task is unfinished; when idle, the monitor stops and the process exits. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    /**
     * Moves the shadow clock forward, then idles the looper so the now-due check actually runs.
     */
    private static void tenSeconds(WadlHarness host) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        host.idle();
    }

    @Test
    public void heartbeatWhileBusyAndExitWhenIdle() throws Exception {
        try (FileServer server = new FileServer(512 * 1024)) {
            // At 100 ms per 8 KiB chunk, 512 KiB takes about 6.4 seconds, which keeps the task
            // unfinished across the first check.
            server.slowMs = 100;
            WadlHarness host = new WadlHarness();
            host.download("701", 2, server.url("/file.apk"));
            host.awaitEvent("701", 1004);
            tenSeconds(host);
            assertTrue(host.await("WADL.REVERSE_HEART_CMD").bundle.getBoolean("WADL_UNFINISHED_RUNING_TASK_FLAG"));
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));

            // Removing the delay lets the rest of the file arrive at once so the task completes.
            server.slowMs = 0;
            host.awaitEvent("701", 1008);
            tenSeconds(host);
            assertFalse(host.await("WADL.REVERSE_STOP_MONITOR_CMD").bundle.getBoolean("WADL_UNFINISHED_RUNING_TASK_FLAG"));
            // The kill can land after the stop command, so this polls up to 50 times at 20 ms,
            // about one second.
            for (int i = 0; i < 50 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
                Thread.sleep(20);
            }
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        }
    }
}
