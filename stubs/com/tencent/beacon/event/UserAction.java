// Stand-in for Beacon's UserAction (statistics SDK): init only logs.
package com.tencent.beacon.event;

import android.content.Context;
import android.util.Log;

public class UserAction {
    public static void initUserAction(Context context) {
        Log.d("UserAction", "initUserAction");
    }
}
