/*
 * Adds debug, warn and logException on top of WLog; warn calls android.util.Log.w directly because
 * WLog has no warning level.
 */
package unnamed;

import com.tencent.open.wadl.WLog;

/** WLog under the name some classes use, with the names WLog lacks. */
public class WadlLogger extends WLog {

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable tr) {
        exception(tag, msg, tr);
    }
}
