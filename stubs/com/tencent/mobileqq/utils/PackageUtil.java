// Stand-in for the host app's package helper: an installed package's version code from
// PackageManager ("" when not installed).
package com.tencent.mobileqq.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtil {
    public static String getVersionCode(Context context, String packageName) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
