/*
 * Rebuilds WadlTask objects from a Parcel through WadlTask's Parcel constructor, and creates empty
 * arrays of a requested length; typed helpers back the untyped Creator methods.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;

public final class WadlTaskCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return newTask(parcel);
    }

    @Override
    public Object[] newArray(int i) {
        return newTaskArray(i);
    }

    public WadlTask newTask(Parcel parcel) {
        return new WadlTask(parcel);
    }

    public WadlTask[] newTaskArray(int i) {
        return new WadlTask[i];
    }
}
