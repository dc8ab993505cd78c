// Stand-in for WelredexLib FX view 1.0.7: presents a Model's bean attributes as JavaFX properties.
package de.welredex.fx.view;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

public class ViewModel {
    private final Object model;
    private final Map<String, Property<Object>> properties = new HashMap<>();
    private final StringProperty latestMessage = new SimpleStringProperty(this, "latestMessage", "");

    /** Subclasses take their Model type. */
    public ViewModel(Object model) {
        this.model = model;
    }

    /** The last message of a failed Command. */
    public StringProperty latestMessageProperty() { return latestMessage; }
    public String getLatestMessage() { return latestMessage.get(); }
    public void setLatestMessage(String value) { latestMessage.set(value); }

    /**
     * One property per path, shared by all bindings: the built-in latestMessage, a
     * {@code <name>Property()} of the subclass (read-only values are exposed bound), or a dotted
     * Model bean path whose changes are written back through the setter.
     */
    @SuppressWarnings("unchecked")
    public Property<Object> property(String path) {
        if (path.equals("latestMessage")) {
            return (Property<Object>) (Property<?>) latestMessage;
        }
        Property<Object> known = properties.get(path);
        if (known != null) {
            return known;
        }
        Property<Object> created;
        try {
            Object own = getClass().getMethod(path + "Property").invoke(this);
            if (own instanceof Property<?> writable) {
                created = (Property<Object>) writable;
            } else {
                created = new SimpleObjectProperty<>(this, path);
                created.bind((ObservableValue<Object>) own);
            }
        } catch (NoSuchMethodException notOwn) {
            created = attribute(path);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ViewModel property unavailable: " + path, e);
        }
        properties.put(path, created);
        return created;
    }

    private Property<Object> attribute(String path) {
        String[] names = path.split("\\.");
        Object owner = model;
        for (int i = 0; i < names.length - 1; i++) {
            owner = invoke(descriptor(owner, path, names[i]).getReadMethod(), owner);
        }
        PropertyDescriptor last = descriptor(owner, path, names[names.length - 1]);
        SimpleObjectProperty<Object> value = new SimpleObjectProperty<>(this, path, invoke(last.getReadMethod(), owner));
        Method writer = last.getWriteMethod();
        if (writer != null) {
            Object target = owner;
            value.addListener((o, before, now) -> invoke(writer, target, now));
        }
        return value;
    }

    private static PropertyDescriptor descriptor(Object owner, String path, String name) {
        if (owner == null) {
            throw new IllegalStateException("Null Model value on path " + path);
        }
        try {
            return Arrays.stream(Introspector.getBeanInfo(owner.getClass(), Object.class).getPropertyDescriptors())
                    .filter(p -> p.getName().equals(name) && p.getReadMethod() != null).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown Model path: " + path));
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Model access failed: " + method, e);
        }
    }
}
