/*
 * Runtime-retained annotation for fields that carries one int, 0 when left out, so code can read
 * it from each annotated field by reflection at run time.
 */
package cn.lorbevio.base.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * View注入的注解
 * 使用在类的字段上面，指示注入某个控件到此字段上
 * */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
    int value() default 0; // 控件id
}
