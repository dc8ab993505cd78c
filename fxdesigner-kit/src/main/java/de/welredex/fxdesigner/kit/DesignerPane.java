/*
 * Hosts an FXML editor that keeps a source text area, Scene Builder kit panels (hierarchy, canvas,
 * inspector), form and binding editors, and rendered preview images in step with one host document
 * session. Source typing, canvas changes, form edits, binding edits and quick fixes all become
 * EditBatch replacement lists sent through submit or editForm, with at most one edit in flight.
 * Each reply arrives in updated, which either rebases typing done meanwhile or calls load to
 * rebuild the projection, canvas and every editor from the snapshot. Background completions reach
 * the FX thread through fx, and counters such as renderSequence, bindingRequest,
 * interactiveRequest, canvasGeneration and diagnosticGeneration tag requests so stale replies are
 * dropped. Previews only render after the binding check passes for the exact current text.
 */
package de.welredex.fxdesigner.kit;

import com.oracle.javafx.scenebuilder.kit.editor.panel.content.ContentPanelController;
import com.oracle.javafx.scenebuilder.kit.editor.panel.content.driver.AbstractDriver;
import com.oracle.javafx.scenebuilder.kit.editor.panel.hierarchy.HierarchyPanelController;
import com.oracle.javafx.scenebuilder.kit.editor.panel.inspector.InspectorPanelController;
import com.oracle.javafx.scenebuilder.kit.fxom.FXOMDocument;
import com.oracle.javafx.scenebuilder.kit.fxom.FXOMFxIdIndex;
import com.oracle.javafx.scenebuilder.kit.fxom.FXOMInstance;
import com.oracle.javafx.scenebuilder.kit.fxom.FXOMObject;

import de.welredex.fxdesigner.build.BuildRefresh;
import de.welredex.fxdesigner.config.ConfigurationFiles;
import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.contracts.EditBatch;
import de.welredex.fxdesigner.host.DocumentSession;
import de.welredex.fxdesigner.host.HostServices;
import de.welredex.fxdesigner.protocol.BindingMetadata;
import de.welredex.fxdesigner.workflow.DesignerWorkflow;
import de.welredex.fxdesigner.workflow.HostLaunch;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Owns listeners, timers and three workflows, so close must run when the pane is discarded; close
 * can be called more than once.
 */
public final class DesignerPane extends BorderPane implements AutoCloseable
{
  private final HostServices host; private final HostLaunch launch; private final Path file;
  private final KitView kit; private final Label status = new Label("Opening document");
  private final DiagnosticTextArea source = new DiagnosticTextArea(); private final TextArea output = new TextArea();
  private final ComboBox<DesignerWorkflow.Example> examples = new ComboBox<>();
  private final SplitPane design; private final ContentPanelController content; private GridDockEditor gridDockEditor; private FormEditor formEditor;
  private final ImageView wholeImage = new ImageView();
  private final Spinner<Integer> previewWidth = new Spinner<>(120, 1600, 760, 40);
  private final Spinner<Integer> previewHeight = new Spinner<>(100, 1200, 520, 40);
  private final Label previewState = new Label("Build and Refresh, then select an example.");
  private boolean showWhole; private final VBox componentInspector = new VBox(4);
  /**
   * poll checks the session every 400 ms for newer revisions, and typing delays committing source
   * text until the user pauses.
   */
  private final Timeline poll; private final PauseTransition typing = new PauseTransition(Duration.millis(250));
  /**
   * resize batches bursts of size, example and document changes into one render call after 350 ms
   * of quiet.
   */
  private final PauseTransition resize = new PauseTransition(Duration.millis(350));
  /**
   * submittedSource is the text-area text sent with the current source commit. pendingVisual and
   * pendingBase are the replacements in flight and the text they were computed against; load
   * reuses them to keep the caret steady, and updated uses them to rebase typing.
   */
  private String submittedSource; private List<EditBatch.Replacement> pendingVisual; private String pendingBase;
  /**
   * draft is the last snapshot accepted from the session and the base for every submitted edit's
   * revision; projection is the canvas view derived from draft's text.
   */
  private DocumentSession document; private DocumentSnapshot draft; private FxmlProjection projection; private final Path reactorRoot;
  private DesignerWorkflow workflow, interactiveWorkflow, bindingWorkflow;
  private ViewGenerationPane viewGeneration;
  /**
   * diagnosticsOwner is a random key per pane, so clearing or replacing host diagnostics only
   * touches this pane's entries. diagnosticsRevision records which draft revision the shown
   * diagnostics belong to, and -1 means none.
   */
  private BindingBrowser bindingBrowser; private BindingEditor bindingEditor, computedEditor, repeatEditor, commandEditor; private TableEditor tableEditor; private ReferenceEditor referenceEditor; private DiagnosticsPane diagnosticsPane; private final String diagnosticsOwner = java.util.UUID.randomUUID().toString(); private long diagnosticsRevision = -1, diagnosticGeneration;
  /**
   * pendingSourceOffset holds a showSource request made before the first draft arrived.
   * pendingReferenceValidation holds the predicted text after a fix or structure edit, so
   * validation reruns once load sees that text.
   */
  private SplitPane sourceSplit; private Integer pendingSourceOffset; private String pendingReferenceValidation;
  /**
   * validatedSource is the text whose binding check finished and lets render proceed;
   * validatingSource marks a check in progress; validationPreview asks for a render when that
   * check ends.
   */
  private String validatedSource, validatingSource; private boolean validationPreview; private List<BindingMetadata.Problem> bindingProblems = List.of(); private Tab directBindingTab;
  /**
   * interactiveRequest is bumped on every start, stop, restart or close, so only the newest
   * interactive completion updates interactiveStatus.
   */
  private long bindingRequest; private boolean interactiveRequested, interactiveRestart; private long interactiveRequest;
  /**
   * Counts document changes inside the reactor. It is atomic because the host change listener
   * increments it directly, outside fx.
   */
  private final AtomicLong draftChanges = new AtomicLong();
  private final Label interactiveStatus = new Label(); private AutoCloseable saves;
  /**
   * pending is true while an edit or form apply awaits its reply. last selects the explicitly
   * retained build instead of the current one. layoutPasses counts consecutive renders whose
   * measurements changed.
   */
  private int layoutPasses; private boolean loading, closed, pending, last, canvasCommitQueued; private long canvasGeneration;
  /**
   * Every action that makes an in-flight render obsolete increments this, and render completions
   * compare their ticket against it before touching the UI.
   */
  private final AtomicLong renderSequence = new AtomicLong();
  /**
   * images caches the latest rendered frame per component fx:id, so a canvas rebuilt by load can
   * show the previous preview right away.
   */
  private AutoCloseable changes; private final Map<String, Image> images = new HashMap<>();
  private BuildRefresh.Run buildRun;

  /**
   * Exposes the canvas controller built in the constructor, including its ContextMenu override.
   */
  public ContentPanelController content() { return content; }

  /**
   * Runs on every selection revision and at the end of load. It rebuilds the property inspector
   * and passes the selected fx:id to each editor, even when the id is null or not a component, so
   * the editors can follow the canvas selection.
   */
  private void componentSelection()
  {
    componentInspector.getChildren().clear();
    if (projection == null) return;
    FXOMObject hit = kit.editor().getSelection().getHitItem();
    if (hit == null) return;
    String id = hit.getFxId();
    if (formEditor != null) formEditor.selectIndex(projection.sourceIndex(id));
    if (bindingEditor != null) bindingEditor.selectControl(id);
    if (computedEditor != null) computedEditor.selectControl(id);
    if (repeatEditor != null) repeatEditor.selectControl(id);
    if (commandEditor != null) commandEditor.selectControl(id);
    if (tableEditor != null) tableEditor.selectControl(id);
    if (referenceEditor != null) referenceEditor.selectIndex(projection.sourceIndex(id));
    // Property rows appear only for selected objects the projection lists as components; other
    // objects leave the inspector empty.
    if (id == null || !projection.components().containsKey(id)) return;
    componentInspector.getChildren().add(new Label(projection.components().get(id) + " · " + id));
    componentInspector.getChildren().add(new Label("Declared FXML properties (validated by target runtime)"));
    projection.componentAttributes(id).forEach((k, v) -> {
      // The viewer attribute of the HtmlMediaButton component type gets a button that opens the
      // form editor's viewer field instead of a free text field.
      if (k.equals("viewer") && projection.components().get(id).equals("de.welredex.archiver.ui.HtmlMediaButton"))
      {
        Button edit = new Button("Choose HtmlViewer");
        // Finds the form pane through its node id, so it depends on formPane keeping the id
        // form-controls-inspector.
        edit.setOnAction(event -> { ((TitledPane) lookup("#form-controls-inspector")).setExpanded(true); formEditor.selectIndex(projection.sourceIndex(id)); formEditor.selectViewerField(); });
        componentInspector.getChildren().add(new HBox(4, new Label(k), edit));
        return;
      }
      TextField field = new TextField(v);
      field.setId("component-property-" + k);
      // Pressing Enter submits the projection's edits for this one attribute; an exception from
      // building them is reported rather than thrown into the event handler.
      field.setOnAction(event -> { try { submit(projection.componentAttribute(id, k, field.getText()), "Edit Component " + k); } catch (Exception error) { report(error); } });
      componentInspector.getChildren().add(new HBox(4, new Label(k), field));
    });
  }

