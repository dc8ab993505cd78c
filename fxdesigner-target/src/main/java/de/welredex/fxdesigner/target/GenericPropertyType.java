/*
 * Resolves, from generic signatures, the value class of a JavaFX property accessor and, when that
 * value is an ObservableList, its exact element class. controlBindings seeds type-variable
 * bindings from the controller field that holds a control. of then follows the accessor's
 * declaring class and its return type up to ObservableValue. The private helpers carry a map from
 * type variables to arguments along each supertype chain.
 */
package de.welredex.fxdesigner.target;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;

/**
 * value is null when the property type stays an unresolved variable; listElement is set only for
 * an ObservableList whose element resolves to a plain class.
 */
record GenericPropertyType(Class<?> value, Class<?> listElement) {
    static Map<TypeVariable<?>, Type> controlBindings(Class<?> controller, String id, Class<?> control) {
        // Searches the controller and its superclasses for a field named by id; a field that fails
        // the checks lets the search continue upward.
        for (Class<?> declaring = controller; declaring != null; declaring = declaring.getSuperclass())
            try { Field field = declaring.getDeclaredField(id); int modifiers = field.getModifiers();
                // A field ComboBox<String> holding a ComboBox binds ComboBox's T to String, on top
                // of bindings from the controller down to the field's declaring class.
                if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && (Modifier.isPublic(modifiers) || field.isAnnotationPresent(FXML.class)) &&
                        field.getType().isAssignableFrom(control)) return bindArguments(field.getGenericType(), bindings(controller, declaring, Map.of())); }
            catch (NoSuchFieldException ignored) { }
        return Map.of();
    }
    static GenericPropertyType of(Class<?> receiver, Method accessor, Map<TypeVariable<?>, Type> fields) {
        // First binds variables from the receiver down to the class declaring the accessor, so
        // inherited accessors see the receiver's arguments.
        Map<TypeVariable<?>, Type> scope = bindings(receiver, accessor.getDeclaringClass(), fields);
        scope = bindings(accessor.getGenericReturnType(), ObservableValue.class, scope);
        // An accessor returning ObjectProperty<String> resolves ObservableValue's T to String.
        Type type = resolve(ObservableValue.class.getTypeParameters()[0], scope); Class<?> raw = raw(type); Class<?> element = null;
        if (raw != null && ObservableList.class.isAssignableFrom(raw)) { scope = bindings(type, ObservableList.class, scope);
            // A nested argument such as List<String> is not a plain class, so element stays null.
            Type item = resolve(ObservableList.class.getTypeParameters()[0], scope); if (item instanceof Class<?> exact) element = exact; }
        return new GenericPropertyType(raw, element);
    }
    /**
     * Wildcards and unbound variables give null.
     */
    private static Class<?> raw(Type type) { if (type instanceof ParameterizedType p) return (Class<?>) p.getRawType(); return type instanceof Class<?> c ? c : null; }
    /**
     * Follows chains of variables bound to other variables until a non-variable or unbound
     * variable remains.
     */
    private static Type resolve(Type type, Map<TypeVariable<?>, Type> scope) {
        while (type instanceof TypeVariable<?> v && scope.containsKey(v)) type = scope.get(v); return type;
    }
    private static Map<TypeVariable<?>, Type> bindArguments(Type type, Map<TypeVariable<?>, Type> scope) {
        if (!(type instanceof ParameterizedType p)) return scope; HashMap<TypeVariable<?>, Type> result = new HashMap<>(scope);
        TypeVariable<? extends Class<?>>[] vars = raw(type).getTypeParameters(); Type[] args = p.getActualTypeArguments();
        for (int i = 0; i < vars.length; i++) { Type argument = resolve(args[i], scope);
            // A variable argument does not overwrite an existing binding of the same parameter,
            // and a parameter is never bound to itself, which would make resolve loop.
            if ((!(argument instanceof TypeVariable<?>) || !scope.containsKey(vars[i])) && !vars[i].equals(argument)) result.put(vars[i], argument); }
        return result;
    }
    /**
     * Climbs from type toward target through the first interface that leads there, else the
     * superclass, binding arguments at each step; a type not below target leaves the scope
     * unchanged.
     */
    private static Map<TypeVariable<?>, Type> bindings(Type type, Class<?> target, Map<TypeVariable<?>, Type> scope) {
        Class<?> raw = raw(type); if (raw == null || !target.isAssignableFrom(raw)) return scope;
        Map<TypeVariable<?>, Type> local = bindArguments(type, scope); if (raw == target) return local;
        for (Type parent : raw.getGenericInterfaces()) if (target.isAssignableFrom(raw(parent))) return bindings(parent, target, local);
        return bindings(raw.getGenericSuperclass(), target, local);
    }
}
