/*
 * Installs the APK path queued in the package manager's pending map under this task's id, then
 * removes that entry.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlmgr.WadlPackageMgr;

import cooperation.wadl.ipc.WadlParams;

public class PendingInstallRunnable implements Runnable {

	public PendingInstallRunnable(WadlPackageMgr packageMgr, WadlParams wadlParams, String apkFile) {
		this.packageMgr = packageMgr;
		this.params = wadlParams;
		this.apkPath = apkFile;
	}

	final WadlPackageMgr packageMgr;
	final WadlParams params;
	final String apkPath;

	@Override
	public void run() {
		String taskId = params.taskId;
		// With no entry for the task, nothing happens; the path used is the one stored in the map,
		// not the apkPath field.
		if (WadlPackageMgr.getPendingMap(packageMgr).containsKey(taskId)) {
			String path = WadlPackageMgr.getPendingMap(packageMgr).get(taskId);
			WadlPackageMgr.tryInstallPending(packageMgr, taskId, params, path);
			// Removal follows the attempt whatever it returns, so a failed pending install is not
			// retried here.
			WadlPackageMgr.getPendingMap(packageMgr).remove(taskId);
		}
	}
}
