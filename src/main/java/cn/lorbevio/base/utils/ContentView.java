/*
 * Runtime-retained annotation for classes that carries one required int, so code can read that
 * value from the class by reflection while the app runs.
 */
package cn.lorbevio.base.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * View注入的注解
 * 使用在activity的类上面，指示注入某个视图到此
 * */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ContentView {
	int value();
}
