// Stand-in for WelredexLib FX view 1.0.7: loads a View's or component's FXML, creates its controller and
// ViewModel through the ViewDependencies context and applies the declared bindings to the loaded controls.
package de.welredex.fx.view;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Pane;

public final class ViewLoader {
    /** The BindingLists created by the FXML load running on this thread. */
    static final ThreadLocal<List<BindingList>> DECLARED = new ThreadLocal<>();
    private static final String LOADED = "de.welredex.fx.view.component";

    private ViewLoader() {
    }

    /** Loads a View: the controller (fx:controller) and the ViewModel are built from the Model and context. */
    public static LoadedView loadWithDependencies(URL resource, Object model, ViewDependencies dependencies,
            ViewModelContext models) throws Exception {
        FXMLLoader loader = new FXMLLoader(resource);
        loader.setControllerFactory(type -> create(type, model, dependencies));
        List<BindingList> declared = load(loader);
        Parent root = loader.getRoot();
        components(root, dependencies, models);
        bind(loader, declared, root, model, dependencies, models);
        return new LoadedView(root);
    }

    /**
     * Loads an fx:root component: the instance is its own root and controller, and it is bound
     * again whenever its modelProperty changes.
     */
    public static LoadedView loadComponentWithDependencies(Class<?> type, Object model, ViewDependencies dependencies,
            ViewModelContext models) throws Exception {
        Parent component = (Parent) create(type, model, dependencies);
        modelProperty(component).setValue(model);
        loadInto(component, dependencies, models);
        return new LoadedView(component);
    }

    private static void loadInto(Parent component, ViewDependencies dependencies, ViewModelContext models)
            throws Exception {
        component.getProperties().put(LOADED, Boolean.TRUE);
        Class<?> type = component.getClass();
        FXMLLoader loader = new FXMLLoader(type.getResource(type.getSimpleName() + ".fxml"));
        loader.setClassLoader(type.getClassLoader());
        loader.setRoot(component);
        loader.setController(component);
        List<BindingList> declared = load(loader);
        components(component, dependencies, models);
        Property<Object> model = modelProperty(component);
        ViewModelContext[] bound = {new ViewModelContext()};
        ChangeListener<Object> rebind = (o, before, now) -> {
            bound[0].close();
            bound[0] = new ViewModelContext();
            models.onClose(bound[0]::close);
            if (now != null) {
                unchecked(() -> {
                    bind(loader, declared, component, now, dependencies, bound[0]);
                    return null;
                });
            }
        };
        model.addListener(rebind);
        models.onClose(() -> model.removeListener(rebind));
        rebind.changed(model, null, model.getValue());
    }

    private static List<BindingList> load(FXMLLoader loader) throws Exception {
        List<BindingList> previous = DECLARED.get(), declared = new ArrayList<>();
        DECLARED.set(declared);
        try {
            loader.load();
        } finally {
            DECLARED.set(previous);
        }
        return declared;
    }

    @SuppressWarnings("unchecked")
    private static Property<Object> modelProperty(Object component) throws Exception {
        return (Property<Object>) component.getClass().getMethod("modelProperty").invoke(component);
    }

    /** Loads the components that the FXML created as plain elements (same-named .fxml beside the class). */
    private static void components(Parent root, ViewDependencies dependencies, ViewModelContext models)
            throws Exception {
        List<Parent> found = new ArrayList<>();
        walk(root, root, node -> {
            Class<?> type = node.getClass();
            if (node instanceof Parent p && !p.getProperties().containsKey(LOADED) && !type.getName().startsWith("javafx.")
                    && type.getResource(type.getSimpleName() + ".fxml") != null) {
                found.add(p);
            }
        });
        for (Parent component : found) {
            loadInto(component, dependencies, models);
        }
    }

    /** Visits the nodes of one load, not entering components, which bind themselves. */
    private static void walk(Parent root, Node node, java.util.function.Consumer<Node> visitor) {
        if (node != root && node.getProperties().containsKey(LOADED)) {
            return;
        }
        visitor.accept(node);
        if (node instanceof Parent parent) {
            for (Node child : List.copyOf(parent.getChildrenUnmodifiable())) {
                walk(root, child, visitor);
            }
        }
    }

