package com.ralvalor.zxl.jarpromote;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * StaticMethod方式使用接口类添加的注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ForCreateByStaticMethod {

    /**
     * 静态方法的名字
     */
    String staticMethodName();

    /**
     * 返回类中要使用的方法的所有参数
     */
    Class[] methodClass();

}
