// Stand-in for another installed app's class that carries the caller's interface name (made by a constructor or a static method).
package com.ralvalor.zxl.jarpromote;

public class OffsetCalculator {

    private final int offset;

    public OffsetCalculator(int offset) {
        this.offset = offset;
    }

    public static OffsetCalculator fromText(String offset) {
        return new OffsetCalculator(Integer.parseInt(offset));
    }

    public int add(int a) {
        return a + offset;
    }
}
