/*
 * Keeps one app-download task's parameters, status, sizes and file path, and drives a Halley
 * downloader task through HalleyTaskManager. Callers start, resume, pause or delete the task.
 * Halley, the YYB download listener and package install broadcasts then call back into the on*
 * methods. Each callback sets a numeric status, such as 3 for pending, 4 for received, 6 for
 * completed and 12 for deleted, and passes a matching event to notifyEventOberver. That method
 * sends a WadlResult snapshot to WadlResultNotifier and to WadlRemoteService. The task crosses
 * process boundaries as a Parcel or as a Bundle that holds a WadlResult.
 */
package com.tencent.gamecenter.wadl.dlmgr;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tencent.gamecenter.wadl.app.WadlReportManager;
import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;
import com.tencent.gamecenter.wadl.dlcom.WadlTaskListenerInterface;
import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;
import com.tencent.hlyyb.downloader.DownloaderTask;
import com.tencent.hlyyb.downloader.DownloaderTaskStatus;
import com.tencent.mobileqq.msf.sdk.AppNetConnInfo;
import com.tencent.mobileqq.persistence.Entity;
import com.tencent.open.business.base.AppUtil;
import com.tencent.open.downloadnew.DownloadInfo;
import com.tencent.open.wadl.WLog;
import com.tencent.open.wadl.WadlReportInfo;

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;

import unnamed.HalleyTaskManager;
import unnamed.TaskPackageListener;
import unnamed.WadlResultNotifier;
import unnamed.WadlTaskCreator;
import unnamed.WadlTaskManager;

/**
 * Two tasks are the same task when their appIds match, and hashCode follows the same key, so a
 * hash collection holds one task per app.
 */
public class WadlTask extends Entity implements Parcelable, WadlTaskListenerInterface, TaskPackageListener, Cloneable{

	protected static final String TAG = "WadlTask";

	// 附加参数
    private WadlParams mWadlParams;
    
    // 任务状态
    public String taskId;
    /**
     * Starts at 0 and is only changed by setTaskStatus, which every callback calls before it
     * notifies.
     */
    public int taskStatus = 0;
    
    // 文件总大小
    public long fileSize;
    // 已下载大小
    public long downloadFileSize;
    // 保存路径
    public String downloadFilePath;
    // 任务创建时间
    public long createTime;
    // 错误信息
    public int errCode; 
    
    public boolean isPausedByWifiDisconnected;
    public boolean isStartedUnderWifi;
    /**
     * When true, the deletion event 1007 still reaches WadlResultNotifier but is not forwarded to
     * WadlRemoteService.
     */
    private boolean silenceDeleteFlag;
    
    // Halley下载任务句柄
    private DownloaderTask mHelleyTask;
	private WadlTaskListenerBridge mWadlTaskListenerBridge;
    private boolean interruptedFlag;
    
    /**
     * A null argument leaves mWadlParams null, so the null-guarded getters return "", false or 0.
     */
    public WadlTask(WadlParams wadlParams){
    	if(wadlParams != null){
    		this.mWadlParams = wadlParams;
    	}
    }
    
    public WadlTask(){
    }
    
