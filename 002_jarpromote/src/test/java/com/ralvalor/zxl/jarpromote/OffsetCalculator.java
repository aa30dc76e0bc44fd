package com.ralvalor.zxl.jarpromote;

/** Implemented only by the other app's class of the same name (../stubs/otherapp). */
@ForCreateByConstructor(constructorArray = {int.class})
@ForCreateByStaticMethod(staticMethodName = "fromText", methodClass = {String.class})
public interface OffsetCalculator {

    // The other app's object comes from the annotated int constructor or fromText(String).
    int add(int a);
}
