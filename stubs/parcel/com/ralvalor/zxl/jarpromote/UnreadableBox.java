// Test data: a Parcelable without readFromParcel(Parcel), compiled by both the caller and the other app (stand-in).
package com.ralvalor.zxl.jarpromote;

import android.os.Parcel;
import android.os.Parcelable;

public class UnreadableBox implements Parcelable {

    public int value;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(value);
    }
}
