// Stand-in for the Halley download SDK: the agent that hands out the process-wide Downloader.
package com.tencent.hlyyb;

import android.content.Context;

import com.tencent.hlyyb.downloader.Downloader;

public final class HalleyAgent {
    private static Downloader downloader;

    private HalleyAgent() {
    }

    /** appId and appKey identify the app to the SDK's servers; this stand-in has nothing to set up. */
    public static void init(Context context, String appId, String appKey) {
    }

    public static synchronized Downloader getDownloader() {
        if (downloader == null) {
            downloader = new Downloader();
        }
        return downloader;
    }
}
