/*
 * Reads the external storage size through StatFs on every call.
 */
package unnamed;

import android.os.Environment;
import android.os.StatFs;

/**
 * Space on the external storage, in MB.
 */
class SdCardInfo
{
  /**
   * Returns { total MB, available MB } of the external storage.
   */
  static long[] getStats()
  {
    StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
    // Integer division floors: 1,572,864 bytes gives 1 MB.
    return new long[] { statFs.getTotalBytes() / 1024L / 1024L, statFs.getAvailableBytes() / 1024L / 1024L };
  }
}