  /**
   * Predicts the text that results from applying replacements by wrapping the text in a throwaway
   * snapshot with revision 0 and a fixed URI, then letting EditBatch apply them. Used to compare
   * expected text against a later snapshot.
   */
  private static String apply(String text, List<EditBatch.Replacement> edits)
  {
    return new EditBatch(0, "projection", edits).applyTo(new DocumentSnapshot(URI.create("file:/projection"), 0, text, true, false));
  }

  /**
   * Produces at most one replacement by trimming the common prefix and suffix. For before "abcXde"
   * and after "abYde" the prefix stops at 2, the suffix loop stops at end 4 and last 3, and the
   * result is (2, 4, "Y"). Identical strings give an empty list.
   */
  private static List<EditBatch.Replacement> difference(String before, String after)
  {
    int start = 0, end = before.length(), last = after.length();
    for (; start < end && start < last && before.charAt(start) == after.charAt(start); start++) {}
    // The suffix loop stays above start in both strings, so prefix and suffix never overlap. For
    // "aa" to "aaa" this gives an insertion (2, 2, "a").
    for (; end > start && last > start && before.charAt(end - 1) == after.charAt(last - 1); end--, last--) {}
    return start == end && start == last ? List.of() : List.of(new EditBatch.Replacement(start, end, after.substring(start, last)));
  }

  // Maps an offset in the text before the edits to the corresponding offset after them.
  private static int mapped(int offset, List<EditBatch.Replacement> edits)
  {
    // Sorts a copy so the caller's list keeps its order, and delta builds up the length change of
    // the edits that end before the offset.
    int delta = 0; List<EditBatch.Replacement> sorted = new java.util.ArrayList<>(edits); sorted.sort(java.util.Comparator.comparingInt(EditBatch.Replacement::start));
    for (EditBatch.Replacement edit : sorted)
    {
      if (offset < edit.start()) break;
      // An offset inside a replaced range clamps to at most the end of the new text. With edit (2,
      // 4, "Y"): offset 3 maps to 3, offset 4 maps to 3, and offset 5 falls past the edit with
      // delta -1 and maps to 4.
      if (offset <= edit.end()) return edit.start() + delta + Math.min(offset - edit.start(), edit.text().length());
      delta += edit.text().length() - (edit.end() - edit.start());
    }
    return offset + delta;
  }

  /**
   * Only valid after the constructor has created interactiveWorkflow.
   */
  public long interactivePid() { return interactiveWorkflow.renderingPid(); }

