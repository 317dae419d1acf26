// Stand-in for the main app's data-centre report channel (out of reach here): logs the row.
package cooperation.comic;

import android.util.Log;

import java.util.List;

import mqq.app.AppRuntime;

public class VipComicReportUtils {
    public static void report(AppRuntime runtime, String table, List<String> fields) {
        Log.d("VipComicReportUtils", "report " + table + " " + fields);
    }
}