    private static void bind(FXMLLoader loader, List<BindingList> declared, Parent root, Object model,
            ViewDependencies dependencies, ViewModelContext models) throws Exception {
        Object controller = loader.getController();
        Class<?> selected = ViewModel.class;
        ViewModelClass annotation = controller == null ? null : controller.getClass().getAnnotation(ViewModelClass.class);
        if (annotation != null) {
            selected = annotation.value();
        }
        selected = ViewModelDefaults.select(model.getClass(), selected, model.getClass().getClassLoader());
        Object created = create(selected, model, dependencies);
        // A ViewModel class that is not a ViewModel is itself the bean whose attributes are bound.
        ViewModel viewModel = created instanceof ViewModel v ? v : new ViewModel(created);
        Map<String, Object> namespace = loader.getNamespace();
        List<Runnable> computed = new ArrayList<>();
        Runnable refresh = () -> computed.forEach(Runnable::run);
        for (BindingList list : declared) {
            for (Object binding : list.getElements()) {
                switch (binding) {
                    case DirectBinding d -> direct(d, namespace, viewModel, refresh, dependencies, models);
                    case ComputedBinding c -> computed.add(computed(c, namespace, controller));
                    case CommandBinding c -> command(c, namespace, viewModel, models);
                    case Repeat r -> {
                        if (!(control(namespace, r.getPane()) instanceof Pane pane)) {
                            throw new IllegalArgumentException("Repeat requires a JavaFX Pane: " + r.getPane());
                        }
                        Class<?> component = loader.getClassLoader().loadClass(r.getComponent());
                        ObservableValue<Object> source = viewModel.property(r.getCollection());
                        follow(source, () -> pane.getChildren().setAll(
                                rows(source.getValue(), component, dependencies, models)), models);
                    }
                    default -> throw new IllegalArgumentException("Unsupported binding " + binding.getClass().getName());
                }
            }
        }
        List<Table> tables = new ArrayList<>();
        walk(root, root, node -> {
            if (node instanceof Table table) {
                tables.add(table);
            }
        });
        for (Table table : tables) {
            Class<?> row = loader.getClassLoader().loadClass(table.getRow());
            ObservableValue<Object> source = viewModel.property(table.getCollection());
            follow(source, () -> table.show(rows(source.getValue(), row, dependencies, models)), models);
        }
        refresh.run();
    }

    private static void direct(DirectBinding binding, Map<String, Object> namespace, ViewModel viewModel,
            Runnable refresh, ViewDependencies dependencies, ViewModelContext models) throws Exception {
        Property<Object> target = property(control(namespace, binding.getControl()), binding.getProperty());
        Property<Object> source = viewModel.property(binding.getPath());
        String direction = binding.getDirection();
        if (!List.of("view", "model", "both").contains(direction)) {
            throw new IllegalArgumentException("Invalid direction: " + direction);
        }
        @SuppressWarnings("unchecked")
        Converter<Object, Object> converter = binding.getConverter() == null || binding.getConverter().isBlank() ? null
                : (Converter<Object, Object>) create(Class.forName(binding.getConverter(), true,
                        viewModel.getClass().getClassLoader()), null, dependencies);
        // Collections bypass converters; a plain List reaches the control as an ObservableList view of it.
        java.util.function.UnaryOperator<Object> toView = value -> value instanceof Collection<?>
                ? value instanceof List<?> list && !(list instanceof ObservableList<?>) ? FXCollections.observableList(list) : value
                : converter == null ? value : converter.toControlValue(value);
        java.util.function.UnaryOperator<Object> toModel = value -> converter == null || value instanceof Collection<?>
                ? value : converter.toAttributeValue(value);
        boolean[] busy = {false};
        if (!direction.equals("model")) {
            target.setValue(toView.apply(source.getValue()));
            mirror(source, target, toView, busy, models);
        }
        if (!direction.equals("view")) {
            if (direction.equals("model")) {
                source.setValue(toModel.apply(target.getValue()));
            }
            mirror(target, source, toModel, busy, models);
        }
        InvalidationListener recompute = o -> refresh.run();
        source.addListener(recompute);
        models.onClose(() -> source.removeListener(recompute));
    }

    /** Copies changes of from into to; busy stops the echo of a two-way binding. */
    private static void mirror(Property<Object> from, Property<Object> to, java.util.function.UnaryOperator<Object> map,
            boolean[] busy, ViewModelContext models) {
        ChangeListener<Object> copy = (o, before, now) -> {
            if (!busy[0]) {
                busy[0] = true;
                try {
                    to.setValue(map.apply(now));
                } finally {
                    busy[0] = false;
                }
            }
        };
        from.addListener(copy);
        models.onClose(() -> from.removeListener(copy));
    }

