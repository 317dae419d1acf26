/*
 * Runnable whose run only logs the channel that WadlPackageMgr.getFileChannel reads from the
 * stored APK path, changing no state.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlmgr.WadlPackageMgr;
import com.tencent.open.wadl.WLog;

public class InstallLogRunnable implements Runnable {

	public InstallLogRunnable(WadlPackageMgr packageMgr, String apkFilePath) {
		this.packageMgr = packageMgr;
		this.apkPath = apkFilePath;
	}

	final WadlPackageMgr packageMgr;
	final String apkPath;

	@Override
	public void run() {
		WLog.info("WadlPackageMgr", "installApp fileChannel=" + WadlPackageMgr.getFileChannel(apkPath));
	}
}