  /**
   * Builds the whole UI at once, then opens the document asynchronously. Until the session
   * answers, document and draft stay null, so withDraft and the poll timer do nothing.
   */
  public DesignerPane(HostServices host, HostLaunch launch, Path file) throws Exception
  {
    this.host = host; this.launch = launch; this.file = file;
    // Points this thread's context class loader at the loader of DesignerPane, so lookups through
    // the context loader during kit setup resolve against these classes.
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    kit = new KitView(host);
    // Objects whose scene graph object is a ContextMenu get no canvas driver; every other object
    // uses the default lookup.
    content = new ContentPanelController(kit.editor())
    {
      @Override
      public AbstractDriver lookupDriver(FXOMObject object)
      {
        if (object.getSceneGraphObject() instanceof ContextMenu) return null;
        return super.lookupDriver(object);
      }
    };
    design = new SplitPane(new HierarchyPanelController(kit.editor()).getPanelRoot(), content.getPanelRoot(), new InspectorPanelController(kit.editor()).getPanelRoot());
    design.setDividerPositions(0.18, 0.72);
    kit.editor().getSelection().revisionProperty().addListener((observable, oldValue, newValue) -> componentSelection());
    // Three separate workflows let typing cancel rendering without also cancelling binding
    // validation or the interactive preview, since each is cancelled on its own.
    workflow = new DesignerWorkflow(host, launch.configuration(), launch.context(), launch.maven(), launch.tools(), this::log);
    interactiveWorkflow = new DesignerWorkflow(host, launch.configuration(), launch.context(), launch.maven(), launch.tools(), this::log);
    bindingWorkflow = new DesignerWorkflow(host, launch.configuration(), launch.context(), launch.maven(), launch.tools(), this::log);
    bindingEditor = editor(BindingDocument.Kind.DIRECT);
    computedEditor = editor(BindingDocument.Kind.COMPUTED);
    repeatEditor = editor(BindingDocument.Kind.REPEAT);
    commandEditor = editor(BindingDocument.Kind.COMMAND);
    tableEditor = new TableEditor(this::editTable, this::navigateComponent, values -> validateBindings(values, false));
    referenceEditor = new ReferenceEditor(file.toUri().toString(), this::editStructure);
    diagnosticsPane = new DiagnosticsPane(() -> validateBindings(null, false), this::navigateDiagnostic);
    // Choosing a discovered target starts a new direct binding and switches to its tab;
    // directBindingTab is assigned before any user action can run this.
    bindingBrowser = new BindingBrowser(this::discoverBindings, values -> { bindingEditor.newBinding(values); directBindingTab.getTabPane().getSelectionModel().select(directBindingTab); });
    // When the interactive process closes on its own, the request counter is bumped so a late
    // start completion no longer matches and cannot overwrite this status.
    interactiveWorkflow.onInteractiveClosed(() -> fx(() -> { interactiveRequested = false; interactiveRequest += 1; interactiveStatus.setText("Interactive preview closed"); }));
    // The configuration file's parent, with links resolved, defines the reactor; only documents
    // under it count as changes that affect this designer.
    Path reactor = launch.configuration().getParent().toRealPath(); reactorRoot = reactor;
    // A change to any reactor document invalidates running renders and binding results, warns that
    // a running interactive preview is out of date when it is affected, resets the layout-pass
    // count and schedules a fresh render.
    changes = host.documents().onChange(uri -> { if (Path.of(uri).startsWith(reactor)) { draftChanges.incrementAndGet(); renderSequence.incrementAndGet(); workflow.cancel(); fx(() -> { invalidateBindings("Document changed; discover bindings again."); if (interactiveRequested && affectsInteractive(uri)) interactiveStatus.setText("Interactive preview uses earlier drafts; rerun or save to restart"); }); fx(() -> { layoutPasses = 0; resize.playFromStart(); }); } });
    // Saving an affected document restarts the interactive preview: interactiveRestart is read by
    // the next renderComponents, which resize triggers.
    saves = host.documents().onSave(uri -> { if (Path.of(uri).startsWith(reactor)) fx(() -> { if (interactiveRequested && affectsInteractive(uri)) { interactiveRestart = true; interactiveRequest += 1; interactiveWorkflow.cancel(); } resize.playFromStart(); }); });

    // Cancel stops the build run and the render workflow, and bumps renderSequence so any result
    // that still arrives is ignored.
    ToolBar bar = new ToolBar(button("Build and Refresh", () -> build(Map.of())), button("Cancel", () -> { if (buildRun != null) buildRun.cancel(); workflow.cancel(); renderSequence.incrementAndGet(); }), examples,
      button("Render drafts", () -> { layoutPasses = 0; render(); }),
      button("Interactive preview", () ->
      {
        // Marks the preview wanted, invalidates any earlier start and sets interactiveRestart,
        // which renderComponents consumes to launch a fresh process with the current drafts.
        interactiveRequested = true; interactiveRequest += 1; interactiveRestart = true; interactiveWorkflow.cancel(); render();
      }),
      button("Stop preview", () -> { interactiveRequested = false; interactiveRequest += 1; interactiveRestart = false; interactiveStatus.setText(""); interactiveWorkflow.cancel(); }),
      button("Preview last successful", () -> discover(true)),
      button("Save", () -> withDraft(() -> document.save(draft.revision()).whenComplete(this::updated))),
      button("Undo", () -> history(false)), button("Redo", () -> history(true)), button("Open Component", this::openComponent), button("Open Row Component", this::openRowComponent),
      button("Open Java", () -> { FXOMObject selected = kit.editor().getSelection().getHitItem(); if (selected != null && projection != null && projection.navigationTypes().containsKey(selected.getFxId()))
        workflow.javaSource(projection.navigationTypes().get(selected.getFxId())).thenCompose(uri -> host.navigation().open(new HostServices.Location(uri, 0))).exceptionally(error -> { fx(() -> report(error)); return null; }); }));
    // The combo box is not editable, so fromString is never needed and returns null; a null value
    // reads as Select example.
    examples.setConverter(new javafx.util.StringConverter<>() { public String toString(DesignerWorkflow.Example value) { return value == null ? "Select example" : value.label(); } public DesignerWorkflow.Example fromString(String value) { return null; } });
    examples.setId("preview-example");
    // Changing the example drops in-flight renders, restarts the interactive preview if one is
    // wanted, and renders again after the resize delay.
    examples.valueProperty().addListener((observable, before, after) ->
    {
      renderSequence.incrementAndGet();
      clearFormPreview(after == null ? "Build and Refresh, then select an example." : "Rendering " + after.label() + "…");
      if (interactiveRequested)
      {
        interactiveRequest += 1; interactiveWorkflow.cancel(); interactiveRestart = true;
      }
      resize.playFromStart();
    });
    previewWidth.setId("preview-width");
    previewHeight.setId("preview-height");
    previewState.setId("preview-state");
    wholeImage.setId("full-preview-image");
    wholeImage.setPreserveRatio(true);
    javafx.scene.control.ScrollPane picture = new javafx.scene.control.ScrollPane(wholeImage); picture.setMinSize(0, 0);
    // Keeps the whole-form image fitted to the visible viewport, never below 1 pixel in either
    // direction.
    picture.viewportBoundsProperty().addListener((observable, oldValue, newValue) -> { wholeImage.setFitWidth(Math.max(1, newValue.getWidth())); wholeImage.setFitHeight(Math.max(1, newValue.getHeight())); });
    VBox.setVgrow(picture, Priority.ALWAYS);
    VBox fullPreview = new VBox(4, new FlowPane(5, 4, new Label("Width"), previewWidth, new Label("Height"), previewHeight), previewState, picture);
    previewWidth.valueProperty().addListener((observable, oldValue, newValue) -> previewSizeChanged());
    previewHeight.valueProperty().addListener((observable, oldValue, newValue) -> previewSizeChanged());
    // showWhole is true exactly while the full preview column is one of the split's items, and it
    // decides whether a whole-form frame is requested and whether errors clear it.
    SplitPane split = new SplitPane(source, design); split.getItems().addListener((javafx.collections.ListChangeListener.Change<? extends javafx.scene.Node> change) -> { showWhole = split.getItems().contains(fullPreview); }); sourceSplit = split; split.setDividerPositions(0.30);
    // Form preview renders at once instead of waiting for a change, because switching modes does
    // not otherwise trigger the resize timer.
    ToolBar modes = new ToolBar(button("Source", () -> split.getItems().setAll(source)), button("Design", () -> split.getItems().setAll(design)), button("Form preview", () -> { split.getItems().setAll(design, fullPreview); split.setDividerPositions(0.48); render(); }), button("Split", () -> { split.getItems().setAll(source, design); split.setDividerPositions(0.30); }));
    BorderPane center = new BorderPane(split); center.setTop(modes);
    javafx.scene.control.ScrollPane properties = new javafx.scene.control.ScrollPane(componentInspector); properties.setFitToWidth(true); properties.setPrefViewportHeight(100);
    Tab discoveryTab = new Tab("Discover targets", bindingBrowser); discoveryTab.setClosable(false);
    directBindingTab = new Tab("Direct bindings", bindingEditor); directBindingTab.setClosable(false);
    Tab computedTab = new Tab("Computed bindings", computedEditor); computedTab.setClosable(false);
    Tab commandTab = new Tab("Command bindings", commandEditor); commandTab.setClosable(false);
    Tab repeatTab = new Tab("Repeat bindings", repeatEditor); repeatTab.setClosable(false);
    Tab tableTab = new Tab("Table / Columns", tableEditor); tableTab.setClosable(false);
    gridDockEditor = new GridDockEditor(this::editForm, values -> { directBindingTab.getTabPane().getSelectionModel().select(directBindingTab); bindingEditor.editProperty(values); });
    Tab gridDockTab = new Tab("DataGrid / Docking", gridDockEditor); gridDockTab.setClosable(false);
    Tab problemsTab = new Tab("Problems", diagnosticsPane); problemsTab.setClosable(false);
    Tab structureTab = new Tab("Structure", referenceEditor); structureTab.setClosable(false);
    viewGeneration = new ViewGenerationPane(host, launch, file);
    Tab generationTab = new Tab("Generate View", new javafx.scene.control.ScrollPane(viewGeneration)); generationTab.setClosable(false);
    TitledPane bindings = new TitledPane("Bindings", new TabPane(directBindingTab, computedTab, commandTab, repeatTab, tableTab, gridDockTab, structureTab, problemsTab, discoveryTab, generationTab)); bindings.setExpanded(false);
    // The second callback moves the canvas selection to the component behind a form row. It does
    // nothing during load and only selects when the hit item differs, so selection changes do not
    // loop between form and canvas.
    formEditor = new FormEditor(this::editForm, index ->
    {
      if (loading || projection == null) return;
      FXOMDocument document = kit.editor().getFxomDocument();
      if (document == null) return;
      String id = projection.canvasId(index);
      if (id == null) return;
      FXOMObject object = new FXOMFxIdIndex(document).lookup(id);
      if (object != null && kit.editor().getSelection().getHitItem() != object)
        kit.editor().getSelection().select(object);
    }, values ->
    {
      bindings.setExpanded(true);
      directBindingTab.getTabPane().getSelectionModel().select(directBindingTab);
      bindingEditor.editProperty(values);
    });
    TitledPane formPane = new TitledPane("Form controls", formEditor); formPane.setId("form-controls-inspector"); formPane.setExpanded(false);
    // The form controls and bindings panes exclude each other: expanding one collapses the other.
    formPane.expandedProperty().addListener((observable, oldValue, newValue) -> { if (newValue) bindings.setExpanded(false); });
    bindings.expandedProperty().addListener((observable, oldValue, newValue) -> { if (newValue) formPane.setExpanded(false); });
    center.setBottom(new VBox(properties, formPane, bindings));
    output.setEditable(false); output.setPrefRowCount(5);
    // A sibling file named after this file plus .origin marks the document as read-only; its
    // content is shown above the toolbar.
    Path origin = file.resolveSibling(file.getFileName() + ".origin");
    setTop(Files.isRegularFile(origin) ? new VBox(new Label("Read-only origin: " + Files.readString(origin)), bar) : bar);
    setCenter(center); setBottom(new VBox(status, interactiveStatus, output));

    // Programmatic changes made under loading are ignored. Pending canvas changes are flushed
    // first so they are not lost behind the text edit. If a visual edit is in flight, its base
    // becomes submittedSource so that updated() can rebase the typing onto it. The commit waits
    // for a 250 ms typing pause.
    source.textProperty().addListener((observable, oldValue, newValue) -> { if (!loading) { flushCanvas(); if (pending && submittedSource == null) submittedSource = pendingBase; typing.playFromStart(); workflow.cancel(); renderSequence.incrementAndGet(); } });
    // A typing pause commits the source text; a resize pause starts a render.
    typing.setOnFinished(event -> commitSource()); resize.setOnFinished(event -> render());
    poll = new Timeline(new KeyFrame(Duration.millis(400), event ->
    {
      // Polling skips while an edit is in flight or the user is typing, and loads a snapshot only
      // when its revision is newer than draft, so local changes are not overwritten by an older or
      // equal state.
      if (document != null && !pending && !typing.getStatus().equals(javafx.animation.Animation.Status.RUNNING))
        document.snapshot().whenComplete((d, error) -> fx(() -> { if (error != null) report(error); else if (!pending && (draft == null || d.revision() > draft.revision())) load(d); }));
    })); poll.setCycleCount(Timeline.INDEFINITE);
    // If the pane closed before the session opened, the session is closed at once instead of kept.
    host.documents().open(file.toUri()).whenComplete((d, error) -> fx(() ->
    {
      if (error != null) { report(error); return; }
      if (closed) { d.close(); return; }
      // The first snapshot goes through updated with submittedSource null, so it ends in load,
      // which fills every view.
      document = d; d.snapshot().whenComplete(this::updated); poll.play();
    }));
  }

