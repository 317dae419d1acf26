package unnamed;

import com.tencent.open.wadl.WLog;

/** WLog under the name some classes use. */
public class WadlLog extends WLog {
}
