// Stand-in for the host plug-in framework's service base: an Android Service whose start
// requests reach IOnStart.
package com.tencent.mobileqq.pluginsdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

public abstract class PluginService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IOnStart(intent, startId);
        return super.onStartCommand(intent, flags, startId);
    }

    public void IOnStart(Intent intent, int startId) {
    }

    public Context getContext() {
        return this;
    }
}
