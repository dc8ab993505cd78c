// Stand-in for WelredexLib FX view 1.0.7: names the ViewModel class a controller or component uses.
package de.welredex.fx.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ViewModelClass {
    Class<?> value();
}
