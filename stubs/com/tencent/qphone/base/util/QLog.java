// Stand-in for the host app's logger: prints through android.util.Log; colour-level logging is on.
package com.tencent.qphone.base.util;

import android.util.Log;

public class QLog {
    public static boolean isColorLevel() {
        return true;
    }

    public static void d(String tag, int level, String msg) {
        Log.d(tag, msg);
    }
}