  /**
   * Every toolbar action runs inside a catch for any Throwable, so a failure is reported in the
   * status and log instead of escaping the event handler.
   */
  private Button button(String text, Runnable action) { Button b = new Button(text); b.setOnAction(event -> { try { action.run(); } catch (Throwable error) { report(error); } }); return b; }
  /**
   * Every async result reaches the UI through here, on the FX thread, and is dropped once the pane
   * is closed.
   */
  private void fx(Runnable action) { Platform.runLater(() -> { if (!closed) action.run(); }); }
  /**
   * Caps the log: past 60000 characters the oldest text is cut so 50000 remain; at 61000
   * characters the first 11000 are deleted.
   */
  private void log(String text) { fx(() -> { output.appendText(text + "\n"); if (output.getLength() > 60000) output.deleteText(0, output.getLength() - 50000); }); }
  /**
   * Sends the error to host diagnostics, replaces the Problems list with a validation-unavailable
   * entry when a draft exists, and clears the whole-form image if it is shown.
   */
  private void report(Throwable error)
  {
    host.diagnostics().report(new HostServices.Diagnostic("Designer", HostServices.Severity.ERROR, String.valueOf(error), Optional.empty()));
    if (draft != null && diagnosticsPane != null) validationUnavailable(error);
    if (showWhole) clearFormPreview("Preview unavailable · " + error.getMessage() + " · use Build and Refresh after correcting the problem.");
    status.setText("Designer: " + error.getMessage()); log(error.toString());
  }

  /**
   * Handles every reply to apply, save, undo, redo or the first snapshot, and clears pending first
   * so the next edit can go out. On error the source commit marker is dropped and the text area
   * keeps its text, so the next typing pause resends it.
   */
  private void updated(DocumentSnapshot value, Throwable error)
  {
    fx(() ->
    {
      pending = false;
      if (error != null) { submittedSource = null; report(error); return; }
      // The user typed after the source commit was sent, so load must not overwrite the text area.
      // The new snapshot is accepted as draft while the typed text stays in place.
      if (submittedSource != null && !source.getText().equals(submittedSource))
      {
        // The commit base was a visual edit still in flight, so its replacements are not in the
        // text area yet. Those that do not overlap the typing are shifted through the typing diff
        // and applied. Example: visual (10, 12, "x") with typing (2, 2, "ab") becomes (12, 14,
        // "x").
        if (submittedSource.equals(pendingBase) && pendingVisual != null)
        {
          List<EditBatch.Replacement> local = difference(pendingBase, source.getText());
          java.util.ArrayList<EditBatch.Replacement> remapped = new java.util.ArrayList<>();
          for (EditBatch.Replacement visual : pendingVisual)
            if (local.stream().noneMatch(change -> change.start() <= visual.end() && visual.start() <= change.end()))
              remapped.add(new EditBatch.Replacement(mapped(visual.start(), local), mapped(visual.end(), local), visual.text()));
          int anchor = source.getAnchor(), caret = source.getCaretPosition();
          // Applies from the highest start down so earlier replacements do not move later offsets.
          // loading stops the text listener from treating this as typing, and the selection
          // follows the same offset mapping.
          loading = true; try { remapped.sort(java.util.Comparator.comparingInt(EditBatch.Replacement::start).reversed()); for (EditBatch.Replacement edit : remapped) source.replaceText(edit.start(), edit.end(), edit.text()); source.selectRange(mapped(anchor, remapped), mapped(caret, remapped)); } finally { loading = false; }
        }
        // Refreshes the editors from the new draft without reloading the canvas, then commitSource
        // sends the difference between the typed text and this draft as the next edit.
        draft = value; formEditor.load(value.text(), value.writable()); clearFormPreview("Draft changed · select an example to render the current revision."); publishDiagnostics("Source checked; target validation outdated", List.of()); bindingEditor.load(value.text(), value.writable()); computedEditor.load(value.text(), value.writable()); repeatEditor.load(value.text(), value.writable()); commandEditor.load(value.text(), value.writable()); tableEditor.load(value.text(), value.writable()); gridDockEditor.load(value.text(), value.writable()); referenceEditor.load(value.text(), value.writable()); submittedSource = null; commitSource(); return;
      }
      // No typing happened during the request, so the snapshot is loaded fully.
      submittedSource = null; load(value);
    });
  }

  /**
   * Rebuilds every view from a snapshot. loading is set for the whole body so text, canvas and
   * selection listeners ignore the programmatic changes it makes.
   */
  private void load(DocumentSnapshot value)
  {
    if (closed) return;
    // Binding results are kept only when revision and text both match the current draft.
    if (draft == null || draft.revision() != value.revision() || !draft.text().equals(value.text())) invalidateBindings("Document synchronized; target validation outdated.");
    // Bumping canvasGeneration abandons any queued canvas commit, and bumping renderSequence drops
    // renders of the old text.
    loading = true; layoutPasses = 0; canvasCommitQueued = false; canvasGeneration += 1; renderSequence.incrementAndGet(); workflow.cancel();
    try
    {
      // The selection is remembered by fx:id because the canvas objects are replaced when the
      // projected FXML is reloaded.
      FXOMObject hit = kit.editor().getSelection().getHitItem(); String selectedId = hit == null ? null : hit.getFxId();
      // A non-empty selection returned by formEditor.load takes priority over the previous canvas
      // selection.
      draft = value; String requestedSelection = formEditor.load(value.text(), value.writable()); if (!requestedSelection.isEmpty()) selectedId = requestedSelection; clearFormPreview("Draft changed · select an example to render the current revision."); publishDiagnostics("Source checked; target validation outdated", List.of()); bindingEditor.load(value.text(), value.writable()); computedEditor.load(value.text(), value.writable()); repeatEditor.load(value.text(), value.writable()); commandEditor.load(value.text(), value.writable()); tableEditor.load(value.text(), value.writable()); gridDockEditor.load(value.text(), value.writable()); referenceEditor.load(value.text(), value.writable());
      if (!source.getText().equals(value.text()))
      {
        int anchor = source.getAnchor(), caret = source.getCaretPosition();
        // If the text area still shows the base of the visual edit and applying that edit yields
        // exactly the new text, its own replacements are reused. Otherwise one prefix/suffix diff
        // replaces the changed middle.
        List<EditBatch.Replacement> edits = pendingVisual != null && source.getText().equals(pendingBase) && apply(pendingBase, pendingVisual).equals(value.text())
          ? pendingVisual : difference(source.getText(), value.text());
        java.util.ArrayList<EditBatch.Replacement> descending = new java.util.ArrayList<>(edits); descending.sort(java.util.Comparator.comparingInt(EditBatch.Replacement::start).reversed());
        for (EditBatch.Replacement edit : descending) source.replaceText(edit.start(), edit.end(), edit.text());
        // Moves the caret and anchor through the same edits, so the cursor stays on the text it
        // was on.
        source.selectRange(mapped(anchor, edits), mapped(caret, edits));
      }
      pendingVisual = null; source.setEditable(value.writable());
      // Another focused text field loses focus to its parent, while the source area keeps focus.
      if (getScene() != null && getScene().getFocusOwner() instanceof TextInputControl text && text != source) text.getParent().requestFocus();
      // The canvas edits the projected FXML, not the raw text; the file's URL is given as location
      // so relative references resolve beside the real file.
      projection = new FxmlProjection(value.text()); kit.editor().setFxmlTextAndLocation(projection.project(), file.toUri().toURL());
      // Canvas edits are routed to canvasChanged from now on, which is ignored while loading is
      // still true.
      design.setDisable(!value.writable()); componentInspector.setDisable(!value.writable()); kit.editor().getFxomDocument().sceneGraphRevisionProperty().addListener((observable, oldValue, newValue) -> canvasChanged());
      // Each component proxy at once shows its cached image or a placeholder. Later size changes
      // schedule a re-render, except during load.
      for (String id : projection.components().keySet())
      {
        SnapshotRegion region = proxy(id);
        if (region != null)
        {
          region.show(images.get(id), images.containsKey(id) ? "Previous preview" : "Render preview");
          region.widthProperty().addListener((observable, oldValue, newValue) -> { if (!loading) resize.playFromStart(); });
          region.heightProperty().addListener((observable, oldValue, newValue) -> { if (!loading) resize.playFromStart(); });
        }
      }
      if (selectedId != null)
      {
        FXOMObject selected = new FXOMFxIdIndex(kit.editor().getFxomDocument()).lookup(selectedId);
        if (selected != null) kit.editor().getSelection().select(selected);
      }
      componentSelection();
      status.setText("Context " + launch.context() + " · document revision " + value.revision() + (value.dirty() ? " · unsaved" : ""));
    }
    catch (Throwable error) { design.setDisable(true); componentInspector.setDisable(true); gridDockEditor.setDisable(true); projection = null; report(error); return; }
    finally
    {
      // Cleared even after a failure, otherwise every later text and canvas change would be
      // ignored.
      loading = false;
      // A new render is scheduled only when an example is chosen and there is a canvas or
      // whole-form view to fill.
      if ((projection != null || showWhole) && examples.getValue() != null) resize.playFromStart();
      if (pendingSourceOffset != null) { int offset = pendingSourceOffset; pendingSourceOffset = null; showSource(offset); }
      // When the loaded text is the one predicted for a fix or structure edit, validation runs
      // once. runLater lets load finish first.
      if (value.text().equals(pendingReferenceValidation)) { pendingReferenceValidation = null; Platform.runLater(() -> validateBindings(null, false)); }
    }
  }

