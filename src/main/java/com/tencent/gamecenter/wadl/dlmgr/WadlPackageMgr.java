/*
 * Installs downloaded APKs when download events arrive, first by handing them to the app store and
 * otherwise through the system package installer. update() selects the event, installApp() chooses
 * between a signature check handed to InstallTaskRunnable and a direct install, and
 * installAppByYYB() records each hand-over in pendingInstallPaths before posting a
 * YybInstallTimeoutTask. That map is shared by the callback path, which removes an entry when
 * event 3002 arrives, and the timeout task, which falls back to the system installer if the entry
 * is still there after 5 s. checkFileSign() and getFileMd5() check a file against a decrypted JSON
 * list of per-range MD5 values, and getFileChannel() reads a channel tag from the file tail.
 */
package com.tencent.gamecenter.wadl.dlmgr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.gamecenter.wadl.app.WadlReportManager;
import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;
import com.tencent.mobileqq.app.ThreadManager;
import com.tencent.mobileqq.pluginsdk.IOUtil;
import com.tencent.mobileqq.utils.PackageUtil;
import com.tencent.mobileqq.utils.kapalaiadapter.FileProvider7Helper;
import com.tencent.open.wadl.WLog;
import com.tencent.open.wadl.WadlReportInfo;
import com.tencent.qqprotect.singleupdate.MD5FileUtil;

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import unnamed.InstallLogRunnable;
import unnamed.InstallTaskRunnable;
import unnamed.TeaCipher;
import unnamed.WadlTaskManager;

/**
 * 应用安装管理器
 */
public class WadlPackageMgr implements Observer {
    /**
     * Used to look up the store app's version and to start the system installer activity.
     */
    private Context context;

    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that builds this
     * manager, and that thread must have a Looper or the constructor throws.
     */
    private Handler handler;

    /**
     * Maps package name to APK path for installs handed to the app store and not yet answered. A
     * second hand-over of the same package overwrites the path. Entries leave on event 3002 in
     * update() or after the timeout task has run the system installer.
     */
    private HashMap<String, String> pendingInstallPaths = new HashMap<String, String>();

    public WadlPackageMgr(Context context) {
        this.context = context;
        this.handler = new Handler();
    }

    /**
     * Returns the live map rather than a copy, so removals made by YybInstallTimeoutTask change
     * this manager's state.
     */
    public static HashMap<String, String> getPendingMap(WadlPackageMgr mgr) {
        return mgr.pendingInstallPaths;
    }

    /**
     * Runs only the app store hand-over, with no system fallback, and returns false whenever the
     * hand-over conditions are not met.
     */
    public static boolean tryInstall(WadlPackageMgr mgr, String taskId, WadlParams wadlParams, String apkPath) {
        return mgr.installAppByYYB(taskId, wadlParams, apkPath);
    }

    /**
     * Goes straight to the system installer. The timeout task uses it for an APK that is still
     * pending after a hand-over.
     */
    public static boolean tryInstallPending(WadlPackageMgr mgr, String taskId, WadlParams wadlParams, String apkPath) {
        return mgr.installAppBySystem(taskId, wadlParams, apkPath);
    }

