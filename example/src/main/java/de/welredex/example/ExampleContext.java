package de.welredex.example;

import de.welredex.fx.view.ViewDependencies;

import java.util.Map;

/** A minimal dependency context: the services it holds, looked up by type. */
public record ExampleContext(Map<Class<?>, Object> services) implements ViewDependencies {
    @Override
    public <T> T resolve(Class<T> type) {
        return type.cast(services.get(type));
    }
}
