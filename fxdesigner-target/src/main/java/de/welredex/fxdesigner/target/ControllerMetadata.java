/*
 * Inspects a controller class by reflection to pick its ViewModel class and report problems with
 * that choice. It also lists the handler names usable for FXML action events, and lists and checks
 * the zero-argument methods that can act as Computed binding sources. The constructor runs every
 * ViewModel check once and stores the outcome in final fields, the problems list and the
 * dynamicProperties flag. The other methods read controller and unknownController, and they share
 * methodError and accessible, so the method listing and single-binding validation apply the same
 * access rules.
 */
package de.welredex.fxdesigner.target;

import de.welredex.fx.view.ViewModel;
import de.welredex.fx.view.ViewModelClass;
import de.welredex.fx.view.ViewModelDefaults;
import de.welredex.fxdesigner.protocol.BindingMetadata;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.TreeMap;
import java.util.TreeSet;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

final class ControllerMetadata {
    /**
     * controller may be null; unknownController separates "controller could not be resolved" from
     * "there is no controller", and actionEventHandlers and validate answer differently for the
     * two.
     */
    final Class<?> controller, viewModel; final boolean unknownController;
    /**
     * problems is filled only by the constructor; dynamicProperties is set once there and stays
     * false unless the selected class is a ViewModel subtype.
     */
    final List<BindingMetadata.Problem> problems = new ArrayList<>(); boolean dynamicProperties;
    ControllerMetadata(Class<?> controller, boolean unknownController, Class<?> model) {
        // Selection starts at the base ViewModel class, is overridden by a ViewModelClass
        // annotation if present, and then by the registry when a Model is declared.
        this.controller = controller; this.unknownController = unknownController; Class<?> selected = ViewModel.class;
        if (controller != null) try { ViewModelClass annotation = controller.getAnnotation(ViewModelClass.class); if (annotation != null) selected = annotation.value(); }
        catch (RuntimeException | LinkageError e) { problems.add(problem("ERROR", "ViewModel selection unavailable: " + e.getMessage())); selected = null; }
        // The registry gets the Model, the current selection (possibly null after an annotation
        // failure) and the Model's own class loader; a failure leaves the selection null.
        if (model != null) try { selected = ViewModelDefaults.select(model, selected, model.getClassLoader()); }
        catch (RuntimeException | ServiceConfigurationError e) { problems.add(problem("ERROR", "ViewModel registry selection failed: " + e.getMessage())); selected = null; }
        viewModel = selected;
        // viewModel is already stored, so returning here keeps the selection but skips constructor
        // and property checks, which only make sense for a concrete subclass.
        if (selected == null || selected == ViewModel.class) return;
        if (selected.isInterface() || Modifier.isAbstract(selected.getModifiers())) { problems.add(problem("ERROR", "Selected ViewModel must be concrete")); return; }
        if (model == null) problems.add(problem("WARNING", "Declare the Model to check the ViewModel constructor"));
        else {
            // Candidates are single-parameter constructors whose parameter type accepts the Model,
            // so a constructor taking Object matches any Model.
            List<Constructor<?>> candidates = Arrays.stream(selected.getDeclaredConstructors()).filter(c ->
                    c.getParameterCount() == 1 && c.getParameterTypes()[0].isAssignableFrom(model)).toList();
            if (candidates.isEmpty()) problems.add(problem("ERROR", "No constructor taking the declared Model on " + selected.getName()));
            else {
                // A candidate survives only if no other candidate's parameter type is a subtype of
                // its own; with Model extending Base, (Base) is dropped and (Model) kept, while
                // two unrelated interfaces both implemented by the Model leave two survivors and
                // give the ambiguity warning.
                List<Constructor<?>> mostSpecific = candidates.stream().filter(c -> candidates.stream().noneMatch(other ->
                        other != c && c.getParameterTypes()[0].isAssignableFrom(other.getParameterTypes()[0]))).toList();
                // The constructor's own public flag is passed to accessible, so a non-public
                // constructor passes only if its package is open.
                if (mostSpecific.size() != 1) problems.add(problem("WARNING", "Ambiguous ViewModel constructor selection for declared Model"));
                else { Constructor<?> constructor = mostSpecific.getFirst(); if (!accessible(constructor.getDeclaringClass(), Modifier.isPublic(constructor.getModifiers())))
                    problems.add(problem("ERROR", "ViewModel constructor is not accessible to WelredexLib; open its package")); }
            }
        }
        // getMethod finds only public methods and the base ViewModel declares property(String), so
        // the lookup cannot fail; a different declaring class means a subclass overrides it.
        if (ViewModel.class.isAssignableFrom(selected)) try { dynamicProperties = selected.getMethod("property", String.class).getDeclaringClass() != ViewModel.class;
        if (dynamicProperties) problems.add(problem("WARNING", "Overridden ViewModel.property requires generated metadata or runtime validation")); }
        catch (NoSuchMethodException impossible) { throw new IllegalStateException(impossible); }
    }
    /**
     * Constructor problems carry empty control and property names because they concern the whole
     * controller, not one binding.
     */
    private static BindingMetadata.Problem problem(String severity, String message) { return new BindingMetadata.Problem("", "", severity, message); }
    /**
     * True if the package is open to the ViewModel runtime's module, or if a public member of a
     * public type sits in a package exported to it; class-path types live in an unnamed module,
     * which opens every package.
     */
    static boolean accessible(Class<?> type, boolean publicMember) { Module source = type.getModule(), runtime = ViewModel.class.getModule();
        return source.isOpen(type.getPackageName(), runtime) || (publicMember && Modifier.isPublic(type.getModifiers()) && source.isExported(type.getPackageName(), runtime)); }
    /**
     * Matches only a public zero-argument method of Object: "hashCode" gives true, "equals" gives
     * false because it takes an argument.
     */
    static boolean objectMethod(String name) { try { Object.class.getMethod(name); return true; } catch (NoSuchMethodException absent) { return false; } }
    Optional<List<String>> actionEventHandlers() {
        // An unknown, null controller gives empty; a known absent controller gives an empty list
        // because the loop never runs.
        if (unknownController && controller == null) return Optional.empty(); TreeSet<String> names = new TreeSet<>(); HashMap<String, Boolean> effectiveEvents = new HashMap<>();
        // Walks from the controller up through its superclasses, stopping at the first class in a
        // java. or javafx. package.
        for (Class<?> type = controller; type != null && !type.getPackageName().startsWith("java.") && !type.getPackageName().startsWith("javafx."); type = type.getSuperclass()) {
            HashMap<String, Boolean> declaredEvents = new HashMap<>();
            for (Method method : type.getDeclaredMethods()) { int modifiers = method.getModifiers();
                boolean publicAccess = Modifier.isPublic(modifiers) && Modifier.isPublic(type.getModifiers());
                // A method qualifies if it is an instance, non-native, compiler-free method,
                // either public on a public class or FXML-annotated, not initialize, and reachable
                // by FXMLLoader through an open package or a public exported one.
                if (!Modifier.isStatic(modifiers) && !Modifier.isNative(modifiers) && !method.isSynthetic() && !method.isBridge() &&
                        (publicAccess || method.isAnnotationPresent(FXML.class)) && !method.getName().equals("initialize") && (type.getModule().isOpen(type.getPackageName(), FXMLLoader.class.getModule()) ||
                        publicAccess && type.getModule().isExported(type.getPackageName(), FXMLLoader.class.getModule()))) { Class<?>[] parameters = method.getParameterTypes();
                    // Zero-argument methods go straight into names but can still be removed at the
                    // end by an event overload of the same name.
                    if (parameters.length == 0) names.add("#" + method.getName());
                    // Within one class a name counts as an action handler only if every
                    // single-Event overload accepts an ActionEvent, i.e. takes ActionEvent or a
                    // supertype such as Event.
                    if (parameters.length == 1 && Event.class.isAssignableFrom(parameters[0])) declaredEvents.merge("#" + method.getName(), parameters[0].isAssignableFrom(ActionEvent.class), Boolean::logicalAnd); } }
            // putIfAbsent lets the subclass, visited first, decide for names also declared higher
            // up.
            declaredEvents.forEach(effectiveEvents::putIfAbsent); }
        // onSave() plus onSave(MouseEvent) leaves onSave out; onSave(ActionEvent) alone puts it
        // in.
        effectiveEvents.forEach((name, acceptsAction) -> { if (acceptsAction) names.add(name); else names.remove(name); });
        return Optional.of(List.copyOf(names));
    }
    /**
     * Uses public methods including inherited ones; the TreeMap keys by name, which sorts the
     * output.
     */
    List<BindingMetadata.Computed> methods(Class<?> target) { if (controller == null) return List.of(); TreeMap<String, BindingMetadata.Computed> result = new TreeMap<>();
        for (Method m : controller.getMethods()) { String pkg = m.getDeclaringClass().getPackageName(); if (m.getParameterCount() != 0 || m.getReturnType() == void.class || m.isBridge() || m.isSynthetic() ||
            objectMethod(m.getName()) || pkg.startsWith("java.") || pkg.startsWith("javafx.") || pkg.startsWith("de.welredex.fx.view")) continue; String error = methodError(m); String status = error != null ? "UNAVAILABLE" :
            (m.getReturnType() == Object.class || target == null || target == Object.class) ? "UNRESOLVED" : BindingDiscovery.box(target).isAssignableFrom(BindingDiscovery.box(m.getReturnType())) ? "COMPATIBLE" : "INCOMPATIBLE";
            result.put(m.getName(), new BindingMetadata.Computed("#" + m.getName(), m.getReturnType().getTypeName(), status, error == null ? (target == null ? "Select a target to compare declared types" : "Declared return type comparison") : error));
            // The check runs after each put, so the 257th accepted method throws.
            if (result.size() > 256) throw new IllegalArgumentException("Too many Computed methods"); }
        return List.copyOf(result.values()); }
    /**
     * Inside methods, void returns and Object names are already filtered, so only the access
     * branch can fire there; validate relies on all three branches.
     */
    private String methodError(Method m) { if (!Modifier.isPublic(m.getDeclaringClass().getModifiers()) || !accessible(m.getDeclaringClass(), true)) return "Computed method is inaccessible to WelredexLib";
        if (m.getReturnType() == void.class) return "Computed method must return a value"; if (objectMethod(m.getName())) return "Object methods are not Computed sources"; return null; }
    /**
     * Returns null when the binding is fully compatible; otherwise returns a problem tagged with
     * the control and property.
     */
    BindingMetadata.Problem validate(String control, String property, String value, Class<?> target) { String severity = "ERROR", message;
        // A leading "#" is stripped, and getMethod with no arguments finds only public
        // zero-argument methods, inherited ones included.
        if (controller != null) { String name = value.startsWith("#") ? value.substring(1) : value; try { Method m = controller.getMethod(name); message = methodError(m);
            if (message == null && (target == null || target == Object.class || m.getReturnType() == Object.class)) { severity = "WARNING"; message = "Computed return/target type unresolved"; }
            else if (message == null && !BindingDiscovery.box(target).isAssignableFrom(BindingDiscovery.box(m.getReturnType()))) message = "Computed return type " + m.getReturnType().getTypeName() + " is incompatible with " + target.getTypeName();
            else if (message == null) return null; } catch (NoSuchMethodException e) { message = "No public zero-argument Computed method: " + value; }
            catch (LinkageError e) { message = "Computed signature unavailable: " + e.getMessage(); } }
        else { severity = unknownController ? "WARNING" : "ERROR"; message = unknownController ? "Component Controller unresolved; open its captured resource" : "No Controller for Computed binding"; }
        // Reached with an error for a missing, inaccessible or incompatible method, and with a
        // warning for unresolved types or an unresolved controller.
        return new BindingMetadata.Problem(control, property, severity, message);
    }
}