  /**
   * Returns the SnapshotRegion the canvas built for a component fx:id, or null when the id is
   * missing or its scene graph object is of another type.
   */
  private SnapshotRegion proxy(String id)
  {
    FXOMObject object = new FXOMFxIdIndex(kit.editor().getFxomDocument()).lookup(id);
    return object instanceof FXOMInstance instance && instance.getSceneGraphObject() instanceof SnapshotRegion region ? region : null;
  }

  /**
   * Form edits first flush canvas and source changes, then fetch the newest snapshot and rebuild
   * the edit against its text, so the apply uses that snapshot's revision and text. A second form
   * action while one is pending is refused with a message rather than queued.
   */
  private void editForm(FormDocument.Edit edit)
  {
    flush().whenComplete((ok, error) -> fx(() ->
    {
      if (error != null) { report(error); return; }
      if (pending) { status.setText("Finishing the previous edit; repeat the form action."); return; }
      pending = true; pendingBase = edit.source(); pendingVisual = edit.changes();
      document.snapshot().thenCompose(latest -> document.apply(new EditBatch(latest.revision(), "Edit form", FormDocument.forCurrentText(edit, latest.text())))).whenComplete(this::updated);
    }));
  }

  /**
   * Turns whole-text replacement into one prefix/suffix replacement against draft.
   */
  private void replace(String text, String name)
  {
    if (draft == null || pending) return; submit(difference(draft.text(), text), name);
  }

  /**
   * The only path for non-form edits. It ignores empty edit lists and any call while another edit
   * is pending, and records the edits and base text that load and updated use after the reply.
   */
  private void submit(List<EditBatch.Replacement> edits, String name)
  {
    if (draft == null || pending || edits.isEmpty()) return;
    pending = true; pendingVisual = edits;
    pendingBase = draft.text();
    document.apply(new EditBatch(draft.revision(), name, edits)).whenComplete(this::updated);
  }

  /**
   * Sends the text area's content only when it differs from draft and nothing is pending;
   * submittedSource marks it so updated can tell typing that arrived later.
   */
  private void commitSource()
  {
    if (draft != null && !pending && !source.getText().equals(draft.text())) { submittedSource = source.getText(); replace(submittedSource, "Edit FXML source"); }
  }
  /**
   * Coalesces the many scene graph revisions of one canvas gesture into one commit on a later
   * pulse. The commit is abandoned if load ran meanwhile (generation changed) or the document or
   * draft was replaced.
   */
  private void canvasChanged() { if (loading || pending || closed || canvasCommitQueued) return; canvasCommitQueued = true; long generation = ++canvasGeneration; FXOMDocument projectedDocument = kit.editor().getFxomDocument(); DocumentSnapshot expectedDraft = draft; Platform.runLater(() -> { if (generation != canvasGeneration || closed) return; if (projectedDocument != kit.editor().getFxomDocument() || draft != expectedDraft) { canvasCommitQueued = false; return; } flushCanvas(); }); }
  /**
   * Also called before typing, saving or waiting, so a canvas edit waiting in the queue is sent
   * before actions that depend on the document.
   */
  private void flushCanvas()
  {
    if (!canvasCommitQueued) return;
    // Bumping the generation stops the queued runLater from committing the same edit a second
    // time.
    canvasCommitQueued = false; ++canvasGeneration; if (loading || pending || closed) return;
    try
    {
      // Diffs the canvas's current FXML back into source replacements through the projection.
      submit(projection.edits(kit.editor().getFxomDocument().getFxmlText(false)), "Component layout / property edit");
    }
    catch (Throwable error) { report(error); load(draft); }
  }

  /**
   * Runs an action only when draft, canvas and text area agree and nothing is in flight. Otherwise
   * it commits pending source text and asks the user to repeat, because the action would act on
   * stale text.
   */
  private void withDraft(Runnable action)
  {
    if (document == null || draft == null) return;
    flushCanvas();
    if (!pending && source.getText().equals(draft.text())) { action.run(); return; }
    commitSource(); status.setText("Finishing source edit; repeat the action when synchronized");
  }

  /**
   * Undo and redo go through withDraft so unsent typing is committed first rather than lost behind
   * the history step.
   */
  private void history(boolean redo) { withDraft(() -> (redo ? document.redo() : document.undo()).whenComplete(this::updated)); }

  /**
   * Bumping bindingRequest makes in-flight validation and discovery replies stale. Clearing
   * validatedSource forces the next render to validate first.
   */
  private void invalidateBindings(String message)
  {
    bindingRequest += 1; host.diagnostics().clear(diagnosticsOwner); if (diagnosticsPane != null) diagnosticsPane.show(List.of(), message); diagnosticsRevision = -1; diagnosticGeneration += 1; source.diagnostics("", List.of()); validatedSource = null; validatingSource = null; validationPreview = false;
    bindingWorkflow.cancel(); formEditor.eventHandlers(Optional.empty()); bindingBrowser.invalidate(message); repeatEditor.invalidateDiscovery(); commandEditor.invalidateDiscovery(); tableEditor.invalidateDiscovery();
  }

  /**
   * Combines local source checks of the draft with target diagnostics, dropping duplicates while
   * keeping order, and publishes the same list to the pane, the text area and the host.
   */
  private void publishDiagnostics(String context, List<HostServices.Diagnostic> target)
  {
    if (closed || draft == null) return;
    LinkedHashSet<HostServices.Diagnostic> all = new LinkedHashSet<>(FxmlDiagnostics.local(draft));
    all.addAll(target);
    List<HostServices.Diagnostic> diagnostics = List.copyOf(all);
    diagnosticsRevision = draft.revision(); String label = context + " · draft revision " + draft.revision();
    // Each quick-fix callback captures the draft and a new diagnostic generation, so a fix from an
    // older list is rejected.
    DocumentSnapshot captured = draft; long generation = ++diagnosticGeneration; Consumer<HostServices.QuickFix> apply = fix -> fx(() -> applyDiagnosticFix(captured, generation, diagnostics, fix));
    diagnosticsPane.show(diagnostics, label, apply); source.diagnostics(captured.text(), diagnostics); host.diagnostics().replace(diagnosticsOwner, captured, label, diagnostics, apply);
  }

  /**
   * A fix is applied only if the list is still the latest and the draft is unchanged, writable and
   * still offers that fix.
   */
  private void applyDiagnosticFix(DocumentSnapshot captured, long generation, List<HostServices.Diagnostic> diagnostics, HostServices.QuickFix fix)
  {
    if (closed || generation != diagnosticGeneration) return;
    withDraft(() ->
    {
      if (generation != diagnosticGeneration || draft.revision() != captured.revision() || !draft.text().equals(captured.text()) || !draft.writable() || diagnostics.stream().noneMatch(candidate -> candidate.fixes().contains(fix)))
      {
        status.setText("Diagnostic changed; validate again before applying a fix"); return;
      }
      // Stores the predicted text so load revalidates once the fix has landed.
      pendingReferenceValidation = apply(draft.text(), fix.edits());
      submit(fix.edits(), fix.label());
    });
  }

