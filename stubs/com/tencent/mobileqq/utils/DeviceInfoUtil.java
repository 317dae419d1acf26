// Stand-in for the host app's device info helper: values from Build and Settings.Secure.
package com.tencent.mobileqq.utils;

import android.os.Build;
import android.provider.Settings;

import com.tencent.common.app.BaseApplicationImpl;

public class DeviceInfoUtil {
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(BaseApplicationImpl.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
