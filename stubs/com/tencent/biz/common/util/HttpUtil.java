// Stand-in for the host app's HTTP helper: the active network type from ConnectivityManager,
// as an index into AppConstants.NET_TYPE_NAMES (0 none/unknown, 1 wifi, 2 mobile).
package com.tencent.biz.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.common.app.BaseApplicationImpl;

public class HttpUtil {
    public static int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) BaseApplicationImpl.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 0;
    }
}
