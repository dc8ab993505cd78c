/*
 * TargetPreview loads one example view from a preview provider on the JavaFX thread, then renders
 * and measures its nodes for the designer. open checks the timeout, claims the JVM's single
 * preview slot, arms a deadline timer and posts load to the FX thread. load builds the provider,
 * session, view, scene and stage, then completes ready once the session's readiness stage finishes
 * and layout settles. Every failure, timeout or cancel goes through failOnFx, which runs closeOnFx
 * to release the session, models and window, then fails ready. Rendering, measuring and showing
 * the window require the FX thread.
 */
package de.welredex.fxdesigner.target;

import de.welredex.fx.view.LoadedView;
import de.welredex.fx.view.ViewModelContext;
import de.welredex.fxdesigner.preview.ExampleDescriptor;
import de.welredex.fxdesigner.preview.PreviewProvider;
import de.welredex.fxdesigner.preview.PreviewSession;
import de.welredex.fxdesigner.protocol.LayoutMetrics;
import de.welredex.fxdesigner.protocol.WireProtocol;

import java.lang.reflect.InaccessibleObjectException;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.xml.parsers.DocumentBuilderFactory;

/** Runs one provider session on the JavaFX Application Thread. */
public final class TargetPreview implements AutoCloseable {
    /**
     * Set by the first open and never reset, so a second open in the same JVM fails even after the
     * first preview has closed.
     */
    private static final AtomicBoolean CONSUMED = new AtomicBoolean();
    /**
     * Owned by this preview and closed in closeOnFx; null until provider.open returns and again
     * after closing.
     */
    private PreviewSession<?, ?> session;
    private LoadedView view;
    /**
     * Handed to the view loader and closed together with the session during cleanup.
     */
    private final ViewModelContext models = new ViewModelContext();
    private Scene scene;
    /**
     * Resolves node keys against the loaded view and names nodes for measure and occurrences.
     */
    private final Occurrences occurrences = new Occurrences();
    /**
     * Stage holding the scene; shown off-screen for WebView frames and on-screen by
     * showInteractive.
     */
    private Stage interactive;
    /**
     * Non-null only while the stage is parked off-screen for a WebView frame; holds the geometry
     * showInteractive restores.
     */
    private WindowGeometry beforeWebSnapshot;
    private boolean closed;
    /**
     * Completes with this preview after readiness and a settled layout. It completes exceptionally
     * on load failure, timeout or cancel.
     */
    private final CompletableFuture<TargetPreview> ready = new CompletableFuture<>();
    /**
     * Completes when closeOnFx finishes; completes exceptionally with CLEANUP if closing the
     * models or session throws.
     */
    private final CompletableFuture<Void> cleanup = new CompletableFuture<>();
    /**
     * A daemon thread, so a pending deadline never keeps the JVM alive; shut down on readiness or
     * close.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "preview-deadline");
        t.setDaemon(true);
        return t;
    });

    /** Schedules loading on the FX thread; only one preview may be opened per JVM. */
    public static TargetPreview open(ExampleDescriptor descriptor, ClassLoader loader, Duration timeout) {
        // The timeout must lie in (0, 5 min]: exactly 5 minutes passes, 5 minutes plus 1 ms is
        // rejected.
        if (timeout.isNegative() || timeout.isZero() || timeout.compareTo(Duration.ofMinutes(5)) > 0) {
            throw new IllegalArgumentException("Invalid readiness timeout");
        }
        // Claimed before anything is built, so an open that fails later still uses up the JVM.
        if (!CONSUMED.compareAndSet(false, true)) {
            throw new PreviewFailure(PreviewFailure.Code.SESSION_REUSE,
                    "Start a fresh target JVM for every preview session", null);
        }
        TargetPreview preview = new TargetPreview();
        // Runs on the timer thread; failOnFx moves to the FX thread and ignores the timeout once
        // ready is done.
        preview.timer.schedule(() -> preview.failOnFx(new PreviewFailure(
                PreviewFailure.Code.TIMEOUT, "Preview readiness timed out", null)), timeout.toMillis(), TimeUnit.MILLISECONDS);
        // If Platform.runLater throws (for example, toolkit not started), nothing was created: the
        // timer stops, ready fails and cleanup completes at once.
        try {
            Platform.runLater(() -> preview.load(descriptor, loader));
        } catch (RuntimeException e) {
            preview.timer.shutdownNow();
            preview.ready.completeExceptionally(e);
            preview.cleanup.complete(null);
        }
        return preview;
    }

