package com.ralvalor.zxl.jarpromote;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Constructor使用方式接口类添加的注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ForCreateByConstructor {

    /**
     * 构造方法的所有参数类型
     */
    Class[] constructorArray() default {};

}