  private void validationUnavailable(Throwable error)
  {
    // Shown as a diagnostic at offset 0 of the draft, so a failed check appears as an error
    // instead of as an empty problem list.
    publishDiagnostics("Validation unavailable; results are not a clean bill of health", List.of(new HostServices.Diagnostic("Designer", HostServices.Severity.ERROR, String.valueOf(error.getMessage()), Optional.of(new HostServices.Location(draft.document(), 0)))));
  }

  /**
   * The diagnostics revision is captured before withDraft, because a commit there may change the
   * draft; if it did, navigation is refused and the list is reset.
   */
  private void navigateDiagnostic(HostServices.Diagnostic problem)
  {
    long revision = diagnosticsRevision;
    withDraft(() ->
    {
      if (revision != draft.revision()) { publishDiagnostics("Document changed; validate again before navigating", List.of()); return; }
      problem.location().ifPresent(location ->
      {
        if (location.document().equals(draft.document())) showSource(location.offset());
        else host.navigation().openSource(location).exceptionally(error -> { fx(() -> report(error)); return null; });
      });
    });
  }

  /**
   * Before the first draft the offset is saved and applied at the end of load. Otherwise the view
   * switches to source only and the offset is clamped into the text.
   */
  public void showSource(int offset)
  {
    if (closed) return;
    if (draft == null) { pendingSourceOffset = offset; return; }
    sourceSplit.getItems().setAll(source);
    source.positionCaret(Math.min(Math.max(0, offset), source.getLength()));
    source.requestFocus();
  }

  /**
   * Structure edits must come from the current text. Pastes that bring in Command targets are
   * checked against the build first; other edits marked for validation store their predicted text.
   */
  private void editStructure(ReferenceEditor.Intent intent)
  {
    withDraft(() ->
    {
      try
      {
        if (!draft.writable()) throw new IllegalStateException("Document is read-only");
        if (!draft.text().equals(intent.source())) throw new IllegalStateException("Document changed; select the source object again");
        if (!intent.change().importedCommandTargets().isEmpty()) { validateCommandPaste(intent); return; }
        if (intent.validate()) pendingReferenceValidation = apply(draft.text(), intent.change().edits());
        submit(intent.change().edits(), intent.label());
      }
      catch (Exception e) { referenceEditor.error(e.getMessage()); }
    });
  }

  /**
   * Checks a paste on a copy of the draft with the edits applied, marked dirty, before changing
   * the real document. After the reply, the paste is dropped if the draft or text area changed, if
   * a copied target is missing, or if any ERROR names a copied target.
   */
  private void validateCommandPaste(ReferenceEditor.Intent intent)
  {
    DocumentSnapshot original = draft; String proposed = apply(original.text(), intent.change().edits());
    DocumentSnapshot candidate = new DocumentSnapshot(original.document(), original.revision(), proposed, original.writable(), true);
    bindingWorkflow.bindingDetails(last, candidate, "", "view", "", "").whenComplete((metadata, error) -> fx(() ->
    {
      if (closed) return;
      if (error != null) { referenceEditor.error("Cannot validate the destination Commands: " + error.getMessage()); return; }
      if (draft.revision() != original.revision() || !source.getText().equals(original.text())) { referenceEditor.error("Destination changed. Select the destination and paste again."); return; }
      if (!metadata.commandTargets().containsAll(intent.change().importedCommandTargets())) { referenceEditor.error("The destination build could not resolve the copied Command targets."); return; }
      List<String> conflicts = metadata.problems().stream().filter(problem -> problem.severity().equals("ERROR") && intent.change().importedCommandTargets().contains(problem.control())).map(BindingMetadata.Problem::message).toList();
      if (!conflicts.isEmpty()) { referenceEditor.error(String.join("; ", conflicts)); return; }
      pendingReferenceValidation = proposed; submit(intent.change().edits(), intent.label());
    }));
  }

  /**
   * Table edits are accepted only for a writable draft whose text still equals the text the intent
   * was built from.
   */
  private void editTable(TableEditor.Intent intent)
  {
    withDraft(() -> { try { if (!draft.writable()) throw new IllegalStateException("Document is read-only"); if (!draft.text().equals(intent.source())) throw new IllegalStateException("Document changed; select the Table again"); submit(intent.edits(), intent.label()); } catch (Exception error) { tableEditor.error(error.getMessage()); } });
  }

  /**
   * Builds one binding editor per kind. Selecting a control in an editor selects it on the canvas,
   * and Command editors always validate the whole document (null values).
   */
  private BindingEditor editor(BindingDocument.Kind kind)
  {
    return new BindingEditor(kind, this::editBinding, id ->
    {
      FXOMDocument document = kit.editor().getFxomDocument();
      if (document == null) return;
      FXOMObject selection = new FXOMFxIdIndex(document).lookup(id);
      if (selection != null) kit.editor().getSelection().select(selection);
    }, values -> validateBindings(kind == BindingDocument.Kind.COMMAND ? null : values, false));
  }

  /**
   * Builds replacements from the current draft text for the binding kind. Removal requires an
   * index; writing with a null index is labelled Create.
   */
  private void editBinding(BindingEditor.Intent intent)
  {
    withDraft(() -> { try
    {
      if (!draft.writable()) throw new IllegalStateException("Document is read-only");
      if (!draft.text().equals(intent.source())) throw new IllegalStateException("Document changed; select the binding again");
      BindingDocument bindings = new BindingDocument(draft.text(), intent.kind());
      List<EditBatch.Replacement> edits = intent.remove() ? bindings.remove(Objects.requireNonNull(intent.index())) :
        bindings.write(intent.index(), intent.values(), intent.replace());
      submit(edits, intent.remove() ? "Remove " + intent.kind().element() : (intent.index() == null ? "Create " : "Edit ") + intent.kind().element());
    }
    catch (Exception error) { (intent.kind() == BindingDocument.Kind.REPEAT ? repeatEditor : intent.kind() == BindingDocument.Kind.COMPUTED ? computedEditor : intent.kind() == BindingDocument.Kind.COMMAND ? commandEditor : bindingEditor).error(error.getMessage()); } });
  }

  /**
   * Blocks previews while binding, table or reference structure has errors, shows the reasons and
   * marks each proxy as outdated. An exception is reported and also blocks the preview.
   */
  private boolean bindingPreviewAllowed()
  {
    try
    {
      java.util.ArrayList<String> errors = new java.util.ArrayList<>(new BindingDocument(draft.text()).errors());
      errors.addAll(new TableDocument(draft.text()).errors());
      errors.addAll(new ReferenceDocument(draft.text()).referenceErrors());
      if (errors.isEmpty()) return true;
      status.setText("Preview blocked: " + String.join("; ", errors));
      clearFormPreview(status.getText());
      if (projection != null) for (String id : projection.components().keySet()) { SnapshotRegion region = proxy(id); if (region != null) region.show(images.get(id), "Binding errors; preview outdated"); }
    }
    catch (Exception error) { report(error); }
    return false;
  }

  /**
   * Asks the binding workflow to check bindings against the target build, filtered by values when
   * given, and updates diagnostics and editors when the matching reply arrives.
   */
  private void validateBindings(BindingDocument.Values values, boolean preview)
  {
    withDraft(() ->
    {
      // A preview request for text already being checked only sets a flag that renders once that
      // check ends, instead of starting a second check.
      if (preview && draft.text().equals(validatingSource)) { validationPreview = true; return; }
      long ticket = ++bindingRequest; DocumentSnapshot captured = draft; validatingSource = captured.text(); validationPreview |= preview; publishDiagnostics("Validating target types…", List.of());
      status.setText("Validating binding types in target runtime…");
      // The filter is the binding path when pane and collection are empty, otherwise the
      // collection; with no values everything is checked in both directions.
      bindingWorkflow.bindingDetails(last, captured, values == null ? "" : values.pane().isEmpty() && values.collection().isEmpty() ? values.path() : values.collection(), values == null ? "both" : values.direction(), values == null ? "" : values.control(), values == null ? "" : values.property())
        .whenComplete((metadata, error) -> fx(() ->
      {
        // Discards replies from superseded requests or for an older draft revision.
        if (closed || ticket != bindingRequest || draft.revision() != captured.revision()) return;
        validatingSource = null; boolean resumePreview = validationPreview; validationPreview = false;
        if (error != null) { validationUnavailable(error); status.setText("Binding validation unavailable: " + error.getMessage()); clearFormPreview(status.getText() + " · use Build and Refresh, or choose Preview last successful."); return; }
        // Recording validatedSource is what lets the next render skip validation for this text.
        validatedSource = captured.text(); bindingProblems = metadata.problems(); formEditor.eventHandlers(metadata.actionEventHandlers());
        publishDiagnostics(last ? "Explicit retained build (outdated)" : "Current successful build", FxmlDiagnostics.target(captured, metadata.problems()));
        bindingEditor.metadata(metadata, values, (last ? "Explicit retained build (outdated)" : "Current successful build") + " · draft revision " + captured.revision());
        computedEditor.metadata(metadata, values, (last ? "Explicit retained build (outdated)" : "Current successful build") + " · draft revision " + captured.revision());
        // The command editor gets a short label without the draft revision.
        commandEditor.metadata(metadata, values, last ? "Retained build" : "Current successful build");
        repeatEditor.metadata(metadata, values, (last ? "Explicit retained build (outdated)" : "Current successful build") + " · draft revision " + captured.revision());
        tableEditor.metadata(metadata, values, (last ? "Explicit retained build (outdated)" : "Current successful build") + " · draft revision " + captured.revision());
        status.setText("Binding validation complete: " + metadata.problems().size() + " diagnostics");
        if (resumePreview) render();
      }));
    });
  }

