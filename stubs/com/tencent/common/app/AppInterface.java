// Stand-in for the host app's AppInterface: the runtime base a process's app interface extends.
package com.tencent.common.app;

import com.tencent.qphone.base.util.BaseApplication;

import mqq.app.AppRuntime;

public class AppInterface extends AppRuntime {
    public AppInterface(BaseApplicationImpl application, String processName) {
        super(application, processName);
    }

    public BaseApplication getApp() {
        return getApplication();
    }
}
