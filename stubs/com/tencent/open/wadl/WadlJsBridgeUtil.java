// Stand-in for the main app's web-bridge helper: its package -> appId lookup lives in the main
// process, out of reach here, so the appId is unknown (null).
package com.tencent.open.wadl;

import android.util.Log;

public class WadlJsBridgeUtil {
    public static String getAppIdByPackageName(String packageName) {
        Log.d("WadlJsBridgeUtil", "getAppIdByPackageName unknown here: " + packageName);
        return null;
    }
}
