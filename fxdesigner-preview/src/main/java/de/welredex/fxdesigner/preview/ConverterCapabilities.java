/*
 * Runtime-retained annotation for types that records a model type, a control type and a reverse
 * flag, which defaults to false.
 */
package de.welredex.fxdesigner.preview;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConverterCapabilities {
    Class<?> modelType();
    Class<?> controlType();
    boolean reverse() default false;
}
