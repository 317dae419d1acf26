package com.tencent.gamecenter.wadl.dlmgr;

import cooperation.wadl.ipc.WadlParams;

public class WadlPackageMgr$3 implements Runnable
{
    final WadlPackageMgr this$0;
    final String apkPath;
    final WadlParams params;

    public WadlPackageMgr$3(WadlPackageMgr packageMgr, WadlParams wadlParams, String path)
    {
        this.this$0 = packageMgr;
        this.params = wadlParams;
        this.apkPath = path;
    }

    @Override
    public void run()
    {
        String packageName = this.params.packageName;
        // Acts only when this package has a pending entry. The entry is removed after
        // tryInstallPending, so it stays if that call throws.
        if (WadlPackageMgr.getPendingMap(this.this$0).containsKey(packageName))
        {
            String pendingValue = (String) WadlPackageMgr.getPendingMap(this.this$0).get(packageName);
            WadlPackageMgr.tryInstallPending(this.this$0, this.apkPath, this.params, pendingValue);
            WadlPackageMgr.getPendingMap(this.this$0).remove(packageName);
        }
    }
}
