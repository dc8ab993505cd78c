/*
 * Chooses which ViewLoader entry points a preview should call for a given context object and
 * invokes them by reflection. forContext creates the loader: a context whose class or superclass
 * is the legacy ApplicationContext selects the legacy methods, otherwise the context must
 * implement the ViewDependencies contract. load then looks up the matching method, using the
 * recorded contract class as the parameter type, and calls it. Missing methods and unsuitable
 * contexts become PreviewFailure with the CONTEXT_TYPE code, and missingContract classifies
 * class-loading failures that name the contract types.
 */
package de.welredex.fxdesigner.target;

import de.welredex.fx.view.LoadedView;
import de.welredex.fx.view.ViewLoader;
import de.welredex.fx.view.ViewModelContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javafx.scene.Parent;

/**
 * contract is the parameter type used in method lookup, and legacy picks between the two sets of
 * method names.
 */
record PreviewViewLoader(Class<?> contract, boolean legacy) {
    private static final String CONTRACT = "de.welredex.fx.view.ViewDependencies";
    private static final String VIEW_OBJECT = "de.welredex.fx.view.ViewObject";
    private static final String LEGACY_CONTEXT = "de.welredex.injection.ApplicationContext";

    static PreviewViewLoader forContext(Object context) {
        // Matching by class name avoids needing the legacy type loadable here; only the superclass
        // chain is checked, not interfaces.
        for (Class<?> type = context.getClass(); type != null; type = type.getSuperclass()) {
            if (LEGACY_CONTEXT.equals(type.getName())) {
                return new PreviewViewLoader(type, true);
            }
        }
        Class<?> contract;
        try {
            // Loaded through ViewLoader's class loader without initialization, so it is the same
            // type ViewLoader's methods declare.
            contract = Class.forName(CONTRACT, false, ViewLoader.class.getClassLoader());
        } catch (ClassNotFoundException unavailable) {
            throw new PreviewFailure(PreviewFailure.Code.CONTEXT_TYPE,
                    "Preview context must be an ApplicationContext or use WelredexLib FX with the ViewDependencies API",
                    unavailable);
        }
        if (!contract.isInstance(context)) {
            throw new PreviewFailure(PreviewFailure.Code.CONTEXT_TYPE,
                    "Preview context must be an ApplicationContext or ViewDependencies", null);
        }
        return new PreviewViewLoader(contract, false);
    }

    LoadedView load(URL resource, Class<? extends Parent> component, Object model,
            Object context, ViewModelContext models) throws Throwable {
        try {
            // Four variants: resource URL versus component class, each in legacy or dependencies
            // form.
            Method method = component == null
                    ? ViewLoader.class.getMethod(legacy ? "load" : "loadWithDependencies",
                    URL.class, Object.class, contract, ViewModelContext.class)
                    : ViewLoader.class.getMethod(legacy ? "loadComponent" : "loadComponentWithDependencies",
                    Class.class, Object.class, contract, ViewModelContext.class);
            // Static call with a null receiver; the first argument is the resource when no
            // component is given, otherwise the component class.
            return (LoadedView) method.invoke(null, component == null ? resource : component,
                    model, context, models);
        } catch (NoSuchMethodException unavailable) {
            if (legacy) {
                throw new PreviewFailure(PreviewFailure.Code.CONTEXT_TYPE,
                        "This FX runtime needs the preview provider to return ViewDependencies. Use fx-injection for ApplicationContext or use the previous FX baseline.",
                        unavailable);
            }
            throw missingCapability(unavailable);
        } catch (InvocationTargetException failed) {
            // Rethrows the loader's own exception rather than the reflection wrapper.
            throw failed.getCause();
        }
    }

    /**
     * Matches a class-loading failure naming the contract or ViewObject in dotted or slash form.
     * For example, "de/welredex/fx/view/ViewObject" matches. A null message never matches.
     */
    static boolean missingContract(Throwable failure) {
        if ((!(failure instanceof ClassNotFoundException)
                && !(failure instanceof NoClassDefFoundError)) || failure.getMessage() == null) {
            return false;
        }
        String name = failure.getMessage().replace('/', '.');
        return name.equals(CONTRACT) || name.equals(VIEW_OBJECT);
    }

    /**
     * Only builds the failure; callers throw it, as load does.
     */
    static PreviewFailure missingCapability(Throwable cause) {
        return new PreviewFailure(PreviewFailure.Code.CONTEXT_TYPE,
                "ViewDependencies preview needs WelredexLib FX with the DI adapter API (1.0.7 or its development snapshot)",
                cause);
    }
}
