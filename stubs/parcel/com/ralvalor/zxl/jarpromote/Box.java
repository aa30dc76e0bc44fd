// Test data: a Parcelable that both the caller and the other app (stand-in, ../otherapp) compile under this full name.
package com.ralvalor.zxl.jarpromote;

import android.os.Parcel;
import android.os.Parcelable;

public class Box implements Parcelable {

    public int value;

    public void readFromParcel(Parcel in) {
        value = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(value);
    }
}