    public CompletionStage<TargetPreview> ready() {
        return ready;
    }

    public CompletionStage<Void> cleanup() {
        return cleanup;
    }

    public LoadedView loadedView() {
        fx();
        // view is null before load succeeds and again after close.
        if (closed || view == null) {
            throw new IllegalStateException("Preview not loaded");
        }
        return view;
    }

    private void load(ExampleDescriptor d, ClassLoader loader) {
        fx();
        // A close or cancel may already have run before this queued task.
        if (closed) {
            return;
        }
        // Provider code and view loading see the example's loader as context loader; the previous
        // one is restored in finally.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // Loaded without initialization, so static initializers run only when the constructor
            // is invoked.
            Class<?> type = Class.forName(d.providerClass(), false, loader);
            if (!PreviewProvider.class.isAssignableFrom(type)) {
                throw failure(PreviewFailure.Code.PROVIDER, "Configured class does not implement PreviewProvider", null);
            }
            // Needs a public no-argument constructor; reflective errors reach classify and usually
            // become LOAD.
            PreviewProvider<?, ?> provider = (PreviewProvider<?, ?>) type.getConstructor().newInstance();
            Class<?> modelType = Class.forName(d.modelType(), false, loader);
            // Identity check: a class of the same name from a different loader counts as a
            // mismatch.
            if (provider.modelType() != modelType) {
                throw failure(PreviewFailure.Code.MODEL_TYPE, "Descriptor/provider Model types differ", null);
            }
            try {
                // session is assigned before the checks below, so closeOnFx still closes it when a
                // later check fails.
                session = provider.open(d.id());
            } catch (Throwable error) {
                // Reported as MODULE_ACCESS only if the component package sits in an unopened
                // boot-layer module and the failure passed through WelredexLib scanning. Anything
                // else propagates unchanged.
                if (closedModulePackage(d.componentPackage()) && failedWelredexLookup(error)) {
                    throw scanAccess(d, error);
                } else {
                    throw error;
                }
            }
            // A null session or null model fails isInstance and is reported as MODEL_TYPE.
            Object model = session == null ? null : session.model();
            if (!(modelType.isInstance(model))) {
                throw failure(PreviewFailure.Code.MODEL_TYPE, "Provider returned an incompatible Model", null);
            }
            Object context = session.context();
            if (context == null) {
                throw failure(PreviewFailure.Code.CONTEXT_TYPE, "Preview session returned no context", null);
            }
            PreviewViewLoader viewLoader = PreviewViewLoader.forContext(context);
            // A loader whose legacy() is true is refused when the component package sits in an
            // unopened boot-layer module, before any view is loaded.
            if (viewLoader.legacy() && closedModulePackage(d.componentPackage())) {
                throw scanAccess(d, null);
            }
            URL resource = loader.getResource(d.viewResource());
            if (resource == null) {
                // Tells a blocked resource from an absent one: for "com/acme/ui/Main.fxml" the
                // package is "com.acme.ui"; unopened in a boot-layer module gives MODULE_ACCESS,
                // otherwise RESOURCE. Top-level resources skip the module check.
                int slash = d.viewResource().lastIndexOf('/');
                if (slash > 0 && closedModulePackage(d.viewResource().substring(0, slash).replace('/', '.'))) {
                    throw failure(PreviewFailure.Code.MODULE_ACCESS,
                            "Open FXML resource package " + d.viewResource().substring(0, slash).replace('/', '.')
                                    + " to load " + d.viewResource(), null);
                }
                throw failure(PreviewFailure.Code.RESOURCE, "View resource unavailable: " + d.viewResource(), null);
            }
            // The document is parsed only to inspect its root element; documents with a DOCTYPE
            // are rejected and fail as LOAD.
            DocumentBuilderFactory xml = DocumentBuilderFactory.newInstance();
            xml.setNamespaceAware(true);
            xml.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            boolean component;
            try (var input = resource.openStream()) {
                var root = xml.newDocumentBuilder().parse(input).getDocumentElement();
                // An fx:root document names a component class; any other root loads with
                // componentType left null.
                component = "http://javafx.com/fxml/1".equals(root.getNamespaceURI()) && "root".equals(root.getLocalName());
            }
            Class<? extends Parent> componentType = null;
            if (component) {
                // Strips ".fxml" (5 characters): "com/acme/Card.fxml" becomes class
                // "com.acme.Card", which must extend Parent or asSubclass throws.
                String name = d.viewResource().substring(0, d.viewResource().length() - 5).replace('/', '.');
                componentType = Class.forName(name, false, loader).asSubclass(Parent.class);
            }
            view = viewLoader.load(resource, componentType, model, context, models);
            // Built at 420×240, the same size laid out now and again after readiness.
            scene = new Scene(view.getRoot(), 420, 240);
            interactive = new Stage();
            interactive.setScene(scene);
            layout(420, 240);
            // The readiness stage may complete on any thread, so its callback hops back to the FX
            // thread.
            CompletionStage<Void> wait = session.ready();
            if (wait == null) {
                throw failure(PreviewFailure.Code.READINESS, "Provider returned no readiness stage", null);
            }
            wait.whenComplete((v, e) -> Platform.runLater(() -> {
                // A close, cancel or timeout that came first wins; the late readiness result is
                // dropped.
                if (closed) {
                    return;
                }
                if (e != null) {
                    failOnFx(failure(PreviewFailure.Code.READINESS, "Example readiness failed", e));
                    return;
                }
                try {
                    // Laid out again because readiness may have changed content; a non-converging
                    // layout fails instead of completing ready.
                    layout(420, 240);
                    timer.shutdownNow();
                    ready.complete(this);
                } catch (Throwable error) {
                    failOnFx(classify(error));
                }
            }));
        } catch (Throwable e) {
            // Any throwable, checked or not, closes the preview and fails ready with a classified
            // code.
            failOnFx(classify(e));
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * True only when a boot-layer module contains the package and does not open it to all modules;
     * packages outside the boot layer give false.
     */
    private static boolean closedModulePackage(String name) {
        return ModuleLayer.boot().modules().stream()
                .anyMatch(module -> module.getPackages().contains(name) && !module.isOpen(name));
    }

    /** Detects whether a failure came from WelredexLib component scanning. */
    private static boolean failedWelredexLookup(Throwable error) {
        // Walks the whole cause chain and matches every stack frame by exact class name.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            for (StackTraceElement frame : cause.getStackTrace()) {
                String owner = frame.getClassName();
                if (owner.equals("de.welredex.injection.ApplicationContext")
                        || owner.equals("de.welredex.injection.ComponentScanner")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static PreviewFailure scanAccess(ExampleDescriptor descriptor, Throwable cause) {
        return failure(PreviewFailure.Code.MODULE_ACCESS, "Open component package "
                + descriptor.componentPackage() + " for WelredexLib scanning", cause);
    }

    private static PreviewFailure failure(PreviewFailure.Code code, String text, Throwable e) {
        return new PreviewFailure(code, text, e);
    }

    /**
     * An existing PreviewFailure is kept. Otherwise each cause is checked in turn, missing
     * contract before access errors; the first match decides. With no match the result is LOAD.
     */
    private static PreviewFailure classify(Throwable e) {
        if (e instanceof PreviewFailure f) {
            return f;
        }
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (PreviewViewLoader.missingContract(t)) {
                return PreviewViewLoader.missingCapability(e);
            }
            if (t instanceof InaccessibleObjectException || t instanceof IllegalAccessException
                    || t instanceof IllegalAccessError) {
                return failure(PreviewFailure.Code.MODULE_ACCESS,
                        "Target module access denied; inspect declared exports/opens", e);
            }
        }
        return failure(PreviewFailure.Code.LOAD, "WelredexLib View load failed", e);
    }

    /**
     * Resizes the root, applies CSS, then runs layout passes until the root no longer needs
     * layout, at most 8 times.
     */
    private void layout(int width, int height) {
        view.getRoot().resize(width, height);
        view.getRoot().applyCss();
        for (int iteration = 0; iteration < 8; iteration++) {
            view.getRoot().layout();
            if (!view.getRoot().isNeedsLayout()) {
                return;
            }
        }
        // Inside load this becomes a LOAD failure; in snapshotNode it propagates to the caller.
        throw new IllegalStateException("Target layout did not converge after 8 passes");
    }

    public byte[] render(int width, int height) {
        return renderNode("", width, height);
    }

    public byte[] renderNode(String nodeId, int width, int height) {
        // With waitForWeb false the stage is already complete or the call has thrown, so join
        // never waits.
        return snapshotNode(nodeId, width, height, false).toCompletableFuture().join();
    }

    /**
     * May finish only after later FX pulses, so callers on the FX thread must not block on it.
     */
    CompletionStage<byte[]> frame(String nodeId, int width, int height) {
        return snapshotNode(nodeId, width, height, true);
    }

    private CompletionStage<byte[]> snapshotNode(String nodeId, int width, int height, boolean waitForWeb) {
        fx();
        // Requires ready to have completed normally, not merely completed.
        if (closed || !ready.isDone() || ready.isCompletedExceptionally()) {
            throw new IllegalStateException("Preview not ready");
        }
        // Each side must be 1–8192, and the RGBA buffer at most WireProtocol.MAX_IMAGE (16 MiB).
        // 2048×2048×4 is allowed exactly; 4096×2048 is rejected.
        if (width < 1 || height < 1 || width > 8192 || height > 8192 || (long) width * height * 4 > WireProtocol.MAX_IMAGE) {
            throw new IllegalArgumentException("Image exceeds protocol limits");
        }
        Node node = occurrences.resolve(view.getRoot(), nodeId);
        // Only frame requests wait for web content, and only when the node or a descendant is a
        // WebView.
        boolean web = waitForWeb && node != null && node.lookup("WebView") != null;
        // WebView content needs a showing window: the stage is placed 1 pixel past the rightmost
        // screen edge, made fully transparent and shown, after saving its geometry.
        if (web && !interactive.isShowing()) {
            beforeWebSnapshot = new WindowGeometry(interactive.getX(), interactive.getY(),
                    interactive.getWidth(), interactive.getHeight(), interactive.getOpacity());
            double right = Screen.getScreens().stream().mapToDouble(s -> s.getBounds().getMaxX()).max().orElse(0);
            interactive.setX(right + 1);
            interactive.setOpacity(0);
            interactive.show();
        }
        if (node == view.getRoot()) {
            if (web && beforeWebSnapshot != null) {
                // Sizes the window so the scene gets the requested size: a 800-wide window around
                // a 780-wide scene adds 20 to the width.
                interactive.setWidth(width + Math.max(0, interactive.getWidth() - scene.getWidth()));
                interactive.setHeight(height + Math.max(0, interactive.getHeight() - scene.getHeight()));
            }
            layout(width, height);
        }
        if (node == null) {
            throw new IllegalArgumentException("Unknown rendered node: " + nodeId);
        }
        // A resizable non-root node is taken out of its parent's layout so the requested size
        // sticks; the managed flag is restored on every path.
        boolean isolate = node != view.getRoot() && node.isResizable();
        boolean managed = node.isManaged();
        // setManaged cannot change a bound property, so isolation is refused up front.
        if (isolate && node.managedProperty().isBound()) {
            throw new IllegalStateException("Cannot isolate allocated size: managed property is bound");
        }
        if (isolate) {
            node.setManaged(false);
        }
        try {
            if (node instanceof Region region) {
                region.resize(width, height);
                region.applyCss();
                region.layout();
            }
            SnapshotParameters parameters = new SnapshotParameters();
            parameters.setFill(Color.TRANSPARENT);
            var bounds = node.getBoundsInParent();
            // The viewport origin comes from the node's bounds in its parent; its size is the
            // requested width and height.
            parameters.setViewport(new Rectangle2D(bounds.getMinX(), bounds.getMinY(), width, height));
            WritableImage image = new WritableImage(width, height);
            if (web) {
                CompletionStage<byte[]> frame = webFrame(node, parameters, image);
                // For the asynchronous frame, managed is restored when it finishes, whether with
                // bytes or an error.
                return frame.whenComplete((ignored, error) -> {
                    if (isolate) {
                        node.setManaged(managed);
                    }
                });
            }
            byte[] bytes = pixels(node.snapshot(parameters, image));
            if (isolate) {
                node.setManaged(managed);
            }
            return CompletableFuture.completedFuture(bytes);
        } catch (Throwable error) {
            if (isolate) {
                node.setManaged(managed);
            }
            throw error;
        }
    }

    private CompletionStage<byte[]> webFrame(Node node, SnapshotParameters parameters, WritableImage image) {
        CompletableFuture<byte[]> result = new CompletableFuture<>();
        Scene owner = scene;
        owner.addPostLayoutPulseListener(new Runnable() {
            @Override public void run() {
                // One-shot: the listener removes itself on the first post-layout pulse, and the
                // snapshot runs in a later FX task.
                owner.removePostLayoutPulseListener(this);
                Platform.runLater(() -> {
                    try {
                        if (closed) {
                            // Guards against a close between the pulse and this task.
                            throw new CancellationException("Preview closed");
                        }
                        node.snapshot(snapshot -> {
                            try {
                                result.complete(pixels(snapshot.getImage()));
                            } catch (Throwable error) {
                                result.completeExceptionally(error);
                            }
                            return null;
                        }, parameters, image);
                    } catch (Throwable error) {
                        result.completeExceptionally(error);
                    }
                });
            }
        });
        // Forces a pulse so the listener fires even when nothing in the scene is dirty.
        Platform.requestNextPulse();
        return result;
    }

    /**
     * Converts ARGB pixels to row-major RGBA bytes: 0x80FF0000 becomes FF, 00, 00, 80.
     */
    private static byte[] pixels(Image image) {
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        byte[] bytes = new byte[width * height * 4];
        PixelReader pixels = image.getPixelReader();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = pixels.getArgb(x, y);
                int i = (y * width + x) * 4;
                bytes[i] = (byte) (argb >>> 16);
                bytes[i + 1] = (byte) (argb >>> 8);
                bytes[i + 2] = (byte) argb;
                bytes[i + 3] = (byte) (argb >>> 24);
            }
        }
        return bytes;
    }