  /**
   * Lists declared binding targets from the build for the browser and also records the result as
   * the current validation, including diagnostics and form event handlers.
   */
  private void discoverBindings(String path, String direction)
  {
    withDraft(() -> {
      long ticket = ++bindingRequest; bindingBrowser.invalidate("Discovering declared types in target runtime…"); DocumentSnapshot captured = draft; validatingSource = captured.text();
      bindingWorkflow.bindings(last, captured, path, direction).whenComplete((metadata, error) -> fx(() -> {
        if (closed || ticket != bindingRequest || draft.revision() != captured.revision()) return;
        validatingSource = null; boolean resumePreview = validationPreview; validationPreview = false;
        if (error != null) { validationUnavailable(error); bindingBrowser.invalidate("Discovery unavailable: " + error.getMessage() + ". Build and Refresh, then retry."); return; }
        validatedSource = captured.text(); bindingProblems = metadata.problems(); formEditor.eventHandlers(metadata.actionEventHandlers());
        publishDiagnostics(last ? "Explicit retained build (outdated)" : "Current successful build", FxmlDiagnostics.target(captured, metadata.problems()));
        bindingBrowser.show(metadata, (last ? "explicitly retained build (outdated)" : "current successful build") + " · draft revision " + captured.revision());
        bindingEditor.metadata(metadata, null, "Discovery · draft revision " + captured.revision());
        if (resumePreview) render();
      }));
    });
  }

