/*
 * A Parcelable snapshot built around a WadlParams and filled through its public fields. It is
 * written as the params (a nested Parcelable) followed by the task fields, and read back in the
 * same order, so the two lists must stay aligned.
 */
package cooperation.wadl.ipc;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A task's state as sent to the main process: the event that caused it (1001..1008 download
 * events, 2000..2002 install, 3000 install request, 4000 query) and the task's status, sizes and
 * params at that moment.
 */
public class WadlResult implements Parcelable {

    public WadlParams wadlParams;
    public int event;
    public String taskId;
    public int taskStatus;
    public int errCode;
    public String downloadFilePath;
    public long downloadFileSize;
    public long fileSize;
    public int progress;
    public long createTime;
    public int clientType;

    public WadlResult(WadlParams wadlParams) {
        // The other fields stay 0 or null until set.
        this.wadlParams = wadlParams;
    }

    protected WadlResult(Parcel in) {
        // The class loader lets readParcelable find WadlParams after reading the class name
        // writeParcelable stored; params written as null read back as null.
        wadlParams = in.readParcelable(WadlParams.class.getClassLoader());
        event = in.readInt();
        taskId = in.readString();
        taskStatus = in.readInt();
        errCode = in.readInt();
        downloadFilePath = in.readString();
        downloadFileSize = in.readLong();
        fileSize = in.readLong();
        progress = in.readInt();
        createTime = in.readLong();
        clientType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Passes the outer write flags on to the nested params.
        dest.writeParcelable(wadlParams, flags);
        dest.writeInt(event);
        dest.writeString(taskId);
        dest.writeInt(taskStatus);
        dest.writeInt(errCode);
        dest.writeString(downloadFilePath);
        dest.writeLong(downloadFileSize);
        dest.writeLong(fileSize);
        dest.writeInt(progress);
        dest.writeLong(createTime);
        dest.writeInt(clientType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<WadlResult> CREATOR = new Parcelable.Creator<WadlResult>() {
        @Override
        public WadlResult createFromParcel(Parcel in) {
            return new WadlResult(in);
        }

        @Override
        public WadlResult[] newArray(int size) {
            return new WadlResult[size];
        }
    };

    /** A result names a task only when it has params with an appId. */
    public boolean isValid() {
        // Null params, or an appId that is null or "", make the result invalid.
        return wadlParams != null && !TextUtils.isEmpty(wadlParams.appId);
    }

    @Override
    public String toString() {
        // Includes the full params through WadlParams.toString.
        return "WadlResult{event=" + event + ", taskId=" + taskId + ", taskStatus=" + taskStatus + ", errCode=" + errCode
                + ", progress=" + progress + ", fileSize=" + fileSize + ", downloadFileSize=" + downloadFileSize
                + ", downloadFilePath=" + downloadFilePath + ", wadlParams=" + wadlParams + "}";
    }
}
