/*
 * A Parcelable value object that travels between processes and is merged in place. Its fields are
 * public and read directly; writeToParcel and the Parcel constructor copy them in one fixed order,
 * hasFlag tests the flags bit set, getResId builds the map key for resource tasks, and update
 * folds a later request for the same task into the stored one.
 */
package cooperation.wadl.ipc;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * What the main process asks to download: an app's APK (apkUrl) or, with isResource, a game
 * resource file (resUrl). flags is a bit set read through hasFlag: 1 auto-install, 2 notify the
 * page of every status, 4 show notifications, 8 wifi only, 32 check apkSign, 64 install through
 * the store app, 128 never start here.
 */
public class WadlParams implements Parcelable {

    /**
     * Text fields start as empty strings so a new object holds no null text; a parcel that carried
     * null still reads back null.
     */
    public String appId = "";
    public String apkUrl = "";
    public String apkSign = "";
    public int versionCode;
    public String packageName = "";
    public String appName = "";
    public String iconUrl = "";
    public String apkChannel = "";
    public String via = "";
    public int flags;
    public String fromWebUrl = "";
    public int actionFrom;
    public String adtag = "";
    public String extraData = "";
    public String sourceId = "";
    public int appSourceType;
    public long apkFileSize;
    public String installExtra = "";
    public int style;
    public int from;
    public int actionCode;
    public int delayDownload;
    public long downloadStartTime;
    public long downloadEndTime;
    public int status;

    public boolean isResource;
    public String resUrl = "";
    public String resName = "";
    public String resFileName = "";
    public String resSavePath = "";
    public int resIndex;
    public String resMd5 = "";
    public String resVersionCode = "";
    public String resParam = "";
    public boolean restoredFromDb;
    /** Silent-download type a compile-only copy (dlcom.WadlMainHandler) carries over; not parcelled. */
    public int jingmoType;
    /** Task id a compile-only copy (unnamed.PendingInstallRunnable) reads; not parcelled. */
    public String taskId;

    /**
     * Leaves every field at its default; callers fill the public fields themselves.
     */
    public WadlParams() {
    }

