// Stand-in for the host app's download info that the app-store bridge hands over in a Bundle:
// total size, progress (percent) and file path.
package com.tencent.open.downloadnew;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadInfo implements Parcelable {
    public long totalSize;
    public int progress;
    public String filePath;

    protected DownloadInfo(Parcel in) {
        totalSize = in.readLong();
        progress = in.readInt();
        filePath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(totalSize);
        dest.writeInt(progress);
        dest.writeString(filePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
