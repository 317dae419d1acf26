/*
 * Checks an APK's signature, then tries to install it and reports the outcome. run reads the file
 * channel and the sign-check result, then either deletes the task through WadlTaskManager or
 * attempts a direct install followed by a pending install. Both outcomes end with a status notice
 * through WadlRemoteService and a report through WadlReportManager.
 */
package unnamed;

import com.tencent.gamecenter.wadl.app.WadlReportManager;
import com.tencent.gamecenter.wadl.dlmgr.WadlPackageMgr;
import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;
import com.tencent.open.wadl.WLog;
import com.tencent.open.wadl.WadlReportInfo;

public class InstallTaskRunnable implements Runnable {

	public InstallTaskRunnable(WadlPackageMgr packageMgr, String apkFilePath, String appId, String channelId, WadlTask task, WadlReportInfo reportInfo) {
		this.packageMgr = packageMgr;
		this.apkPath = apkFilePath;
		this.appId = appId;
		this.channel = channelId;
		this.task = task;
		this.reportInfo = reportInfo;
	}

	final WadlPackageMgr packageMgr;
	final String apkPath;
	final String appId;
	final String channel;
	final WadlTask task;
	final WadlReportInfo reportInfo;

	@Override
	public void run() {
		String fileChannel = WadlPackageMgr.getFileChannel(apkPath);
		// 同步验签
		boolean success = false;
		int checkSignResult = WadlPackageMgr.checkFileSign(appId, apkPath, channel);
		WLog.log("WadlPackageMgr", 9, "installApp appId=" + appId + ",apkFile=" + apkPath + ",fileChannel=" + fileChannel + ",checkSignResult=" + checkSignResult);
		// 验签失败
		if (checkSignResult != 0 && checkSignResult != 50004) {
			WadlTaskManager.getInstance().deleteTask(appId);
			WLog.info("WadlPackageMgr", "checkFileSign fail delete wadltask and remove apkPath=" + apkPath + ",checkSignResult=" + checkSignResult);
		} else {
			// tryInstallPending runs only when tryInstall returns false, because ||
			// short-circuits.
			boolean install = WadlPackageMgr.tryInstall(packageMgr, task.taskId, task.getWadlParams(), apkPath) || WadlPackageMgr.tryInstallPending(packageMgr, task.taskId, task.getWadlParams(), apkPath);
			if (install) {
				success = true;
			}
		}
		// 安装失败
		if (!success) {
			// Failure sets status 14 and error code 100 before notifying with 2000; the report
			// carries the sign-check result, so an install that fails after a passing check
			// reports 0 or 50004.
			task.setTaskStatus(14);
			task.setErrCode(100);
			WadlRemoteService.getInstance().notifyTaskStatusChanged(2000, task);
			// 上报安装结果
			reportInfo.errCode = checkSignResult;
			WadlReportManager.report("203645", "33", reportInfo);
		} else // 安装成功
		{
			WadlRemoteService.getInstance().notifyTaskStatusChanged(2001, task);
			WadlReportManager.report("203646", "34", reportInfo);
		}
	}
}
