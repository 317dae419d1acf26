// Stand-in for the Halley download SDK: task categories; each category has its own pool of download threads.
package com.tencent.hlyyb.downloader;

public enum DownloaderTaskCategory {
    Cate_Default,
    Cate_CustomMass1
}
