// Stand-in for WelredexLib FX view 1.0.7: the dependency context through which controllers, view models,
// components and converters are constructed.
package de.welredex.fx.view;

public interface ViewDependencies {
    /** The object this context supplies for a constructor parameter of the given type, or null if none. */
    <T> T resolve(Class<T> type);
}