  /**
   * approvals maps each document URI to the revision the user agreed to save. Binding results are
   * invalidated before withDraft, so they are cleared even when the build is not started.
   */
  private void build(Map<URI, Long> approvals)
  {
    invalidateBindings("Build changed; discover bindings after Build and Refresh.");
    withDraft(() ->
    {
      renderSequence.incrementAndGet(); clearFormPreview("Building selected context…"); status.setText("Building selected context…");
      buildRun = workflow.build(approvals); buildRun.completion().whenComplete((result, error) -> fx(() ->
      {
        if (error != null) { report(error); return; }
        status.setText(result.message());
        // After confirmation the build reruns with the listed unsaved revisions approved. Cancel
        // leaves only the status message.
        if (result.status() == BuildRefresh.Status.NEEDS_SAVE)
        {
          Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Save these build inputs?\n" + String.join("\n", result.unsaved().stream().map(d -> d.document().toString()).toList()), ButtonType.OK, ButtonType.CANCEL);
          alert.setHeaderText("Save affected files and build");
          if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK)
          {
            HashMap<URI, Long> approved = new HashMap<>(); result.unsaved().forEach(d -> approved.put(d.document(), d.revision())); build(approved);
          }
        }
        else if (result.status() == BuildRefresh.Status.READY) discover(false);
        else clearFormPreview(result.message() + " · correct the build and use Build and Refresh, or choose Preview last successful.");
      }));
    });
  }

  /**
   * Loads examples from the current build, or the retained one when useLast is true. The context's
   * configured default example is selected when listed, otherwise the first, and a render follows.
   */
  public void discover(boolean useLast)
  {
    withDraft(() ->
    {
      last = useLast; status.setText(useLast ? "Discovering explicitly retained build…" : "Discovering successful build…");
      workflow.examplesFor(useLast, file.toUri()).whenComplete((entries, error) -> fx(() ->
      {
        if (error != null) { report(error); return; }
        examples.getItems().setAll(entries);
        if (!entries.isEmpty())
        {
          String preferred = ConfigurationFiles.load(launch.configuration()).contexts().get(launch.context()).preview().defaultExample();
          examples.getSelectionModel().select(entries.stream().filter(e -> e.id().equals(preferred)).findFirst().orElse(entries.getFirst()));
        }
        status.setText((last ? "Outdated build explicitly selected · " : "") + entries.size() + " examples"); render();
      }));
    });
  }

  private void clearFormPreview(String message) { wholeImage.setImage(null); previewState.setText(message); }
  /**
   * A size change clears the old image right away and renders once the spinners settle.
   */
  private void previewSizeChanged() { renderSequence.incrementAndGet(); wholeImage.setImage(null); previewState.setText("Rendering selected size…"); resize.playFromStart(); }
  /**
   * True for the edited file itself or for an FXML whose path ends in a referenced navigation or
   * row type. Type a.b.Row matches a path ending in /a/b/Row.fxml.
   */
  private boolean affectsInteractive(URI uri)
  {
    if (file.toUri().equals(uri) || Path.of(uri).equals(file)) return true;
    if (projection == null) return false;
    String path = Path.of(uri).toString().replace(File.separatorChar, '/');
    return java.util.stream.Stream.concat(projection.navigationTypes().values().stream(), projection.rowComponents().stream())
      .anyMatch(type -> path.endsWith("/" + type.replace('.', '/') + ".fxml"));
  }

  /**
   * Gate order: structural binding errors block, unchecked text is validated first (resuming
   * afterwards), target ERROR problems block, then an example is required.
   */
  public void render()
  {
    withDraft(() ->
    {
      if (!bindingPreviewAllowed()) return;
      if (!draft.text().equals(validatedSource)) { validateBindings(null, true); return; }
      if (bindingProblems.stream().anyMatch(p -> p.severity().equals("ERROR")))
      {
        status.setText("Preview blocked: " + bindingProblems.stream().filter(p -> p.severity().equals("ERROR")).map(BindingMetadata.Problem::message).collect(java.util.stream.Collectors.joining("; "))); clearFormPreview(status.getText()); return;
      }
    DesignerWorkflow.Example selected = examples.getValue(); if (selected == null)
    { previewState.setText("Select a preview example after Build and Refresh. If none is listed, register an example for this FXML."); status.setText(previewState.getText()); return; }
    // With no canvas, no interactive request and no whole-form view there is nothing to fill.
    if (projection == null && !interactiveRequested && !showWhole) return;
    // The ticket is taken before the async snapshot fetch, so any change made while it runs makes
    // this render stale.
    long ticket = renderSequence.incrementAndGet();
    host.documents().snapshots().whenComplete((dirty, error) -> fx(() ->
    {
      if (error != null) { report(error); return; }
      if (ticket != renderSequence.get()) return;
      LinkedHashMap<URI, DocumentSnapshot> drafts = new LinkedHashMap<>(); drafts.put(draft.document(), draft);
      // Other unsaved FXML drafts inside the reactor go into the render, excluding files under the
      // designer's own .welredex-fx-designer folder. The current draft is inserted first and keeps
      // that position when replaced by the projection preview text.
      dirty.stream().filter(d -> d.document().toString().endsWith(".fxml") && !Path.of(d.document()).startsWith(launch.configuration().getParent().resolve(".welredex-fx-designer")) && Path.of(d.document()).startsWith(reactorRoot)).forEach(d -> drafts.put(d.document(), d));
      drafts.put(draft.document(), new DocumentSnapshot(draft.document(), draft.revision(), projection == null ? draft.text() : projection.previewText(), draft.writable(), draft.dirty()));
      renderComponents(List.copyOf(drafts.values()), selected.id(), ticket);
    }));
    });
  }

  /**
   * Measures each component proxy, asks the workflow for images of all proxies plus the whole form
   * in one call, and applies the frames. It can also start the interactive preview from the same
   * drafts.
   */
  private void renderComponents(List<DocumentSnapshot> drafts, String example, long ticket)
  {
    if (ticket != renderSequence.get() || closed) return;
    LinkedHashMap<String, DesignerWorkflow.Size> nodes = new LinkedHashMap<>();
    for (String id : projection == null ? Set.<String>of() : projection.components().keySet())
    {
      SnapshotRegion region = proxy(id); if (region == null) continue;
      // Uses the laid-out size, or the preferred size before layout, clamped to 1..1600 by
      // 1..1200; an unlaid-out proxy wanting 2000 wide is requested at 1600.
      int width = (int) Math.max(1, Math.min(1600, region.getWidth() > 0 ? region.getWidth() : region.prefWidth(-1)));
      int height = (int) Math.max(1, Math.min(1200, region.getHeight() > 0 ? region.getHeight() : region.prefHeight(-1)));
      nodes.put(id, new DesignerWorkflow.Size(width, height));
      region.updating();
    }
    if (interactiveRequested && interactiveRestart)
    {
      // Captures the change count, so the reply can tell whether documents changed while the
      // process started.
      interactiveRestart = false; long request = ++interactiveRequest; long capturedChanges = draftChanges.get(); interactiveStatus.setText("Starting interactive preview of current drafts…");
      interactiveWorkflow.interactive(last, example, drafts).whenComplete((value, error) -> fx(() -> { if (interactiveRequested && request == interactiveRequest)
      {
        if (error != null) { interactiveStatus.setText("Interactive preview failed; use Interactive preview to retry"); report(error); }
        else interactiveStatus.setText(capturedChanges == draftChanges.get()
          ? "Interactive preview running from captured drafts" : "Interactive preview uses earlier drafts; rerun or save to restart"); }

      }));
    }
    // The empty node key stands for the whole form at the spinner size.
    if (showWhole) nodes.put("", new DesignerWorkflow.Size(previewWidth.getValue(), previewHeight.getValue()));
    if (nodes.isEmpty()) { status.setText(projection == null ? "Canvas projection unavailable; interactive preview uses the FXML draft" : "No embedded Components; use Interactive preview for this View"); return; }
    workflow.renderImages(last, example, nodes, drafts).whenComplete((frames, error) -> fx(() ->
      {
        // Results of a superseded render are dropped without touching the images.
        if (ticket != renderSequence.get()) return;
        if (error != null)
        {
          if (showWhole) { wholeImage.setImage(null); previewState.setText("Preview failed: " + error.getMessage()); }
          if (projection != null) projection.components().keySet().forEach(id -> { SnapshotRegion region = proxy(id); if (region != null) region.failed(); });
          report(error);
          return;
        }
        boolean measurementsChanged = false;
        for (DesignerWorkflow.Image frame : frames)
        {
          int width = frame.width(), height = frame.height();
          WritableImage image = new WritableImage(width, height);
          // Frames arrive as RGBA bytes; JavaFX expects packed ARGB ints.
          byte[] rgba = frame.rgba(); int[] argb = new int[width * height];
          // Pixel (0x10, 0x20, 0x30, 0xFF) in RGBA becomes 0xFF102030 in ARGB.
          for (int i = 0; i < argb.length; i++) argb[i] = ((rgba[i * 4 + 3] & 0xff) << 24) | ((rgba[i * 4] & 0xff) << 16) | ((rgba[i * 4 + 1] & 0xff) << 8) | (rgba[i * 4 + 2] & 0xff);
          image.getPixelWriter().setPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), argb, 0, width);
          if (frame.node().isEmpty()) { wholeImage.setImage(image); previewState.setText((last ? "Retained build · Build and Refresh for current sources · " : "") + examples.getValue().label() + " · " + width + " × " + height + " · revision " + draft.revision()); continue; }
          images.put(frame.node(), image); SnapshotRegion region = proxy(frame.node());
          // Applying a frame's metrics can resize the proxy, which triggers another render through
          // its size listeners. Metrics are applied for at most 8 passes.
          if (region != null) { if (layoutPasses < 8) measurementsChanged |= region.measurements(frame.metrics()); region.show(image, last ? "Explicit retained build" : "Target runtime"); }
        }
        // The count grows only while measurements keep changing and returns to 0 once a render
        // leaves them stable.
        layoutPasses = measurementsChanged ? layoutPasses + 1 : 0;
        // After 8 unstable passes rendering stops, proxies are marked failed and the last layout
        // stays.
        if (layoutPasses >= 8) { resize.stop(); if (projection != null) projection.components().keySet().forEach(id -> { SnapshotRegion region = proxy(id); if (region != null) region.failed(); }); status.setText("Target layout did not stabilize; retaining last layout"); return; }
        status.setText("Rendered snapshot " + frames.getFirst().snapshot() + " · revision " + draft.revision());
      }));
  }

  /**
   * Offers every component fx:id, preselecting the first, and opens the type mapped to the chosen
   * id.
   */
  private void openComponent()
  {
    if (projection == null || projection.components().isEmpty()) return;
    ChoiceDialog<String> choice = new ChoiceDialog<>(projection.components().keySet().iterator().next(), projection.components().keySet());
    choice.setHeaderText("Open Component in a separate editor");
    choice.showAndWait().ifPresent(id -> navigateComponent(projection.navigationTypes().get(id)));
  }

  /**
   * Offers the row component types the projection lists, without touching the layout.
   */
  private void openRowComponent()
  {
    if (projection == null || projection.rowComponents().isEmpty()) { status.setText("No declared Row Component in this View"); return; }
    Set<String> rows = projection.rowComponents(); ChoiceDialog<String> choice = new ChoiceDialog<>(rows.iterator().next(), rows);
    choice.setHeaderText("Open Row Component without changing its layout");
    choice.showAndWait().ifPresent(this::navigateComponent);
  }

  /**
   * Prefers sources the host already has attached; only when there are none does it ask the build
   * workflow. With several candidates the user chooses, and cancelling opens nothing.
   */
  private void navigateComponent(String type)
  {
    host.navigation().componentSources(type).thenCompose(attached -> attached.isEmpty()
      ? workflow.componentSources(type) : CompletableFuture.completedFuture(attached.stream()
        .map(location -> new DesignerWorkflow.ComponentSource(location.document(), location.document().toString(), true)).toList()))
      .whenComplete((sources, error) -> fx(() ->
      {
        if (error != null) { report(error); return; }
        if (sources.isEmpty()) { status.setText("No source found for Component " + type); return; }
        DesignerWorkflow.ComponentSource selected;
        if (sources.size() == 1) selected = sources.getFirst();
        else
        {
          ChoiceDialog<DesignerWorkflow.ComponentSource> choice = new ChoiceDialog<>(sources.getFirst(), sources);
          choice.setHeaderText("Choose Component source origin");
          selected = choice.showAndWait().orElse(null);
        }
        if (selected != null) host.navigation().open(new HostServices.Location(selected.document(), 0)).exceptionally(failure -> { fx(() -> report(failure)); return null; });
      }));
  }

  /**
   * Completes once canvas, text area and draft agree with nothing pending, retrying every 50 ms
   * and failing after 5 seconds or when the pane closes.
   */
  public CompletionStage<Void> flush() { CompletableFuture<Void> result = new CompletableFuture<>(); flushInto(result, System.nanoTime() + TimeUnit.SECONDS.toNanos(5)); return result; }
  private void flushInto(CompletableFuture<Void> result, long deadline)
  {
    flushCanvas();
    if (System.nanoTime() > deadline) { result.completeExceptionally(new IllegalStateException("Source edit could not be synchronized")); return; }
    if (closed) { result.completeExceptionally(new IllegalStateException("Editor closed")); return; }
    if (!pending && draft != null && source.getText().equals(draft.text())) { result.complete(null); return; }
    // Each retry commits pending source text again in case a reply arrived without covering the
    // latest typing.
    commitSource(); PauseTransition wait = new PauseTransition(Duration.millis(50)); wait.setOnFinished(event -> flushInto(result, deadline)); wait.play();
  }

  public KitView kit() { return kit; }

  @Override
  public void close()
  {
    // Bumping the diagnostic generation rejects quick fixes from published lists, and this pane's
    // host diagnostics are cleared.
    if (closed) return; closed = true; diagnosticGeneration += 1; source.diagnostics("", List.of()); host.diagnostics().clear(diagnosticsOwner);
    try { changes.close(); saves.close(); }
    catch (Exception ignored) {}
    poll.stop(); typing.stop(); resize.stop();
    // Bumping bindingRequest makes pending binding replies stale; the session is closed only if it
    // was opened.
    workflow.close(); interactiveWorkflow.close(); bindingWorkflow.close(); viewGeneration.close(); ++bindingRequest; if (document != null) document.close();
  }
}
