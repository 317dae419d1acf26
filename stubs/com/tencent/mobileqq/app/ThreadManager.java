// Stand-in for the host app's thread manager: a shared pool for general jobs and one thread for
// file jobs.
package com.tencent.mobileqq.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final ExecutorService FILE_THREAD = Executors.newSingleThreadExecutor();

    /** type (job kind), listener and canAutoRetrieve are host scheduling hints; the job just runs. */
    public static void excute(Runnable job, int type, Object listener, boolean canAutoRetrieve) {
        POOL.execute(job);
    }

    public static void executeOnFileThread(Runnable job) {
        FILE_THREAD.execute(job);
    }
}
