// Stand-in for the host app's Application (named in the manifest): holds the running instance.
package com.tencent.common.app;

import android.content.Context;

import com.tencent.qphone.base.util.BaseApplication;

public class BaseApplicationImpl extends BaseApplication {
    public static BaseApplicationImpl sApplication;

    public static BaseApplicationImpl getApplication() {
        return sApplication;
    }

    public static BaseApplicationImpl getContext() {
        return sApplication;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sApplication = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }
}
