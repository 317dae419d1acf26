// Stand-in for the Halley download SDK: task callbacks. The stand-in calls them on the task's download
// thread (pending and an idle pause on the caller's thread): for each event the Subloop method first,
// then the Mainloop one. Order per run: pending, started, detected (length known), received (repeated),
// then one of completed, paused or failed.
package com.tencent.hlyyb.downloader;

public interface DownloaderTaskListener {
    void onTaskPendingMainloop(DownloaderTask task);

    void onTaskStartedSubloop(DownloaderTask task);

    void onTaskStartedMainloop(DownloaderTask task);

    void onTaskDetectedSubloop(DownloaderTask task);

    void onTaskDetectedMainloop(DownloaderTask task);

    void onTaskReceivedSubloop(DownloaderTask task);

    void onTaskReceivedMainloop(DownloaderTask task);

    void onTaskPausedSubloop(DownloaderTask task);

    void onTaskPausedMainloop(DownloaderTask task);

    void onTaskFailedSubloop(DownloaderTask task);

    void onTaskFailedMainloop(DownloaderTask task);

    void onTaskCompletedSubloop(DownloaderTask task);

    void onTaskCompletedMainloop(DownloaderTask task);
}
