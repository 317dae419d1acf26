/*
 * An Observer that keeps memory and database in step. The constructor opens the db, reloads every
 * stored resource task and app summary and pauses unfinished tasks; enqueue adds a task and
 * inserts or updates its app summary; update reacts to each download result by deleting, updating
 * or stamping a finish time; pause, resume and resumeAll act on the in-memory tasks by status.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the resource tasks (WadlParams.isResource), apart from the app task list, keyed by
 * getResId(), and mirrors them into WADLRES.db: a res_detail row per resource that follows its
 * status, an app_summary row per app. The tasks come back from the db when the process restarts.
 * Starting a new task is the caller's job (startDownload after enqueue).
 */
public class WadlResManager implements Observer {

    private static final String TAG = "WadlResMgr";

    private WadlResDbHelper dbHelper;
    // resId = key
    private Map<String, WadlTask> tasks = new ConcurrentHashMap<String, WadlTask>();
    // appId = key
    private Map<String, AppInfo> apps = new ConcurrentHashMap<String, AppInfo>();

    public WadlResManager(Context context) {
        dbHelper = new WadlResDbHelper(context);
        dbHelper.setReadableDb(dbHelper.getReadableDatabase());
        dbHelper.setWritableDb(dbHelper.getWritableDatabase());
        for (WadlTask task : dbHelper.queryAllTasks().values()) {
            int status = task.getTaskStatus();
            // Unfinished when the process died: paused, as the app list does.
            if (status == 1 || status == 2 || status == 3 || status == 4 || status == 13) {
                // Status 5 is what resume and resumeAll look for, so these reloaded tasks can be
                // restarted by them.
                task.setTaskStatus(5);
            }
            tasks.put(task.getWadlParams().getResId(), task);
        }
        apps.putAll(dbHelper.queryAllAppSummaries());
        WadlLogger.info(TAG, "load res tasks size=" + tasks.size() + ", apps size=" + apps.size());
    }

    public void enqueue(WadlTask task) {
        WadlParams params = task.getWadlParams();
        WadlLogger.info(TAG, "enqueue res task:" + task);
        // A second enqueue with the same resId replaces the task in the map; the db insert result
        // is only logged.
        tasks.put(params.getResId(), task);
        long result = dbHelper.insertTask(task.getWadlResult(0));
        WadlLogger.info(TAG, "insert res task to db result=" + result);

        // One summary per app: the first resource of an app inserts it, later ones update its
        // name, package and directory.
        AppInfo appInfo = apps.get(params.appId);
        boolean isNew = appInfo == null;
        if (isNew) {
            appInfo = new AppInfo();
            appInfo.appId = params.appId;
        }
        appInfo.appName = params.appName;
        appInfo.packageName = params.packageName;
        appInfo.resDir = !TextUtils.isEmpty(params.resSavePath) ? params.resSavePath
                : WadlUtils.getResFilePath(params.appId);
        if (isNew) {
            dbHelper.insertAppSummary(appInfo);
            // Added to the map after the insert call, so the next enqueue for this app takes the
            // update branch.
            apps.put(appInfo.appId, appInfo);
        } else {
            dbHelper.updateAppSummary(appInfo);
        }
    }

    public WadlTask findTask(String resId) {
        // A null id returns null rather than reaching ConcurrentHashMap.get, which throws on a
        // null key.
        if (resId == null) {
            return null;
        }
        return tasks.get(resId);
    }

    public void pause(String appId) {
        WadlLogger.info(TAG, "pause res tasks appId=" + appId);
        for (WadlTask task : tasks.values()) {
            int status = task.getTaskStatus();
            // Only tasks of this app in status 2, 3, 4 or 13 are paused; the rest are left alone.
            if (TextUtils.equals(task.getAppId(), appId)
                    && (status == 2 || status == 3 || status == 4 || status == 13)) {
                task.pauseDownload();
            }
        }
    }

    public void resume(String appId, String resParam) {
        WadlLogger.info(TAG, "resume res tasks appId=" + appId + ", resParam=" + resParam);
        for (WadlTask task : tasks.values()) {
            // Only this app's tasks in status 5 are resumed.
            if (TextUtils.equals(task.getAppId(), appId) && task.getTaskStatus() == 5) {
                task.resumeDownload();
            }
        }
    }

    public void resumeAll() {
        WadlLogger.info(TAG, "resume all paused res tasks");
        for (WadlTask task : tasks.values()) {
            if (task.getTaskStatus() == 5) {
                task.resumeDownload();
            }
        }
    }

    public void onWifiState(boolean wifi) {
        WadlLogger.info(TAG, "onWifiState wifi=" + wifi);
        // Losing wifi does nothing here; only gaining it resumes every paused task.
        if (wifi) {
            resumeAll();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every notification is expected to carry a WadlResult; null data and results for app
        // tasks are ignored.
        WadlResult wadlResult = (WadlResult) data;
        if (wadlResult == null || wadlResult.wadlParams == null || !wadlResult.wadlParams.isResource) {
            return;
        }
        // Download events only, as WadlTaskPersister takes them.
        if (wadlResult.event < 1001 || wadlResult.event > 1008) {
            return;
        }
        WadlParams params = wadlResult.wadlParams;
        int status = wadlResult.taskStatus;
        // Status 12 removes the task from both map and db, with no row update first.
        if (status == 12) {
            tasks.remove(params.getResId());
            int result = dbHelper.deleteTask(params.getResId());
            WadlLogger.info(TAG, "delete res task from db result=" + result);
            return;
        }
        int result = dbHelper.updateTask(wadlResult);
        WadlLogger.info(TAG, "update res task resId=" + params.getResId() + ", status=" + status + ", result=" + result);
        if (status == 6) {
            // Status 6 also stamps the app summary with the current time; an app with no summary
            // is skipped.
            AppInfo appInfo = apps.get(params.appId);
            if (appInfo != null) {
                appInfo.finishTime = System.currentTimeMillis();
                dbHelper.updateAppSummary(appInfo);
            }
        }
    }
}
