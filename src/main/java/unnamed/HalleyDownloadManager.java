/*
 * Wraps the Halley downloader to run WadlTask downloads: init configures the shared Downloader
 * once, createTask builds a DownloaderTask from a task's WadlParams, and startTask adds, resumes
 * or restarts that task according to its current status. Every method after init uses the
 * downloader field, so init must run first or they fail with a NullPointerException. URL lookups
 * and deletes scan the downloader's full task list for an exact URL match. getInstance returns the
 * instance held by DownloadManagerHolder, the only place the shown code creates one.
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

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HalleyDownloadManager {

    /**
     * Tags this class's log lines with WadlTask's class name rather than its own.
     */
    protected static final String logTag = WadlTask.class.getName();
    private Downloader downloader;
    private boolean initialized;
    private Map<String, DownloaderTask> taskMap;

    /**
     * Package-private so callers go through getInstance, which returns the instance
     * DownloadManagerHolder creates.
     */
    HalleyDownloadManager() {
    }

    public static HalleyDownloadManager getInstance() {
        return DownloadManagerHolder.instance;
    }

    public void init(Context context) {

        if (initialized) {
            return;
        }

        // Set before any setup runs, so if HalleyAgent.init throws, later calls still return early
        // and downloader stays null.
        initialized = true;


        if (taskMap == null) {
            taskMap = new HashMap<String, DownloaderTask>();
        }

        HalleyAgent.init(context, "0", getHalleyKey());
        this.downloader = HalleyAgent.getDownloader();
        // Progress interval 1000 and a task number of 3 apply to Cate_CustomMass1, the category
        // createTask gives every task it builds.
        this.downloader.setProgressInterval(1000);
        downloader.setTaskNumForCategory(DownloaderTaskCategory.Cate_CustomMass1, 3);
        downloader.enableUserAction(true);

        //init beacon
        UserAction.initUserAction(context);
    }

    /**
     * Only builds the download; queuing happens later in startTask through downloader.addNewTask.
     * Returns null when the task has no WadlParams. Without a custom URL, appId 123 and
     * versionCode 5 give apkUrl saved as wadl_123_5.apk in WadlUtils.getDownloadDir(); with
     * useCustomUrl set, customUrl and customFileName are used, and customDir falls back to
     * WadlUtils.getResourcePath(appId) when empty.
     */
    public DownloaderTask createTask(WadlTask task) {
        WadlParams params = task.getWadlParams();

        if (params == null) {
            return null;
        }

        String fileName = "wadl_" + params.appId + "_" + params.versionCode + ".apk";
        String saveDir = WadlUtils.getDownloadDir();

        String url = !params.useCustomUrl ? params.apkUrl : params.customUrl;
        String taskFileName = !params.useCustomUrl ? fileName : params.customFileName;
        String taskDir = !params.useCustomUrl ? saveDir : (!TextUtils.isEmpty(params.customDir) ? params.customDir : WadlUtils.getResourcePath(params.appId));

        // Download callbacks go to the WadlTask's listener bridge.
        DownloaderTask httpTask = downloader.createNewTask(0, params.appId, url, taskDir, taskFileName, task.getWadlTaskListenerBridge());
        httpTask.setCategory(DownloaderTaskCategory.Cate_CustomMass1);
        httpTask.setAppScene(params.appScene);

        // apkId is set only when non-empty; otherwise the task keeps the downloader's default.
        if (!TextUtils.isEmpty(params.apkId)) {
            httpTask.setApkId(params.apkId);
        }

        return httpTask;
    }

    /**
     * Needs a non-null held Halley task: its status is read outside the try block, so a null task
     * throws to the caller. Statuses other than FAILED, PAUSED, PENDING and COMPLETE, such as one
     * already downloading, fall through with no action.
     */
    public void startTask(WadlTask task) {
        WadlLog.info(logTag, "startHelleyTask()");
        DownloaderTask helleyTask = task.getHelleyTask();
        DownloaderTaskStatus hstatus = helleyTask.getStatus();

        try {
            WadlLog.info(logTag, "startHelleyTask, hstatus:" + hstatus);
            WadlParams params = task.getWadlParams();
            String wurl = "";
            if (null != params) {
                // Same URL choice as createTask, so equal wurl and hurl mean the Halley task was
                // built from the current params.
                wurl = params.useCustomUrl ? params.customUrl : params.apkUrl;
            }
            String hurl = helleyTask.getUrl();

            WadlLog.info(logTag, "startHelleyTask, wurl:" + wurl + ",hurl:" + hurl);

            // Returns without starting anything when either URL is empty, even for a paused or
            // failed task.
            if (TextUtils.isEmpty(wurl) || TextUtils.isEmpty(hurl)) {
                return;
            }

            // A differing URL is only reported; the branches below still start the Halley task
            // with its own URL.
            if (!wurl.equals(hurl)) {
                if (params != null) {
                    ReportParams reportParams = ReportParams.obtain();
                    reportParams.packageName = params.packageName;
                    reportParams.wadlParams = params;
                    reportParams.taskId = task.taskId;
                    reportParams.helleyUrl = hurl;
                    reportParams.wadlUrl = wurl;
                    WadlReport.reportDownload("205753", "21", reportParams);
                }
            }

            if (hstatus == DownloaderTaskStatus.FAILED || hstatus == DownloaderTaskStatus.PAUSED) {
                helleyTask.resume();
                WadlLog.info(logTag, "resume halley task");

            } else if (hstatus == DownloaderTaskStatus.PENDING) {
                // If any downloader task already has this URL, the WadlTask's own Halley task is
                // resumed instead of being added a second time.
                boolean bexist = isTaskAlreadyExist(wurl);
                WadlLog.info(logTag, "isHalleyTaskAlreadyExist:" + bexist);
                if (!bexist) {
                    downloader.addNewTask(task.getHelleyTask());
                } else {
                    task.getHelleyTask().resume();
                }
            } else if (hstatus == DownloaderTaskStatus.COMPLETE) {

                // A completed task is restarted from scratch: the result is sent to listeners,
                // size and status are reset, the downloader's entry for this URL is deleted with
                // its file, and a fresh Halley task is built and queued.
                WadlLog.info(logTag, "task was completed, status:" + hstatus);

                WadlResult res = task.getWadlResult(1007);
                WadlResultNotifier.getInstance().notifyResult(res);
                task.downloadFileSize = 0;
                task.setTaskStatus(0);
                // Removes only the first downloader task whose URL matches, together with its
                // file.
                deleteUnactiveTask(wurl, true);
                task.resetHelleyTask(null);
                task.setHalleyTask();
                downloader.addNewTask(task.getHelleyTask());
            }
        } catch (Exception e) {
            WadlLog.info(logTag, "startHelleyTask,exception happend:", e);
            // On any exception the held task is resumed as a fallback, whichever branch was
            // running.
            helleyTask.resume();
        }
    }

    /**
     * Does nothing when no Halley task is held; passes true for the flag deleteUnactiveTask calls
     * deleteFile, so the file goes too.
     */
    public void deleteTask(WadlTask task) {
        DownloaderTask helleyTask = task.getHelleyTask();
        if (helleyTask != null) {
            downloader.deleteTask(helleyTask, true);
        }
    }

    /**
     * Exact string match against each downloader task, stopping at the first hit; an empty URL or
     * a null task list gives false.
     */
    private boolean isTaskAlreadyExist(String url) {
        boolean bExist = false;

        List<DownloaderTask> currentHalleyTasks = downloader.getAllTasks();

        if (!TextUtils.isEmpty(url) && currentHalleyTasks != null) {
            for (DownloaderTask halleyTask : currentHalleyTasks) {
                if (halleyTask.getUrl().equals(url)) {
                    bExist = true;
                    WadlLog.info(logTag, "##@isHalleyTaskAlreadyExist:YES");
                    break;
                }
            }
        }

        return bExist;
    }


    /**
     * Deletes at most one task, the first with an equal URL, passing deleteFile straight through;
     * an empty URL or null list does nothing.
     */
    public void deleteUnactiveTask(String url, boolean deleteFile) {
        List<DownloaderTask> currentHalleyTasks = downloader.getAllTasks();

        if (!TextUtils.isEmpty(url) && currentHalleyTasks != null) {
            for (DownloaderTask halleyTask : currentHalleyTasks) {
                if (halleyTask.getUrl().equals(url)) {
                    WadlLog.info(logTag, "##@delete unactive halley task, Id:" + halleyTask.getId());
                    downloader.deleteTask(halleyTask, deleteFile);
                    break;
                }
            }
        }
    }

    private String getHalleyKey() {
        return "";
    }

    /**
     * Both length getters read the held Halley task directly and throw if none is held.
     */
    public long getTotalLength(WadlTask task) {
        return task.getHelleyTask().getTotalLength();
    }

    public long getReceivedLength(WadlTask task) {
        return task.getHelleyTask().getReceivedLength();
    }

    /**
     * True only for a running incomplete task outside Cate_CustomMass1, so tasks built by
     * createTask never count here.
     */
    public boolean hasActiveTasks() {
        List<DownloaderTask> tasks = downloader.getIncompleteTasks();

        if (tasks != null) {
            for (DownloaderTask task : tasks) {

                if (task.getCategory() != DownloaderTaskCategory.Cate_CustomMass1) {
                    if (task.isRunning()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
