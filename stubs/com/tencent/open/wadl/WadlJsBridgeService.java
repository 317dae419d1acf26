// Stand-in for the main app's web-bridge service that handles notification clicks (the action
// comes in the ACTIONNAME extra); here it only logs the click.
package com.tencent.open.wadl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WadlJsBridgeService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.d("WadlJsBridgeService", "ACTIONNAME=" + intent.getStringExtra("ACTIONNAME")
                    + ", appid=" + intent.getStringExtra("appid"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
