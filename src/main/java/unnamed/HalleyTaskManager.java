/*
 * Wraps one process-wide Downloader that runs the WadlTask downloads. init must run first: it
 * creates the downloader and sets its options, and code that reaches downloader before init throws
 * NullPointerException. createDownloaderTask turns a WadlTask's parameters into a downloader task.
 * startHalleyTask uses that task's status to resume, add or restart it, and the URL helpers find
 * or delete downloader tasks by exact URL match. WadlRemoteService.stopDownloadService calls
 * hasIncompleteTask before deciding to kill the process.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.beacon.event.UserAction;
import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.hlyyb.HalleyAgent;
import com.tencent.hlyyb.downloader.Downloader;
import com.tencent.hlyyb.downloader.DownloaderTask;
import com.tencent.hlyyb.downloader.DownloaderTaskCategory;
import com.tencent.hlyyb.downloader.DownloaderTaskStatus;
import com.tencent.open.wadl.WadlReportInfo;

import cooperation.wadl.ipc.WadlParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HalleyTaskManager {
    /**
     * Stays null until init runs.
     */
    private Downloader downloader;
    private Map<String, DownloaderTask> taskMap;
    /**
     * Set before any setup, so a second init call does nothing even with a different context.
     */
    private boolean initialized;
    /**
     * Log lines from this class appear under the WadlTask class name.
     */
    protected static final String TAG = WadlTask.class.getName();

    /**
     * Package-private, so the holder's single instance is the one in use.
     */
    HalleyTaskManager() {
    }

    public static HalleyTaskManager getInstance() {
        return HalleyTaskManagerHolder.INSTANCE;
    }

    private String getAppKey() {
        return "";
    }

    /**
     * Creates the task map only if it is missing. It passes 3 as the task number for
     * Cate_CustomMass1, the category createDownloaderTask gives every task, and sets a progress
     * interval of 1000.
     */
    public void init(Context context) {
        if (!initialized) {
            initialized = true;

            if (taskMap == null) {
                taskMap = new HashMap<>();
            }

            HalleyAgent.init(context, "0", getAppKey());
            downloader = HalleyAgent.getDownloader();
            downloader.setProgressInterval(1000);
            downloader.setTaskNumForCategory(DownloaderTaskCategory.Cate_CustomMass1, 3);
            downloader.enableUserAction(true);
            UserAction.initUserAction(context);
        }
    }

    /**
     * Returns null when the WadlTask has no WadlParams. A resource download uses resUrl and
     * resFileName, saved under resSavePath or, when that is empty, the default path for the appId.
     * An APK download uses apkUrl into the APK directory with a derived name; appId 123 and
     * versionCode 5 give wadl_123_5.apk. Both kinds report through the task's listener bridge.
     */
    public DownloaderTask createDownloaderTask(WadlTask task) {
        DownloaderTask downloaderTask = null;
        WadlParams wadlParams = task.getWadlParams();
        if (wadlParams != null) {
            String filename = "wadl_" + wadlParams.appId + "_" + wadlParams.versionCode + ".apk";
            String apkDownloadDir = WadlUtils.getApkDownloadDir();
            if (wadlParams.isResource) {
                String resFileName = wadlParams.resFileName;
                String path;
                if (!TextUtils.isEmpty(wadlParams.resSavePath)) {
                    path = wadlParams.resSavePath;
                } else {
                    path = WadlUtils.getResFilePath(wadlParams.appId);
                }
                downloaderTask = downloader.createNewTask(0, wadlParams.appId, wadlParams.resUrl, path, resFileName, task.getWadlTaskListenerBridge());
            } else {
                downloaderTask = downloader.createNewTask(0, wadlParams.appId, wadlParams.apkUrl, apkDownloadDir, filename, task.getWadlTaskListenerBridge());
            }
            downloaderTask.setCategory(DownloaderTaskCategory.Cate_CustomMass1);
            downloaderTask.setAppScene(wadlParams.via);

            // The apk id is set only when a source web URL exists.
            if (!TextUtils.isEmpty(wadlParams.fromWebUrl)) {
                downloaderTask.setApkId(wadlParams.fromWebUrl);
            }
        }
        return downloaderTask;
    }

    /**
     * The WadlTask must already hold a downloader task, because its status is read before the try.
     * If either the expected URL or the task's URL is empty, nothing is started. A URL mismatch is
     * reported and the start goes on. Statuses other than FAILED, PAUSED, PENDING and COMPLETE are
     * left alone.
     */
    public void startHalleyTask(WadlTask task) {
        WadlLogger.d(TAG, "startHelleyTask()");
        DownloaderTask helleyTask = task.getHelleyTask();
        DownloaderTaskStatus hstatus = helleyTask.getStatus();
        try {
            WadlLogger.d(TAG, "startHelleyTask, hstatus:" + hstatus);

            String wurl = "";
            WadlParams wadlParams = task.getWadlParams();
            if (wadlParams != null) {
                wurl = wadlParams.isResource ? wadlParams.resUrl : wadlParams.apkUrl;
            }
            String hurl = helleyTask.getUrl();
            WadlLogger.d(TAG, "startHelleyTask, wurl:" + wurl + ",hurl:" + hurl);
            if (!TextUtils.isEmpty(wurl) && !TextUtils.isEmpty(hurl)) {
                if (!wurl.equals(hurl) && wadlParams != null) {
                    WadlReportInfo downloadReportInfo = WadlReportInfo.obtain();
                    downloadReportInfo.packageName = wadlParams.packageName;
                    downloadReportInfo.wadlParams = wadlParams;
                    downloadReportInfo.taskId = task.taskId;
                    downloadReportInfo.halleyUrl = hurl;
                    downloadReportInfo.wadlUrl = wurl;

                    WadlReportManager.reportDownloadEvent("205753", "21", downloadReportInfo);
                }

                if (hstatus == DownloaderTaskStatus.FAILED || hstatus == DownloaderTaskStatus.PAUSED) {
                    helleyTask.resume();
                    WadlLogger.d(TAG, "resume halley task");
                } else if (hstatus == DownloaderTaskStatus.PENDING) {
                    // A PENDING task is added only when no downloader task has the same URL.
                    // Otherwise resume is called on this task instead of adding a second one.
                    boolean halleyTaskAlreadyExist = isHalleyTaskExist(wurl);
                    WadlLogger.d(TAG, "isHalleyTaskAlreadyExist:" + halleyTaskAlreadyExist);
                    if (!halleyTaskAlreadyExist) {
                        downloader.addNewTask(task.getHelleyTask());
                    } else {
                        task.getHelleyTask().resume();
                    }
                } else if (hstatus == DownloaderTaskStatus.COMPLETE) {
                    WadlLogger.d(TAG, "task was completed, status:" + hstatus);

                    // For a finished task, a clone marked status 12 reports result 1007 while the
                    // original is reset to size 0 and status 0. The old downloader task and its
                    // file are then deleted by URL. After resetHelleyTask(null) and
                    // setHalleyTask(), whatever getHelleyTask returns is added, so the download
                    // starts over.
                    WadlTask tk = task.clone();
                    tk.setTaskStatus(12);
                    WadlResultNotifier.getInstance().dispatchResult(tk.getWadlResult(1007));
                    task.downloadFileSize = 0L;
                    task.setTaskStatus(0);
                    deleteUnactiveTask(wurl, true);
                    task.resetHelleyTask(null);
                    task.setHalleyTask();
                    downloader.addNewTask(task.getHelleyTask());
                }

            }
        } catch (Exception ex) {
            WadlLogger.d(TAG, "startHelleyTask,exception happend:", ex);
            // On any exception the task is resumed as a fallback.
            helleyTask.resume();
        }
    }

    /**
     * Does nothing when the task has no downloader task. Otherwise it deletes that task with true
     * as the second argument, the same flag deleteUnactiveTask passes as deleteFile.
     */
    public void deleteHalleyTask(WadlTask task) {
        DownloaderTask halleyTask = task.getHelleyTask();
        if (halleyTask != null) {
            downloader.deleteTask(halleyTask, true);
        }
    }

    /**
     * Uses exact string equality on each task's URL. It returns false for an empty URL or when the
     * downloader gives no list.
     */
    private boolean isHalleyTaskExist(String url) {
        List<DownloaderTask> localList = this.downloader.getAllTasks();
        if ((TextUtils.isEmpty(url)) || (localList == null)) {
            return false;
        }
        Iterator<DownloaderTask> localIterator = localList.iterator();
        while (true) {
            if (!localIterator.hasNext()) {
                return false;
            }
            if (localIterator.next().getUrl().equals(url)) {
                WadlLogger.d(TAG, "##@isHalleyTaskAlreadyExist:YES");
                return true;
            }
        }
    }


    /**
     * Deletes only the first task whose URL matches, with its file when deleteFile is set.
     */
    public void deleteUnactiveTask(String url, boolean deleteFile) {
        List<DownloaderTask> localList = this.downloader.getAllTasks();
        // An empty URL deletes nothing.
        if ((TextUtils.isEmpty(url)) || (localList == null)) {
            return;
        }
        Iterator<DownloaderTask> localIterator = localList.iterator();
        while (true) {
            if (!localIterator.hasNext()) {
                return;
            }
            DownloaderTask localDownloaderTask = localIterator.next();
            if (localDownloaderTask.getUrl().equals(url)) {
                WadlLogger.d(TAG, "##@delete unactive halley task, Id:" + localDownloaderTask.getId());
                downloader.deleteTask(localDownloaderTask, deleteFile);
                return;
            }
        }
    }

    /**
     * Both length getters require the WadlTask to hold a downloader task.
     */
    public long getTotalLength(WadlTask task) {
        return task.getHelleyTask().getTotalLength();
    }

    public long getReceivedLength(WadlTask task) {
        return task.getHelleyTask().getReceivedLength();
    }

    /**
     * True only if an incomplete task outside Cate_CustomMass1 is currently running. For example,
     * one running task in another category gives true, while any number of running
     * Cate_CustomMass1 tasks give false.
     */
    public boolean hasIncompleteTask() {
        List<DownloaderTask> localList = downloader.getIncompleteTasks();
        boolean bResult = false;
        if (localList != null) {
            Iterator<DownloaderTask> localIterator = localList.iterator();
            while (localIterator.hasNext()) {
                DownloaderTask localDownloaderTask = localIterator.next();
                if ((localDownloaderTask.getCategory() != DownloaderTaskCategory.Cate_CustomMass1) && (localDownloaderTask.isRunning())) {
                    bResult = true;
                    break;
                }
            }
        }
        return bResult;
    }
}
