// Stand-in for another installed app's class that carries the caller's interface name (made by its no-arg constructor).
package com.ralvalor.zxl.jarpromote;

public class Calculator {

    public int add(int a, int b) {
        return a + b;
    }

    public int divide(int a, int b) {
        return a / b;
    }

    public void doubleValue(Box box) {
        box.value *= 2;
    }

    public void doubleValue(UnreadableBox box) {
        box.value *= 2;
    }
}