    /**
     * Widths are measured at the given height and heights at the given width; every value is
     * clamped at 0.
     */
    public LayoutMetrics measure(String key, int width, int height) {
        fx();
        Node node = occurrences.resolve(view.getRoot(), key);
        node.applyCss();
        double baseline = node.getBaselineOffset();
        // A node with no baseline reports negative infinity, which falls back to the given height.
        if (baseline == Double.NEGATIVE_INFINITY) {
            baseline = height;
        }
        return new LayoutMetrics(occurrences.identify(node), Math.max(0, node.minWidth(height)),
                Math.max(0, node.prefWidth(height)), Math.max(0, node.maxWidth(height)),
                Math.max(0, node.minHeight(width)), Math.max(0, node.prefHeight(width)),
                Math.max(0, node.maxHeight(width)), Math.max(0, baseline),
                node.getContentBias() == null ? "NONE" : node.getContentBias().name());
    }

    public Map<String, String> occurrences() {
        fx();
        return occurrences.catalog(view.getRoot());
    }

    public void showInteractive(String title, Runnable onClosed) {
        fx();
        // If the stage is still parked off-screen from a WebView frame, it is hidden and its saved
        // geometry restored first.
        if (beforeWebSnapshot != null) {
            WindowGeometry previous = beforeWebSnapshot;
            beforeWebSnapshot = null;
            // Cleared first so hiding does not run the earlier onClosed.
            interactive.setOnHidden(null);
            interactive.hide();
            interactive.setOpacity(previous.opacity());
            // Non-finite saved values leave the current size; a non-finite position centers the
            // window instead.
            if (Double.isFinite(previous.width())) {
                interactive.setWidth(previous.width());
            }
            if (Double.isFinite(previous.height())) {
                interactive.setHeight(previous.height());
            }
            if (Double.isFinite(previous.x()) && Double.isFinite(previous.y())) {
                interactive.setX(previous.x());
                interactive.setY(previous.y());
            } else {
                interactive.centerOnScreen();
            }
        }
        // Replaces any earlier handler, so only the latest onClosed runs when the window hides.
        interactive.setOnHidden(e -> onClosed.run());
        interactive.setTitle(title);
        interactive.show();
        interactive.toFront();
    }

