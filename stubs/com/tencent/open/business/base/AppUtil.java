// Stand-in for the host app's app helper: an APK file's version code read by
// PackageManager.getPackageArchiveInfo (0 when the file is no readable APK).
package com.tencent.open.business.base;

import android.content.pm.PackageInfo;

import com.tencent.common.app.BaseApplicationImpl;

public class AppUtil {
    public static int getApkFileVersionCode(String apkPath) {
        PackageInfo info = BaseApplicationImpl.getContext().getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info != null ? info.versionCode : 0;
    }

    public static int getApkVersionCode(String apkPath) {
        return getApkFileVersionCode(apkPath);
    }
}
