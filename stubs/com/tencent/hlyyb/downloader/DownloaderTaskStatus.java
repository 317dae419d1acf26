// Stand-in for the Halley download SDK: the states of a DownloaderTask.
package com.tencent.hlyyb.downloader;

public enum DownloaderTaskStatus {
    /** created, or added/resumed and waiting for a download thread */
    PENDING,
    /** transferring (request sent, bytes arriving) */
    STARTED,
    PAUSED,
    FAILED,
    COMPLETE,
    DELETED
}
