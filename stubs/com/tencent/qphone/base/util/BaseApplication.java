// Stand-in for the host app's base Application class: the process's android.app.Application.
package com.tencent.qphone.base.util;

import android.app.Application;

public class BaseApplication extends Application {
}