    public WadlParams getWadlParams() {
		return mWadlParams;
	}
	public void setWadlParams(WadlParams wadlParams) {
		if(wadlParams != null){
			this.mWadlParams = wadlParams;
		}
	}
    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field.
     */
    public WadlTask(Parcel in) {
    	taskId = in.readString();
    	taskStatus = in.readInt();
    	errCode = in.readInt();
    	downloadFilePath = in.readString();
    	downloadFileSize = in.readLong();
    	fileSize = in.readLong();
    	createTime = in.readLong();
    	mWadlParams = in.readParcelable(WadlParams.class.getClassLoader());
	}
    
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(taskId);
		dest.writeInt(taskStatus);
		dest.writeInt(errCode);
		dest.writeString(downloadFilePath);
		dest.writeLong(downloadFileSize);
		dest.writeLong(fileSize);
		dest.writeLong(createTime);
		dest.writeParcelable(mWadlParams, 0);
	}
    
    public static final Parcelable.Creator<WadlTask> CREATOR = new WadlTaskCreator();
	
    /**
     * Captures the current state for one event; progress is computed now by getProgress rather
     * than stored.
     */
    public WadlResult getWadlResult(int event) {
		WadlResult result = new WadlResult(mWadlParams);
		result.event = event;
		result.taskId = taskId;
		result.taskStatus = taskStatus;
		result.errCode = errCode;

		result.downloadFilePath = downloadFilePath;
		result.downloadFileSize = downloadFileSize;
		result.fileSize = fileSize;
		result.progress = getProgress();
		result.createTime = createTime;
		return result;
	}
    
    /**
     * Rebuilds a task from the WadlResult stored under "download_result", copying the same fields
     * getWadlResult fills; the event and progress are dropped.
     */
    public static WadlTask createFromBundle(Bundle bundle){
    	WadlResult result = bundle.getParcelable("download_result");
    	WadlTask task = new WadlTask(result.wadlParams);
    	task.taskId = result.taskId;
    	task.taskStatus = result.taskStatus;
    	task.errCode = result.errCode;
    	task.downloadFilePath  =  result.downloadFilePath;
    	task.downloadFileSize = result.downloadFileSize;
    	task.fileSize  = result.fileSize;
    	task.createTime  = result.createTime;
    	return task;
	}
    
    @Override
    public WadlTask clone(){
        WadlTask o = null;  
        try{  
            o = (WadlTask)super.clone(); 
        }catch(CloneNotSupportedException e) {  
            e.printStackTrace();  
        }  
        return o;  
    }  
    
    public void setSilenceDeleteFlag(boolean flag){
        this.silenceDeleteFlag = flag;
    }
    
    public boolean isInterruptedFlag() {
		return interruptedFlag;
	}

	public void setInterruptedFlag(boolean interruptedFlag) {
		this.interruptedFlag = interruptedFlag;
	}
	
	
	public DownloaderTask getHelleyTask(){
		return mHelleyTask;
	}
	
	public void resetHelleyTask(DownloaderTask helleyTask){
		this.mHelleyTask = helleyTask;
	}
	
	// Returns true only when a new Halley task was created by this call
	public boolean setHalleyTask(){
		// The bridge is replaced first, so it exists whenever a Halley task is created for this
		// task; an existing handle leaves both untouched.
		if(mHelleyTask == null){
		    mWadlTaskListenerBridge = new WadlTaskListenerBridge(this);
			mHelleyTask = HalleyTaskManager.getInstance().createDownloaderTask(this);
			if(mHelleyTask != null)
				return true;
		}
		
		return false;
	}
	
    public void startDownload(){
		// When the params carry flag 128, start does nothing, not even logging.
		if(mWadlParams.hasFlag(128)){
			return;
		}
	    WLog.i(TAG, "start download task:" + toString());
		try{
		    // 下载新任务时才进行Halley对象查询及创建
            setHalleyTask();
        }catch(Exception e){
            // A failure while creating the Halley task stops the start here, so startHalleyTask is
            // never called without a creation attempt that completed.
            e.printStackTrace();
            WLog.i(TAG, "startDownload", e);
            return;
        }
		HalleyTaskManager.getInstance().startHalleyTask(this);
    }
    
    public void resumeDownload(){
    	if(mWadlParams.hasFlag(128)){
			return;
		}
        WLog.i(TAG, "resume download task:" + toString());
		// Unlike startDownload, an exception from creating the Halley task is not caught and
		// reaches the caller.
		setHalleyTask();
		HalleyTaskManager.getInstance().startHalleyTask(this);
    }
    
    public void pauseDownload() {
    	WLog.i(TAG, "pause download task:" + toString());
    	// With no Halley handle, nothing will call back, so the paused callback runs directly and
    	// observers still get status 5 and event 1006.
    	if(mHelleyTask == null){
    		onTaskPaused();
    	}else {
			DownloaderTaskStatus dts = mHelleyTask.getStatus();
			// A task that is already PAUSED would not report again, so the paused callback runs
			// directly; otherwise Halley pauses and reports through onTaskPaused.
			if (!isHalleyTaskAttached() || dts  == DownloaderTaskStatus.PAUSED) {
				onTaskPaused();
			} else {
				mHelleyTask.pause();
			}
		}
	}
    
	public void deleteDownload() {
        WLog.i(TAG, "delete download task:" + toString());
        // Clears the Halley handle and bridge, then sets status 12 and sends event 1007, which
        // removeHalleyTask does not do.
        HalleyTaskManager.getInstance().deleteHalleyTask(this);
        mHelleyTask = null;
	    mWadlTaskListenerBridge = null;
		onTaskDeleted();
	}
    
    public void removeHalleyTask(){
        WLog.i(TAG, "remove download task:" + toString());
        // Detaches the Halley task without changing status or notifying anyone.
        HalleyTaskManager.getInstance().deleteHalleyTask(this);
        mHelleyTask = null;
        mWadlTaskListenerBridge = null;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    public void updateTaskId(){
    	// The time is set even when params are null; the id then keeps its old value.
    	createTime = System.currentTimeMillis();
    	if(mWadlParams != null){
    		// For example, appId "100", versionCode 5 and createTime 1234 give "100-5-1234".
    		taskId = mWadlParams.appId + "-" + mWadlParams.versionCode + "-" + createTime;
    	}
    }

	public void updateTaskSign(String sign) {
		// A null or empty sign never replaces the stored apkSign.
		if (TextUtils.isEmpty(sign)){
			return;
		}
		if (mWadlParams != null) {
			WLog.i(TAG, "updateTaskSign success sign=" + sign);
			mWadlParams.apkSign = sign;
		}
	}
    public WadlTaskListenerBridge getWadlTaskListenerBridge() {
        return mWadlTaskListenerBridge;
    }
    
    public void setWadlTaskListenerBridge(WadlTaskListenerBridge wadlTaskListenerBridge) {
        mWadlTaskListenerBridge = wadlTaskListenerBridge;
    }

    public int getProgress() {
    	// The integer percentage is floored; multiplying before dividing keeps precision. For
    	// example, 3 of 8 bytes gives 300 / 8 = 37. A zero size returns 0 instead of dividing by
    	// zero.
    	return fileSize == 0 || downloadFileSize == 0 ? 0 : (int) ((downloadFileSize * 100) / fileSize);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof WadlTask){
            WadlTask task = (WadlTask)obj;
            // A task with null params is equal to no task, not even to itself.
            return (task.mWadlParams != null && mWadlParams != null && TextUtils.equals(task.mWadlParams.appId, mWadlParams.appId));
        }
        return false;
    }
    
    @Override
    public int hashCode() {
    	// Tasks with null params all hash to 0.
    	return mWadlParams != null ? mWadlParams.appId.hashCode() : 0;
    }

	public String getDownloadFilePath() {
		return downloadFilePath;
	}
	
	public void setDownloadFilePath(String downloadFilePath) {
		this.downloadFilePath = downloadFilePath;
	}
	
	public void setTaskStatus(int status){
		taskStatus = status;
	}

	@Override
	public String getAppId() {
		return mWadlParams != null ? mWadlParams.appId : "";
	}
	
	public boolean isHalleyTaskAttached() {
		return mHelleyTask != null;
	}

	public int getTaskStatus() {
		return taskStatus;
	}

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}
	
	public boolean isNotifyH5Page(){
		// Flag 2 makes every status notify the page; without it, only statuses 6, 9, 11 and 12 do.
		if(mWadlParams == null || !mWadlParams.hasFlag(2)){
			int status = getTaskStatus();
			return (status == 6
					|| status == 12
					|| status == 9
					|| status == 11);
		}
		return true;
	}
	
	public boolean isAutoInstall(){
		return mWadlParams != null && mWadlParams.hasFlag(1);
	}
	
	public boolean isRequireWifi(){
		return mWadlParams != null && mWadlParams.hasFlag(8);
	}
	
	public boolean isNotifySystem(){
		return mWadlParams != null && mWadlParams.hasFlag(4);
	}

	/**
	 * 安装广播监听器
	 * 
	 * @param pkgName
	 */
	@Override
	public boolean onPackageInstalled(String pkgName) {
		WLog.i(TAG, "##@onTaskInstalled()" + getAppId() + "," + pkgName);
		if (pkgName != null && mWadlParams != null && TextUtils
				.equals(mWadlParams.packageName, pkgName) && getTaskStatus() == 6) {
			if (this.isDownloadApkFileVersionCodeEqual()) {
				setTaskStatus(9);
				notifyEventOberver(2002);
				return true;
			}
		}
		return false;
	}
	
	public boolean isDownloadApkFileVersionCodeEqual(){
		try{
			int installVersionCode = WadlTaskMgr.getAppVersionCode(WadlRemoteService.getInstance().getContext(), 
					mWadlParams != null ? mWadlParams.packageName : "");
			int downloadVersionCode = AppUtil.getApkFileVersionCode(getDownloadFilePath());
			// Returns true only when both version codes are positive and equal; a missing file, an
			// unknown package or any exception gives false.
			if(installVersionCode > 0 && downloadVersionCode > 0){
				if(downloadVersionCode == installVersionCode){
					return true;
				}
			}else{
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
    public boolean onPackageUninstalled(String pkgName){
	    WLog.i(TAG, "##@onPackageUninstalled()" + getAppId() + "," + pkgName);
		if (pkgName != null && mWadlParams != null && TextUtils.equals(mWadlParams.packageName, pkgName) && getTaskStatus() == 9) {
		        setSilenceDeleteFlag(false);
			    WadlTaskManager.getInstance().deleteTask(getAppId());
                return true;
		}
        return false;
    }
    
    /**
     * The snapshot is built from the task's fields at call time, so every callback sets status and
     * errCode before calling this.
     */
    public void notifyEventOberver(int event){
    	// Observers are notified for every event, including silent deletes. Only the
    	// notifyTaskStatusChanged call is skipped.
    	WLog.i(TAG, "notifyEventOberver event=" + event + ",task=" + this);
    	// 通知监听器
    	WadlResultNotifier.getInstance().dispatchResult(getWadlResult(event));
    	// A silent delete (event 1007) is not forwarded to the task manager
    	if(!(event == 1007 && silenceDeleteFlag)){
    		WadlRemoteService.getInstance().notifyTaskStatusChanged(event, this);
    	}
    }
    
	@Override
	public void onTaskCompleted() {
		WLog.i(TAG, "##@onTaskCompleted()" + toString());
		// A completion that arrives after the handle was cleared is ignored, because the save path
		// comes from the handle.
		if (mHelleyTask != null) {
			setDownloadFilePath(mHelleyTask.getSavePath());
			setTaskStatus(6);
			errCode = 0;
			notifyEventOberver(1008);
		}
	}
	@Override
	public void onTaskDetected() {
		WLog.i(TAG, "##@onTaskDetected()" + toString());
	
		try {
			// If the total length cannot be read, the status stays as it is and no event is sent.
			fileSize = HalleyTaskManager.getInstance().getTotalLength(this);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		setTaskStatus(13);
		notifyEventOberver(1002);
	}
	@Override
	public void onTaskFailed(int errCode) {
		// Status and errCode are set before the report and the notification, so both carry the
		// code; a failure in reporting does not stop event 1005.
		setTaskStatus(7);
		setErrCode(errCode);
		WLog.i(TAG, "##@onTaskFailed()" + toString());
		try {
			WadlReportInfo reportInfo = WadlReportInfo.obtain();
			reportInfo.setErrCode(errCode);
			reportInfo.taskId = taskId;
			reportInfo.wadlParams = mWadlParams;
			WadlReportManager.report("202479", "28", reportInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		notifyEventOberver(1005);
	}
	@Override
	public void onTaskPaused() {
		WLog.i(TAG, "onTaskPaused " + toString());
		errCode = 0;
		setTaskStatus(5);
		notifyEventOberver(1006);
	}
	@Override
	public void onTaskPending() {
		WLog.i(TAG, "onTaskPending " + toString());
		setTaskStatus(3);
		notifyEventOberver(1001);
	}
	@Override
	public void onTaskStarted() {
		try {
			WLog.i(TAG, "onTaskStarted " + toString());
			setTaskStatus(2);
			// Event 1003 goes out before the Wi-Fi check, so observers may see started and then
			// paused at once when the Wi-Fi-only flag is set and there is no Wi-Fi.
			notifyEventOberver(1003);

			// 如果开启onlywifi下下载
			if (isRequireWifi() && !AppNetConnInfo.isWifiConn()) {
				WLog.e(TAG, "onTaskStarted pauseDownload isWifi=" + AppNetConnInfo.isWifiConn());
				pauseDownload();
			}
		} catch (Exception e) {
			WLog.e(TAG, "onTaskStarted exception:", e);
		}
	}
	@Override
	public void onTaskReceived() {
		try {
			// If the received length cannot be read, no field changes and no event is sent.
			long downloadSize = HalleyTaskManager.getInstance().getReceivedLength(this);
			errCode = 0;
			downloadFileSize = downloadSize;
			setTaskStatus(4);
			notifyEventOberver(1004);
			// 如果开启onlywifi下下载
            if (isRequireWifi() && !AppNetConnInfo.isWifiConn()) {
                WLog.e(TAG, "onTaskReceived pauseDownload isWifi=" + AppNetConnInfo.isWifiConn());
                pauseDownload();
            }
		} catch (Exception e) {
			WLog.e(TAG, "onTaskReceived exception:", e);
			e.printStackTrace();
		}
	}

	public void onTaskDeleted() {
 		WLog.i(TAG, "onTaskDeleted task:" + toString());
 		errCode = 0;
 		setTaskStatus(12);
 		notifyEventOberver(1007);
	}
	
	
	/**
	 * 当YYB监听的下载进度更新时返回
	 * 
	 * @param task
	 */
	public void onYYBDownloadUpdate(DownloadInfo task) {
		// 判空
		if (task == null) {
			return;
		} else {
			errCode = 0;
			fileSize = task.totalSize;
			setDownloadFilePath(task.filePath);
			// The progress value is a percentage of the total, so progress 40 with totalSize 2000
			// gives 800.
			downloadFileSize = task.progress * task.totalSize / 100;
			setTaskStatus(4);
			notifyEventOberver(1004);
		}

	}
	

	/**
	 * 当YYB监听的任务下载排队中时切到未开始
	 */
	public void onYYBDownloadWait() {
		// Uses the same status and event as Halley's onTaskPending, so observers treat both
		// sources alike.
		setTaskStatus(3);
		notifyEventOberver(1001);
	}
	
	/**
	 * 当YYB监听的下载进度完成时返回
	 * 
	 * @param task
	 */
	public void onYYBDownloadFinish(DownloadInfo task) {
		// 判空
		if (task == null) {
			return;
		} else {
			this.setDownloadFilePath(task.filePath);
			errCode = 0;
			fileSize = task.totalSize;
			setDownloadFilePath(task.filePath);
			// Setting the downloaded size to the total makes getProgress return 100 whenever the
			// total is nonzero.
			downloadFileSize = task.totalSize;
			setTaskStatus(6);
			notifyEventOberver(1008);
		}
	}

    @Override
    public String toString() {
        // Used in every log line of this class; it includes the Halley handle and the bridge, so
        // the logs show whether a task is attached.
        return "WadlTask{" +
                "mWadlParams=" + mWadlParams +
                ", taskId='" + taskId + '\'' +
                ", taskStatus=" + taskStatus +
                ", fileSize=" + fileSize +
                ", downloadFileSize=" + downloadFileSize +
                ", downloadFilePath='" + downloadFilePath + '\'' +
                ", createTime=" + createTime +
                ", errCode=" + errCode +
                ", isPausedByWifiDisconnected=" + isPausedByWifiDisconnected +
                ", isStartedUnderWifi=" + isStartedUnderWifi +
                ", silenceDeleteFlag=" + silenceDeleteFlag +
                ", mHelleyTask=" + mHelleyTask +
                ", mWadlTaskListenerBridge=" + mWadlTaskListenerBridge +
                ", interruptedFlag=" + interruptedFlag +
                '}';
    }
}
