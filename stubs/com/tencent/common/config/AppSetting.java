// Stand-in for the host app's build settings: the host's app id, unknown (0) to this process.
package com.tencent.common.config;

public class AppSetting {
    public static final int APP_ID = 0;

    public static int getAppId() {
        return APP_ID;
    }
}
