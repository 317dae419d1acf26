package unnamed;

import com.tencent.open.wadl.WLog;

/** WLog under the name some classes use, with the one name WLog lacks. */
public class WadlLog extends WLog {

    public static void a(String tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }
}