    private static Runnable computed(ComputedBinding binding, Map<String, Object> namespace, Object controller)
            throws Exception {
        if (controller == null) {
            throw new IllegalArgumentException("No Controller for Computed binding " + binding.getMethod());
        }
        Property<Object> target = property(control(namespace, binding.getControl()), binding.getProperty());
        var method = controller.getClass().getMethod(binding.getMethod().replaceFirst("^#", ""));
        return () -> target.setValue(unchecked(() -> method.invoke(controller)));
    }

    @SuppressWarnings("unchecked")
    private static void command(CommandBinding binding, Map<String, Object> namespace, ViewModel viewModel,
            ViewModelContext models) throws Exception {
        Object control = control(namespace, binding.getControl());
        String path = binding.getPath();
        Command command = (Command) viewModel.getClass()
                .getMethod("get" + Character.toUpperCase(path.charAt(0)) + path.substring(1)).invoke(viewModel);
        BooleanProperty disable;
        ObjectProperty<EventHandler<ActionEvent>> action;
        if (control instanceof ButtonBase button) {
            disable = button.disableProperty();
            action = button.onActionProperty();
        } else if (control instanceof MenuItem item) {
            disable = item.disableProperty();
            action = item.onActionProperty();
        } else {
            throw new IllegalArgumentException("Command target must be a ButtonBase or MenuItem: " + binding.getControl());
        }
        disable.bind(Bindings.not(command.executable()));
        action.set(event -> {
            try {
                command.execute();
            } catch (Exception failure) {
                viewModel.setLatestMessage(failure.getMessage());
            }
        });
        models.onClose(() -> {
            disable.unbind();
            action.set(null);
        });
    }

    /** Runs update now, on every new value and on every change of an ObservableList value. */
    @SuppressWarnings("unchecked")
    private static void follow(ObservableValue<Object> source, Runnable update, ViewModelContext models) {
        ListChangeListener<Object> items = change -> update.run();
        ChangeListener<Object> value = (o, before, now) -> {
            if (before instanceof ObservableList<?> list) {
                ((ObservableList<Object>) list).removeListener(items);
            }
            if (now instanceof ObservableList<?> list) {
                ((ObservableList<Object>) list).addListener(items);
            }
            update.run();
        };
        source.addListener(value);
        models.onClose(() -> {
            source.removeListener(value);
            if (source.getValue() instanceof ObservableList<?> list) {
                ((ObservableList<Object>) list).removeListener(items);
            }
        });
        value.changed(source, null, source.getValue());
    }

    private static List<Parent> rows(Object collection, Class<?> component, ViewDependencies dependencies,
            ViewModelContext models) {
        List<Parent> rows = new ArrayList<>();
        if (collection != null) {
            for (Object element : (Collection<?>) collection) {
                rows.add(unchecked(() -> loadComponentWithDependencies(component, element, dependencies, models)).getRoot());
            }
        }
        return rows;
    }

    private static Object control(Map<String, Object> namespace, String id) {
        Object control = namespace.get(id);
        if (control == null) {
            throw new IllegalArgumentException("Unknown control: " + id);
        }
        return control;
    }

    @SuppressWarnings("unchecked")
    private static Property<Object> property(Object control, String name) throws Exception {
        if (control.getClass().getMethod(name + "Property").invoke(control) instanceof Property<?> property) {
            return (Property<Object>) property;
        }
        throw new IllegalArgumentException("Not a writable JavaFX property: " + name);
    }

    /**
     * Uses the public constructor with the most parameters that can all be supplied: a parameter
     * accepting the Model gets the Model, any other gets what the context resolves.
     */
    static Object create(Class<?> type, Object model, ViewDependencies dependencies) {
        Constructor<?> best = null;
        Object[] arguments = null;
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            Object[] values = new Object[parameters.length];
            boolean satisfied = true;
            for (int i = 0; i < parameters.length && satisfied; i++) {
                values[i] = model != null && parameters[i].isInstance(model) ? model : dependencies.resolve(parameters[i]);
                satisfied = values[i] != null;
            }
            if (satisfied && (best == null || values.length > arguments.length)) {
                best = constructor;
                arguments = values;
            }
        }
        if (best == null) {
            throw new IllegalStateException("No public constructor of " + type.getName()
                    + " can be satisfied from the Model and the ViewDependencies");
        }
        Object[] chosen = arguments;
        Constructor<?> constructor = best;
        return unchecked(() -> constructor.newInstance(chosen));
    }

    private static <T> T unchecked(java.util.concurrent.Callable<T> action) {
        try {
            return action.call();
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
