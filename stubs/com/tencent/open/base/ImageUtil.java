// Stand-in for the host app's image helper: app icons come from the main app's icon cache,
// out of reach here, so no icon is found (null) and callers use their default.
package com.tencent.open.base;

import android.graphics.Bitmap;

public class ImageUtil {
    public static Bitmap loadAppIcon(String appId) {
        return null;
    }
}
