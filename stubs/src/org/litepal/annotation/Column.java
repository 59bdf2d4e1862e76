// Stand-in for LitePal's org.litepal.annotation.Column: marks a model field's column as unique.
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * Only unique exists here; LitePal's Column also has nullable, defaultValue and ignore.
     */
    boolean unique() default false;
}