    private static void fx() {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException("Must run on target FX thread");
        }
    }

    /**
     * Moves to the FX thread first. After close nothing happens, and a TIMEOUT arriving once ready
     * is done is ignored. The preview closes before ready fails, so listeners see it closed.
     */
    private void failOnFx(PreviewFailure failure) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> failOnFx(failure));
            return;
        }
        if (!closed && (failure.code() != PreviewFailure.Code.TIMEOUT || !ready.isDone())) {
            closeOnFx(failure);
            ready.completeExceptionally(failure);
        }
    }

    /**
     * Idempotent. Models close first, then the session via try-with-resources, which skips a null
     * session. Any error turns cleanup into CLEANUP and is added as suppressed to the triggering
     * failure. The window and references are always released.
     */
    private void closeOnFx(Throwable failure) {
        fx();
        if (closed) {
            return;
        }
        closed = true;
        timer.shutdownNow();
        PreviewSession<?, ?> ownedSession = session;
        try {
            try (ownedSession) {
                models.close();
            }
            cleanup.complete(null);
        } catch (Throwable e) {
            if (failure != null) {
                failure.addSuppressed(e);
            }
            cleanup.completeExceptionally(failure(PreviewFailure.Code.CLEANUP, "Example cleanup failed", e));
        } finally {
            if (interactive != null) {
                interactive.setOnHidden(null);
                interactive.close();
                interactive = null;
            }
            session = null;
            view = null;
            scene = null;
        }
    }

    /**
     * Also closes a preview that is already ready; failing an already completed ready has no
     * effect.
     */
    public void cancel() {
        failOnFx(failure(PreviewFailure.Code.CANCELLED, "Preview cancelled", null));
    }

    /**
     * Before readiness this cancels, so ready fails with CANCELLED; afterwards it closes without a
     * failure. Off the FX thread it re-posts itself.
     */
    @Override public void close() {
        if (Platform.isFxApplicationThread()) {
            if (!ready.isDone()) {
                cancel();
            } else {
                closeOnFx(null);
            }
        } else {
            Platform.runLater(this::close);
        }
    }

    /**
     * Stage position, size and opacity saved before the off-screen WebView display.
     */
    private record WindowGeometry(double x, double y, double width, double height, double opacity) {}
}
