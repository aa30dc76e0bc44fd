package com.ralvalor.zxl.jarpromote;

/** Implemented only by the other app's class of the same name (../stubs/otherapp). */
public interface Calculator {

    int add(int a, int b);

    int divide(int a, int b);

    void doubleValue(Box box);

    /**
     * Used to show that a Parcelable without readFromParcel is refused.
     */
    void doubleValue(UnreadableBox box);
}
