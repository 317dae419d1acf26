// Stand-in for the host app's common helper: the current process name (Application.getProcessName).
package com.tencent.open.appcommon;

import android.app.Application;

public class Common {
    public static String getProcessName() {
        return Application.getProcessName();
    }
}