    /**
     * True for events 3000 and 3002 whatever the status, and for any event whose task status is 6.
     * update() ignores every other event.
     */
    private boolean isInstallResultCode(int resultCode, int taskStatus) {
        return resultCode == 3000 ||
                resultCode == 3002 ||
                taskStatus == 6;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The cast sits outside the try below, so any payload that is not a WadlResult throws
        // ClassCastException to the notifier.
        WadlResult wadlResult = (WadlResult) data;
        if (wadlResult == null || wadlResult.wadlParams == null) {
            WLog.e("WadlPackageMgr", "update package manager error wadlResult is null");
            return;
        }

        if (isInstallResultCode(wadlResult.event, wadlResult.taskStatus)) {
            WadlParams wadlParams = wadlResult.wadlParams;
            String appId = wadlParams.appId;
            int resultCode = wadlResult.event;
            int taskStatus = wadlResult.taskStatus;

            try {
                WadlTaskManager wadlTaskMgr = WadlTaskManager.getInstance();
                // The task is found by appId, so an event for an app that WadlTaskManager does not
                // know is only logged.
                WadlTask wadlTask = wadlTaskMgr.getTaskByAppId(appId);
                if (wadlTask != null) {
                    WLog.i("WadlPackageMgr", "get wadl task:" + wadlTask.toString());
                    boolean isAutoInstall = wadlTask.isAutoInstall();
                    // The branches are ordered, so a 3002 event that also has status 6 is handled
                    // only as a store callback. Status 6 installs only for auto-install tasks
                    // without flag 128.
                    if (resultCode == 3000) {
                        installApp(wadlTask);
                    } else if (resultCode == 3002) {
                        // 应用宝安装回调，失败时改用系统安装
                        WLog.i("WadlPackageMgr", "receive yyb install callback " + wadlResult);
                        // Removing the entry before anything else stops the timeout task that is
                        // still posted from also launching the system installer for this package.
                        pendingInstallPaths.remove(wadlParams.packageName);
                        WadlReportInfo reportInfo = WadlReportInfo.obtain();
                        reportInfo.taskId = wadlTask.taskId;
                        reportInfo.wadlParams = wadlParams;
                        // errCode 0 counts as a store install; any other code falls back at once
                        // to the system installer with the task's download path.
                        if (wadlResult.errCode == 0) {
                            WadlReportManager.report("204650", "34", reportInfo);
                        } else {
                            String downloadFilePath = wadlTask.getDownloadFilePath();
                            installAppBySystem(wadlTask.taskId, wadlParams, downloadFilePath);
                            reportInfo.errCode = wadlResult.errCode;
                            WadlReportManager.report("204685", "20", reportInfo);
                        }
                    } else if (taskStatus == 6) {
                        if (isAutoInstall && !wadlParams.hasFlag(128)) {
                            installApp(wadlTask);
                        }
                    }
                } else {
                    WLog.e("WadlPackageMgr", "handler observable msg wadl task empty appId=" + appId);
                }
            } catch (Exception e) {
                WLog.e("WadlPackageMgr", "handler observable exception=" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * 安装应用包
     */
    private void installApp(WadlTask wadlTask) {
        String appId = wadlTask.getAppId();
        String apkFile = wadlTask.getDownloadFilePath();
        WadlParams wadlParams = wadlTask.getWadlParams();
        String apkSign = "";
        if (wadlParams != null) {
            apkSign = wadlParams.apkSign;
        }

        WadlReportInfo reportInfo = WadlReportInfo.obtain();
        reportInfo.taskId = wadlTask.taskId;
        reportInfo.wadlParams = wadlParams;

        // Verification runs only when flag 32 is set and apkSign is non-empty. If either is
        // missing, the APK installs without a check.
        boolean checkFileVerify = false;
        if (wadlParams != null) {
            // 带文件校验标志时先做签名校验
            checkFileVerify = wadlParams.hasFlag(32);
        }

        WLog.i("WadlPackageMgr", "installApp wadlTask=" + wadlTask.toString());
        // An empty path ends the task with status 14, error 100 and report code 50008 before any
        // install attempt.
        if (TextUtils.isEmpty(apkFile)) {
            wadlTask.setTaskStatus(14);
            wadlTask.setErrCode(100);
            WadlRemoteService.getInstance().notifyTaskStatusChanged(2000, wadlTask);

            WLog.e("WadlPackageMgr", "installApp apkFile path is empty");
            reportInfo.errCode = 50008;
            WadlReportManager.report("203645", "33", reportInfo);
            return;
        }

        if (!TextUtils.isEmpty(apkSign) && checkFileVerify) {
            // With verification required, the work goes to InstallTaskRunnable through
            // ThreadManager, and this method returns without installing or reporting anything
            // itself.
            ThreadManager.excute(new InstallTaskRunnable(this, apkFile, appId, apkSign, wadlTask, reportInfo), 64, null, false);
        } else {
            // The || short-circuits, so the system installer runs only when the hand-over returns
            // false. A true hand-over means the request was sent, not that the package is
            // installed.
            boolean installResult = installAppByYYB(wadlTask.taskId, wadlParams, apkFile) || installAppBySystem(wadlTask.taskId, wadlParams, apkFile);
            // Both paths failing gives the same status 14 and error 100 as an empty path, but
            // report code 50007.
            if (installResult == false) {
                wadlTask.setTaskStatus(14);
                wadlTask.setErrCode(100);
                WadlRemoteService.getInstance().notifyTaskStatusChanged(2000, wadlTask);

                reportInfo.errCode = 50007;
                WadlReportManager.report("203645", "33", reportInfo);
            } else {
                WadlReportManager.report("203646", "34", reportInfo);
            }
            // Queued on the file thread whether or not an install path started.
            ThreadManager.executeOnFileThread(new InstallLogRunnable(this, apkFile));
        }
    }

    /**
     * 校验签名文件
     *
     * @param appId 应用id
     * @param apk   待安装包路径
     * @param sign  签名
     * @return 0：包校验通过
     */
    public static int checkFileSign(final String appId, final String apk, final String sign) {
        WLog.i("WadlPackageMgr", "checkFileSign apkId=" + appId + ",apkFile=" + apk + ",sign=" + sign);

        try {
            // Base64 is decoded without line wrapping. Invalid Base64 throws and ends as 50002 in
            // the catch.
            byte[] signByte = Base64.decode(sign, Base64.NO_WRAP);
            if (signByte == null || signByte.length <= 0) {
                return 50001;
            }

            // The decoded bytes are decrypted by TeaCipher with a fixed key into JSON text. An
            // empty result returns 50004.
            byte[] byteData = new TeaCipher().decrypt(signByte, "YOUR_SIGN_KEY".getBytes());

            if (byteData == null || byteData.length <= 0) {
                return 50004;
            }

            File file = new File(apk);
            if (!file.exists() || !file.isFile() || file.length() <= 0) {
                WLog.i("WadlPackageMgr", "checkFileSign apkFile=" + apk + " not exists");
                return 50006;
            }
            long fileLength = file.length();

            String signStr = new String(byteData);
            WLog.i("WadlPackageMgr", "checkFileSign signStr=" + signStr + ",apkSize=" + fileLength);

            // Malformed JSON throws here and returns 50002.
            JSONObject signJsonObj = new JSONObject(signStr);
            // 文件id
            String signId = signJsonObj.optString("appid");
            // isWhite不为0时跳过校验
            boolean needVerify = signJsonObj.optInt("isWhite") == 0;
            // A non-zero isWhite passes the file with only the checks made so far.
            if (needVerify) {
                // 文件大小
                long signFileSize = signJsonObj.optLong("fileSize");
                // 签名列表
                JSONObject signMaps = signJsonObj.optJSONObject("sign");
                // The file size must equal fileSize exactly and appid must equal the caller's
                // appId. For example, a 1000000-byte file with fileSize 999999 returns 50003.
                if ((signMaps == null) || (fileLength != signFileSize) || !TextUtils.equals(appId, signId)) {
                    WLog.i("WadlPackageMgr", "checkFileSign signAppId=" + signId + ",apkSize=" + fileLength + ",signFileSize=" + signFileSize + ",signJsonObject=" + ((signMaps != null) ? "not null" : "null"));
                    return 50003;
                }

                boolean checkRet = true;

                // Each key names an inclusive byte range as "start-end" and its value the expected
                // MD5 hex, and every range must match. An empty sign object passes, because the
                // loop never clears checkRet.
                Iterator<String> it = signMaps.keys();
                while (it.hasNext()) {
                    String key = it.next();

                    String[] seqStrArray = key.split("-");
                    String itemMd5 = signMaps.optString(key);

                    // A key such as "-5-10" splits into three parts and fails here. Non-numeric
                    // parts throw in parseLong below and return 50002.
                    if ((seqStrArray.length != 2) || TextUtils.isEmpty(itemMd5)) {
                        checkRet = false;
                        break;
                    }

                    long seqStart = Long.parseLong(seqStrArray[0]);
                    long seqEnd = Long.parseLong(seqStrArray[1]);

                    // A range must satisfy 0 <= start < end < file length, so it can never include
                    // the last byte. For a 1000-byte file, "0-999" fails and "0-998" passes.
                    if ((seqStart < 0) || (seqStart >= seqEnd) || (seqEnd >= fileLength)) {
                        checkRet = false;
                        break;
                    }

                    // 按区段求md5 值并对比
                    String itemMd5Local = getFileMd5(file, seqStart, seqEnd);
                    WLog.i("WadlPackageMgr", "checkFileSign start=" + seqStart + ",end=" + seqEnd + ",serverMd5=" + itemMd5 + ",localMd5=" + itemMd5Local);

                    // The strings are compared exactly, so the server value must match the hex
                    // text that bytesToHex produces.
                    if (!TextUtils.equals(itemMd5, itemMd5Local)) {
                        checkRet = false;
                        break;
                    }
                }

                if (!checkRet) {
                    return 50005;
                }
            }
        } catch (Exception e) {
            WLog.i("WadlPackageMgr", "checkFileSign exception:" + e.getMessage());
            return 50002;
        }

        return 0;
    }

    public static String getFileMd5(File file, long seqStart, long seqEnd) {
        String ret = "";
        BufferedInputStream bis = null;
        // Repeats checkFileSign's range bounds, so a direct caller with a bad range gets ""
        // instead of an exception.
        if (file == null || seqStart < 0 || seqStart >= seqEnd || seqEnd >= file.length()) {
            return ret;
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            bis = new BufferedInputStream(new FileInputStream(file));
            bis.skip(seqStart);

            // The range is inclusive, hence the +1, and the buffer is capped at 16384 bytes.
            // Example: start 0 and end 39999 give 40000 bytes, read as 16384, 16384, then 7232
            // after the trim below.
            long intBufferSize = seqEnd + 1 - seqStart;
            intBufferSize = Math.min(intBufferSize, 16384); //求md5 用的缓存buffer大小不超过4096*4
            int rc = (int) intBufferSize;
            byte[] buffers = new byte[rc];

            while (seqStart <= seqEnd) {
                rc = (int) intBufferSize;
                // Trims the last chunk so that no byte past seqEnd is digested.
                if (((seqStart + rc - 1) > seqEnd)) {
                    rc = (int) (seqEnd - seqStart + 1);
                }
                bis.read(buffers, 0, rc);
                md.update(buffers, 0, rc);
                seqStart += rc;
            }

            // Reached only when every read succeeded. Any exception leaves ret as "" after
            // logging.
            ret = MD5FileUtil.bytesToHex(md.digest());
        } catch (Exception e) {
            WLog.e("WadlPackageMgr", "getFileMd5 exception:" + e.getMessage());
        } finally {
            IOUtil.closeStream(bis);
        }
        return ret;
    }

    /**
     * 获取文件渠道号
     */
    public static String getFileChannel(String fileName) {
        return readFileChannel(fileName);
    }

    /**
     * 获取文件末尾渠道标志
     */
    private static String readFileChannel(String fileName) {
        // Reads the last 50 bytes, decodes them with the platform charset and keeps whatever
        // follows the first "channelId=" (10 characters), trimmed. For example, a tail ending in
        // "channelId=1234  " yields "1234". A missing or empty file, a tail without the marker, or
        // a read error returns "".
        String result = "";
        BufferedInputStream bis = null;
        try {
            File file = new File(fileName);
            if (file.exists() && file.length() > 0) {
                long fileLength = file.length();
                bis = new BufferedInputStream(new FileInputStream(file));
                bis.skip(fileLength - 50);
                byte[] buffers = new byte[50];
                bis.read(buffers, 0, 50);
                String content = new String(buffers);
                WLog.i("WadlPackageMgr", "getFileChannel end buffers=" + MD5FileUtil.bytesToHex(buffers));
                if (!TextUtils.isEmpty(content) && content.contains("channelId=")) {
                    result = content.substring(content.indexOf("channelId=") + 10);
                    if (!TextUtils.isEmpty(result)) {

                        result = result.trim();

                    }

                    WLog.i("WadlPackageMgr", "getFileChannel result=" + result + ",fileLen=" + fileLength);
                }
            }
        } catch (Exception e) {
            WLog.e("WadlPackageMgr", "getFileChannel exception:" + e.getMessage());
        } finally {
            IOUtil.closeStream(bis);
        }

        return result;
    }

    /**
     * 系统安装
     */
    private boolean installAppBySystem(String taskId, WadlParams wadlParams, String apkPath) {
        WLog.i("WadlPackageMgr", "installAppBySystem apkPath=" + apkPath);
        boolean isSuccess = false;
        try {
            if (!TextUtils.isEmpty(apkPath)) {
                File file = new File(apkPath);
                if (file.exists()) {
                    // When params or sourceId are missing, the source extra defaults to a fixed
                    // value.
                    Intent intent = FileProvider7Helper.openApkIntent(context, apkPath);
                    if (wadlParams == null || TextUtils.isEmpty(wadlParams.sourceId)) {
                        WLog.i("WadlPackageMgr", "wadlParams.sourceId is empty");
                        WLog.i("WadlPackageMgr", "PublicVersion add QQGameSourceId");
                        intent.putExtra("big_brother_source_key", "biz_src_zf_games");
                    } else {
                        WLog.i("WadlPackageMgr", "wadlParams.sourceId : " + wadlParams.sourceId);
                        intent.putExtra("big_brother_source_key", wadlParams.sourceId);
                    }
                    context.startActivity(intent);

                    WadlReportInfo reportInfo = WadlReportInfo.obtain();
                    reportInfo.taskId = taskId;
                    reportInfo.wadlParams = wadlParams;
                    WadlReportManager.report("204686", "20", reportInfo);
                    // true means only that the installer activity was started. Any exception, such
                    // as no activity to handle the intent, is logged and gives false.
                    isSuccess = true;
                } else {
                    WLog.i("WadlPackageMgr", "installAppBySystem error file not exists apkPath=" + apkPath);
                }
            }
        } catch (Exception e) {
            WLog.e("WadlPackageMgr", "doInstallAction exception", e);
        }
        return isSuccess;
    }

    /**
     * 调用应用宝安装
     */
    private boolean installAppByYYB(String taskId, WadlParams wadlParams, String apkPath) {
        boolean isSuccess = false;
        try {
            // A hand-over is tried only with flag 64 and a non-zero versionCode. Otherwise the
            // method logs and returns false, so installApp moves on to the system installer.
            if (wadlParams != null
                    && wadlParams.hasFlag(64)
                    && wadlParams.versionCode != 0) {
                String yybVersionCode = PackageUtil.getVersionCode(context, "com.tencent.android.qqdownloader");
                // The store app must be installed with a numeric version of at least 7222130. An
                // empty APK path also returns false here.
                if (TextUtils.isEmpty(yybVersionCode) || !TextUtils.isDigitsOnly(yybVersionCode) || Long.parseLong(yybVersionCode) < 7222130
                        || TextUtils.isEmpty(apkPath)) {
                    WLog.i("WadlPackageMgr", "installAppByYYB not install com.tencent.android.qqdownloader");
                    return false;
                }
                File apkFile = new File(apkPath);
                if (apkFile.exists() && apkFile.isFile()) {
                    StringBuilder sbBuffer = new StringBuilder();
                    // The file path and app name are Uri-encoded, and the taskId travels
                    // Base64-encoded as recommendId.
                    sbBuffer.append("tmast://externalinstall?");
                    sbBuffer.append("via=ANDROIDQQ.YYB.INSTALLER");
                    sbBuffer.append("&pname=" + wadlParams.packageName);
                    sbBuffer.append("&versioncode=" + wadlParams.versionCode);
                    sbBuffer.append("&filepath=" + Uri.encode(apkPath));
                    sbBuffer.append("&filesize=" + apkFile.length());
                    sbBuffer.append("&appname=" + Uri.encode(wadlParams.appName));
                    sbBuffer.append("&starttime=" + System.currentTimeMillis());
                    sbBuffer.append("&recommendId=" + Base64.encodeToString(taskId.getBytes(), Base64.NO_WRAP));
                    Bundle bundle = new Bundle();
                    bundle.putString("big_brother_source_key", wadlParams.sourceId);
                    bundle.putString("yyb_install_url", sbBuffer.toString());
                    // The install request goes out as a reverse command through WadlRemoteService,
                    // so success here means the command was sent.
                    WadlRemoteService.getInstance().sendReverseActionCommand("Wadl_Install_By_YYB", bundle);
                    // 保存等待应用宝安装的文件
                    pendingInstallPaths.put(wadlParams.packageName, apkPath);
                    // 启动5s的延时任务，等待应用宝安装回调
                    if (handler != null) {
                        // The pending entry is stored before this post, so the timeout always
                        // finds it unless event 3002 removes it first. Every hand-over posts its
                        // own timeout.
                        handler.postDelayed(new YybInstallTimeoutTask(this, wadlParams, taskId), 5000);
                    }
                    WLog.i("WadlPackageMgr", "installAppByYYB uri=" + sbBuffer.toString());
                    WadlReportInfo reportInfo = WadlReportInfo.obtain();
                    reportInfo.taskId = taskId;
                    reportInfo.wadlParams = wadlParams;
                    WadlReportManager.report("204687", "20", reportInfo);
                    isSuccess = true;
                } else {
                    return false;
                }
            } else {
                WLog.i("WadlPackageMgr", "installAppByYYB use system install app " + wadlParams);
            }
        } catch (Throwable e) {
            WLog.e("WadlPackageMgr", "installAppByYYB exception:" + e.toString());
        }
        return isSuccess;
    }

    /**
     * Runs 5 s after a hand-over to the app store: if the store has not reported the install of
     * this package by then, the system installer takes the pending APK.
     */
    static class YybInstallTimeoutTask implements Runnable
    {
        final WadlPackageMgr packageMgr;
        final String taskId;
        final WadlParams params;

        /**
         * The arguments come in a different order from the fields: params before taskId.
         */
        YybInstallTimeoutTask(WadlPackageMgr packageMgr, WadlParams wadlParams, String taskId)
        {
            this.packageMgr = packageMgr;
            this.params = wadlParams;
            this.taskId = taskId;
        }

        @Override
        public void run()
        {
            String packageName = this.params.packageName;
            // Acts only when this package has a pending entry. The entry is removed after
            // tryInstallPending, so it stays if that call throws.
            if (WadlPackageMgr.getPendingMap(this.packageMgr).containsKey(packageName))
            {
                // The path is read from the map when the task runs, not when it was posted, so a
                // newer hand-over of the same package installs the newer path. The second of two
                // queued timeouts then finds no entry and does nothing.
                String apkPath = WadlPackageMgr.getPendingMap(this.packageMgr).get(packageName);
                WadlPackageMgr.tryInstallPending(this.packageMgr, this.taskId, this.params, apkPath);
                WadlPackageMgr.getPendingMap(this.packageMgr).remove(packageName);
            }
        }
    }
}