    public WadlParams(String appId, String packageName) {
        this.appId = appId;
        this.packageName = packageName;
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding, removing or moving a field on one
     * side without the other shifts every later value. The two booleans travel as ints, nonzero
     * meaning true.
     */
    protected WadlParams(Parcel in) {
        appId = in.readString();
        apkUrl = in.readString();
        apkSign = in.readString();
        versionCode = in.readInt();
        packageName = in.readString();
        appName = in.readString();
        iconUrl = in.readString();
        apkChannel = in.readString();
        via = in.readString();
        flags = in.readInt();
        fromWebUrl = in.readString();
        actionFrom = in.readInt();
        adtag = in.readString();
        extraData = in.readString();
        sourceId = in.readString();
        appSourceType = in.readInt();
        apkFileSize = in.readLong();
        installExtra = in.readString();
        style = in.readInt();
        from = in.readInt();
        actionCode = in.readInt();
        delayDownload = in.readInt();
        downloadStartTime = in.readLong();
        downloadEndTime = in.readLong();
        status = in.readInt();
        isResource = in.readInt() != 0;
        resUrl = in.readString();
        resName = in.readString();
        resFileName = in.readString();
        resSavePath = in.readString();
        resIndex = in.readInt();
        resMd5 = in.readString();
        resVersionCode = in.readString();
        resParam = in.readString();
        restoredFromDb = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(apkUrl);
        dest.writeString(apkSign);
        dest.writeInt(versionCode);
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeString(iconUrl);
        dest.writeString(apkChannel);
        dest.writeString(via);
        dest.writeInt(this.flags);
        dest.writeString(fromWebUrl);
        dest.writeInt(actionFrom);
        dest.writeString(adtag);
        dest.writeString(extraData);
        dest.writeString(sourceId);
        dest.writeInt(appSourceType);
        dest.writeLong(apkFileSize);
        dest.writeString(installExtra);
        dest.writeInt(style);
        dest.writeInt(from);
        dest.writeInt(actionCode);
        dest.writeInt(delayDownload);
        dest.writeLong(downloadStartTime);
        dest.writeLong(downloadEndTime);
        dest.writeInt(status);
        dest.writeInt(isResource ? 1 : 0);
        dest.writeString(resUrl);
        dest.writeString(resName);
        dest.writeString(resFileName);
        dest.writeString(resSavePath);
        dest.writeInt(resIndex);
        dest.writeString(resMd5);
        dest.writeString(resVersionCode);
        dest.writeString(resParam);
        dest.writeInt(restoredFromDb ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // 0: nothing here holds a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR; readParcelable and Bundle use it to rebuild the
     * object on the receiving side.
     */
    public static final Parcelable.Creator<WadlParams> CREATOR = new Parcelable.Creator<WadlParams>() {
        @Override
        public WadlParams createFromParcel(Parcel in) {
            return new WadlParams(in);
        }

        @Override
        public WadlParams[] newArray(int size) {
            return new WadlParams[size];
        }
    };

    /**
     * Every bit of flag must be set: with flags = 5 (1 | 4), hasFlag(4) is true, hasFlag(8) false
     * and hasFlag(12) false because 8 is missing; hasFlag(0) is always true.
     */
    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The key of a resource task: one app may have several resources, told apart by resIndex. */
    public String getResId() {
        // For appId "100" and resIndex 2 the key is "100_2"; a null appId gives "null_2".
        return appId + "_" + resIndex;
    }

    /**
     * Merges a newer request for the same task: every non-empty text and every non-zero number
     * of the newer request replaces the stored value; flags are taken as they come.
     */
    public void update(WadlParams newer) {
        // A null request changes nothing.
        if (newer == null) {
            return;
        }
        // Fields not named below, such as appId, isResource, resIndex, resName, resFileName,
        // resSavePath, resParam, status, style, from, actionCode, delayDownload and the download
        // times, keep their stored values.
        apkUrl = pick(newer.apkUrl, apkUrl);
        apkSign = pick(newer.apkSign, apkSign);
        // For numbers 0 means not given: a stored versionCode 5 with newer 0 stays 5, while newer
        // 7 gives 7.
        versionCode = newer.versionCode != 0 ? newer.versionCode : versionCode;
        packageName = pick(newer.packageName, packageName);
        appName = pick(newer.appName, appName);
        iconUrl = pick(newer.iconUrl, iconUrl);
        apkChannel = pick(newer.apkChannel, apkChannel);
        via = pick(newer.via, via);
        flags = newer.flags;
        fromWebUrl = pick(newer.fromWebUrl, fromWebUrl);
        // Like flags, actionFrom is copied even when it is 0.
        actionFrom = newer.actionFrom;
        adtag = pick(newer.adtag, adtag);
        extraData = pick(newer.extraData, extraData);
        sourceId = pick(newer.sourceId, sourceId);
        apkFileSize = newer.apkFileSize != 0 ? newer.apkFileSize : apkFileSize;
        installExtra = pick(newer.installExtra, installExtra);
        resUrl = pick(newer.resUrl, resUrl);
        resMd5 = pick(newer.resMd5, resMd5);
        resVersionCode = pick(newer.resVersionCode, resVersionCode);
    }

    private static String pick(String newer, String old) {
        // TextUtils.isEmpty counts both null and "" as empty, so neither can erase a stored value.
        return TextUtils.isEmpty(newer) ? old : newer;
    }

    @Override
    public String toString() {
        // Logs identity, flags, source and URL fields only; sign, sizes, times and status are left
        // out.
        return "WadlParams{appId=" + appId + ", appName=" + appName + ", packageName=" + packageName
                + ", versionCode=" + versionCode + ", apkUrl=" + apkUrl + ", via=" + via + ", flags=" + flags
                + ", actionFrom=" + actionFrom + ", isResource=" + isResource + ", resUrl=" + resUrl
                + ", resIndex=" + resIndex + "}";
    }
}
