/*
 * A mutable holder of report values filled step by step: fillFromParams copies the params and
 * their package name, the setters add the result, speed and channel, and the report managers then
 * read the public fields and the two getters.
 */
package com.tencent.open.wadl;

import cooperation.wadl.ipc.WadlParams;

/**
 * What one report event carries: the task, its params and the event's own values. The report
 * managers turn it into the SSO event and the data-centre row.
 */
public class WadlReportInfo {

    /** Shared by every report (column ext37). Nothing in this process fills it. */
    public static String commonInfo = "";

    public String taskId;
    public WadlParams wadlParams;
    /** Wins over wadlParams.packageName in the report when not empty. */
    public String packageName;
    /**
     * The event's result (column ret_id): an error or check result, or the task status for a
     * delete.
     */
    public int errCode;
    /** Size of the downloaded file (apk_volume). */
    public long fileSize;
    /** The URL the downloader uses, and the one the params asked for, when they differ. */
    public String halleyUrl;
    public String wadlUrl;
    /** Sent as deviceInfo and ext36: the download speed of a finished download. */
    private String deviceInfo = "";
    /** Sent as ext45: the channel read from the end of an installed APK. */
    private String fileChannel = "";

    public static WadlReportInfo obtain() {
        // Always a fresh instance; nothing is pooled or reused.
        return new WadlReportInfo();
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public void setSpeed(String speed) {
        this.deviceInfo = speed;
    }

    /**
     * Never null unless a caller passed null to setSpeed, since the field starts as an empty
     * string.
     */
    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setFileChannel(String channel) {
        this.fileChannel = channel;
    }

    public String getFileChannel() {
        return fileChannel;
    }

    public void fillFromParams(WadlParams params) {
        // params must not be null. A packageName set earlier is overwritten, so a different
        // package name has to be assigned after this call.
        this.wadlParams = params;
        this.packageName = params.packageName;
    }
}
