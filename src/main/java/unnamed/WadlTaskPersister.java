/*
 * Observes WadlResult notifications and mirrors download task state into a database through
 * WadlTaskDbHelper, with rows identified by appId. update drops null results and unreported event
 * types, then chooses an action by taskStatus: delete, a one-time insert, a throttled progress
 * update, or a plain update. The constructor opens both database handles and passes them to the
 * helper, so the helper is ready before the first notification. pendingProgress keeps the last
 * progress written for each appId across update calls.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.qphone.base.util.QLog;

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class WadlTaskPersister implements Observer {


    // appId = key, progress = value
    private Map<String, Integer> pendingProgress = new HashMap<String, Integer>();
    private WadlTaskDbHelper dbHelper;
    private Context context;

    public WadlTaskPersister(Context context) {
        this.dbHelper = new WadlTaskDbHelper(context);
        dbHelper.setReadableDatabase(dbHelper.getReadableDatabase());
        dbHelper.setWritableDatabase(dbHelper.getWritableDatabase());
        this.context = context;
    }

    /**
     * Only event codes 1001 through 1008 and 2002 are written; for example 1005 passes, while 1009
     * and 2001 are ignored.
     */
    private boolean isReportable(int type) {
        return (type >= 1001 && type <= 1008) || type == 2002;
    }


    @Override
    public void update(Observable observable, Object data) {
        // data must be a WadlResult or null; any other type fails this cast.
        WadlResult wadlResult = (WadlResult) data;
        if (wadlResult == null || wadlResult.wadlParams == null) {
            WadlLogger.error("WadlTaskPrs", "update WadlResult to db error wadlResult is null");
            return;
        }
        if (!isReportable(wadlResult.event)) {
            return;
        }
        WadlParams wadlParams = wadlResult.wadlParams;
        int status = wadlResult.taskStatus;
        String appId = wadlParams.appId;


        // Status 12 removes the app's row. Status 3 inserts only when no row exists for the appId,
        // so a repeated status 3 adds no second row.
        if (status == 12) {
            deleteTask(wadlParams.appId);
        } else if (status == 3) { //just add
            WadlTask task = findTask(appId);
            if (task == null) {
                saveTask(wadlResult);
            }
        } else if (status == 4) {
            // only persist progress changes of at least 5, or the start and end
            int progress = wadlResult.progress;
            // An app with no recorded progress counts as 0.
            Integer pending = pendingProgress.get(appId);
            if (pending == null) {
                pending = 0;
            }
            // Example: if 40 was last written, 43 gives a diff of 3 and is skipped, while 45 is
            // written and becomes the new mark. 0 and 100 are always written.
            int diff = Math.abs(progress - pending.intValue());
            if (diff >= 5 || progress == 0 || progress == 100) {
                updateTask(wadlResult);
                pendingProgress.put(appId, progress);
            }
        } else {
            // Every other status overwrites the stored row with the current values.
            updateTask(wadlResult);
        }
    }


    /**
     * wadlResult must be non-null because its params are read directly. Null params skip the
     * insert silently, and a row id above 0 is logged as success.
     */
    public void saveTask(WadlResult wadlResult) {
        WadlLogger.info("WadlTaskPrs", "addWadlTask to db: " + wadlResult);
        if (wadlResult.wadlParams != null) {
            ContentValues values = toTaskValues(wadlResult);
            if (values != null) {
                long result = dbHelper.insertTask(values);
                if (result > 0) {
                    WadlLogger.info("WadlTaskPrs", "insert task to db result=" + result);
                } else {
                    WadlLogger.error("WadlTaskPrs", "insert task to db error result=" + result);
                }
            } else {
                WadlLogger.error("WadlTaskPrs", "addWadlTask error task error");
            }
        }
    }

    /**
     * Unlike WadlResDbHelper.toTaskValues, this writes iconUrl and no resId or resource columns;
     * it returns null for a missing result or params.
     */
    private ContentValues toTaskValues(WadlResult wadlResult) {
        if (wadlResult == null || wadlResult.wadlParams == null) {
            return null;
        }
        WadlParams wadlParams = wadlResult.wadlParams;
        ContentValues values = new ContentValues();
        values.put("appId", wadlParams.appId);
        values.put("apkUrl", wadlParams.apkUrl);
        values.put("via", wadlParams.via);
        values.put("appName", wadlParams.appName);
        values.put("iconUrl", wadlParams.iconUrl);
        values.put("packageName", wadlParams.packageName);
        values.put("versionCode", wadlParams.versionCode);
        values.put("totalSize", wadlResult.fileSize);
        values.put("downloadSize", wadlResult.downloadFileSize);
        values.put("status", wadlResult.taskStatus);
        values.put("savePath", wadlResult.downloadFilePath);
        values.put("fromWebUrl", wadlParams.fromWebUrl);
        values.put("adtag", wadlParams.adtag);
        values.put("apkSign", wadlParams.apkSign);
        values.put("taskId", wadlResult.taskId);
        values.put("createTime", wadlResult.createTime);
        values.put("apkChannel", wadlParams.apkChannel);
        values.put("flags", wadlParams.flags);
        values.put("actionFrom", wadlParams.actionFrom);
        values.put("extraData", wadlParams.extraData);
        return values;
    }


    /**
     * Removes the rows stored for the appId through the helper and logs the count the helper
     * returns.
     */
    public void deleteTask(String appId) {
        WadlLogger.info("WadlTaskPrs", "deleteWadlTask appId= " + appId);
        int result = dbHelper.deleteTask(appId);
        WadlLogger.info("WadlTaskPrs", "delete task from db result=" + result);
    }

    /**
     * A null result or params gives null values, which are logged as an error with nothing
     * written; otherwise the row for the params' appId is updated.
     */
    public void updateTask(WadlResult wadlResult) {
        WadlLogger.info("WadlTaskPrs", "updateWadlTask to db: " + wadlResult);
        ContentValues values = toTaskValues(wadlResult);
        if (values != null) {
            String appId = wadlResult.wadlParams.appId;
            int result = dbHelper.updateTask(appId, values);
            WadlLogger.info("WadlTaskPrs", "update task from db result=" + result);
        } else {
            WadlLogger.error("WadlTaskPrs", "updateWadlTask error");
        }
    }


    /**
     * Returns the first of the rows stored for the appId, or null when there are none.
     */
    public WadlTask findTask(String appId) {
        List<WadlTask> tasks = dbHelper.getTasksByAppId(appId);
        if (tasks.size() == 0) {
            WadlLogger.info("WadlTaskPrs", "not find task appId:" + appId);
            return null;
        } else {
            return tasks.get(0);
        }
    }

    /**
     * The debug line is logged only when QLog's color level is on.
     */
    private List<WadlTask> loadTasksFromDb() {
        if (QLog.isColorLevel()) {
            WadlLogger.info("WadlTaskPrs", "##@getAllWadlTasks()!");
        }
        List<WadlTask> tasks = dbHelper.getAllTasks();
        return tasks;
    }


    public List<WadlTask> loadAllTasks() {
        List<WadlTask> results = loadTasksFromDb();
        WadlLogger.info("WadlTaskPrs", "load wadl tasks size=" + results.size());
        return results;
    }


}
