// Stand-in for WelredexLib FX view 1.0.7: chooses the ViewModel class for a Model.
package de.welredex.fx.view;

public final class ViewModelDefaults {
    private ViewModelDefaults() {
    }

    /**
     * An explicit choice (anything but the plain ViewModel) wins. Otherwise a ViewModel subclass
     * named after the Model, e.g. shop.OrderViewModel for shop.Order, is the default.
     */
    public static Class<?> select(Class<?> model, Class<?> fallback, ClassLoader loader) {
        if (fallback != ViewModel.class) {
            return fallback;
        }
        try {
            Class<?> named = Class.forName(model.getName() + "ViewModel", false, loader);
            return ViewModel.class.isAssignableFrom(named) ? named : fallback;
        } catch (ClassNotFoundException absent) {
            return fallback;
        }
    }
}
