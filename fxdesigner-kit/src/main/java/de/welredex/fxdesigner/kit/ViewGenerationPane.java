/*
 * A JavaFX pane for generating a new FXML View from a Model class. The user loads the Model's
 * fields, sets how each field is shown, reviews the generated XML against the target runtime and
 * then creates it as a new file next to the origin document. discover() sends a seed document
 * through the workflow and turns the binding metadata it returns into list items. show() and
 * edit() copy the selected item to and from the editor controls. review() generates XML, draws a
 * structural preview, validates the XML and stores a Review, and create() writes the file only if
 * that Review still matches the current version, the source revision and the build id. Three
 * pieces of state are shared by all handlers: the version counter, the loading flag and the
 * reviewed value. Async callbacks return to the FX thread through fx().
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.generation.ViewGeneration;
import de.welredex.fxdesigner.host.HostServices;
import de.welredex.fxdesigner.protocol.BindingMetadata;
import de.welredex.fxdesigner.workflow.DesignerWorkflow;
import de.welredex.fxdesigner.workflow.HostLaunch;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Owners must call close() to shut down the workflow and unregister the document change listener;
 * until then, changes to reactor documents keep invalidating the review.
 */
public final class ViewGenerationPane extends VBox implements AutoCloseable
    {
        /**
         * Supplies document sessions, change notifications and navigation for snapshots, file
         * creation and opening results.
         */
        private final HostServices host;
        /**
         * The document whose snapshot is the base for every proposal; the generated file is
         * resolved as a sibling of this path.
         */
        private final Path origin;
        /**
         * Built in the constructor from the launch configuration, with its status callback
         * discarded; it answers binding, build id and component source queries.
         */
        private final DesignerWorkflow workflow;
        /**
         * model and controller feed ViewGeneration.seed and generate. destination is checked by
         * filename() and starts as "NewView.fxml". label edits the selected field.
         */
        private final TextField model = text("generate-model","Fully qualified Model"),controller=text("generate-controller","Optional existing Controller"),destination=text("generate-file","New sibling filename.fxml"),label=text("generate-label","Label");
        /**
         * List order is the order passed to generate, so move() changes the output. In choices()
         * an item's index also becomes its generated id through ViewGeneration.id(index).
         */
        private final ListView<ViewGeneration.Field> fields=new ListView<>();
        private final CheckBox include=new CheckBox("Include Attribute");
        /**
         * Holds every Control enum value; changing it re-runs configureEditors(), and choosing
         * Label also forces direction to "view".
         */
        private final ComboBox<ViewGeneration.Control> control=new ComboBox<>();
        /**
         * direction offers "both", "view" and "model". component and converter are editable, their
         * item lists are filled by choices(), and edit() reads their editor text rather than their
         * value.
         */
        private final ComboBox<String> direction=new ComboBox<>(),component=new ComboBox<>(),converter=new ComboBox<>();
        /**
         * columns holds one "attribute | header | width" line per table column, read by columns().
         * preview and choices are read-only outputs of review() and choices().
         */
        private final TextArea columns=new TextArea(),preview=new TextArea(),choices=new TextArea();
        /**
         * Cleared and rebuilt by each review(); it shows structure only, with labels and
         * placeholder controls.
         */
        private final GridPane layoutPreview=new GridPane();
        private final Label status=new Label("Load a Model from the current successful build, choose fields, then review.");
        /**
         * Stays disabled until a review reports no ERROR problems; each invalidate() disables it
         * again.
         */
        private final Button create=new Button("Create reviewed View");
        /**
         * Handle returned by documents().onChange; closing it in close() unregisters the listener.
         */
        private final AutoCloseable changes;
        /**
         * loading suppresses edit() and invalidate() while controls are filled in code. closed
         * stops queued FX tasks after close().
         */
        private boolean loading,closed;
        /**
         * Bumped by every change and every new async request. Async results carry a ticket and are
         * ignored once the ticket no longer equals version.
         */
        private long version;
        /**
         * Set only by a review without ERROR problems. Cleared by any change, so Create needs a
         * fresh review.
         */
        private Review reviewed;

        /**
         * Builds a TextField with a fixed id and prompt text.
         */
        private static TextField text(String id,String prompt){TextField t=new TextField();t.setId(id);t.setPromptText(prompt);return t;}
        /**
         * Wires a button to a Runnable, ignoring the action event.
         */
        private static Button button(String name,Runnable action){Button b=new Button(name);b.setOnAction(e->action.run());return b;}
        /**
         * Runs on the FX thread and skips work that arrives after close().
         */
        private void fx(Runnable task)
            {Platform.runLater(()->{if(!closed)task.run();});}
        /**
         * Shows only the innermost cause, since async failures arrive wrapped.
         */
        private void fail(Throwable error)
            {while(error.getCause()!=null)error=error.getCause();status.setText("Generation: "+error.getMessage());}

        /**
         * Does nothing while controls are filled in code, so programmatic updates do not discard a
         * review.
         */
        private void invalidate(){if(loading)return;version++;reviewed=null;create.setDisable(true);status.setText("Choices changed; review again before creating a file.");}

        /**
         * Choosing Label forces direction "view" unless values are being loaded. A chosen
         * Component or Converter is copied into its editor, which is where edit() reads from. Any
         * document change under the configuration's directory invalidates the review. The model
         * name is read from a "<?welredex-model Name?>" instruction only while the field is
         * still blank.
         */
        public ViewGenerationPane(HostServices host,HostLaunch launch,Path origin)throws Exception
            {super(6);this.host=host;this.origin=origin;workflow=new DesignerWorkflow(host,launch.configuration(),launch.context(),launch.maven(),launch.tools(),status->{});setId("view-generation");fields.setId("generate-fields");fields.setPrefHeight(130);include.setId("generate-include");control.setId("generate-control");direction.setId("generate-direction");component.setId("generate-component");converter.setId("generate-converter");columns.setId("generate-columns");columns.setPromptText("Table Columns: attribute | header | optional width (one per line)");columns.setPrefRowCount(2);control.getItems().setAll(ViewGeneration.Control.values());direction.getItems().setAll("both","view","model");component.setEditable(true);converter.setEditable(true);preview.setId("generate-preview");preview.setEditable(false);preview.setPrefRowCount(5);choices.setId("generate-choices");choices.setEditable(false);choices.setPrefRowCount(3);status.setId("generate-status");status.setWrapText(true);layoutPreview.setId("generate-layout");layoutPreview.setHgap(12);layoutPreview.setVgap(10);create.setId("generate-create");create.setDisable(true);create.setOnAction(e->create());destination.setText("NewView.fxml");getChildren().addAll(new Label("Generate a new editable View (existing files are never replaced)"),new HBox(6,model,controller,button("Load Model fields",this::discover)),fields,new HBox(6,include,label,control,direction),new HBox(6,new Label("Component / Row"),component,new Label("Converter"),converter,button("Discover field choices",this::choices),button("Open selected Component / Row",this::openComponent)),columns,new HBox(6,button("Move field up",()->move(-1)),button("Move field down",()->move(1))),choices,destination,button("Review generated View",this::review),new Label("Layout preview (structure only; Components run in target previews)"),layoutPreview,preview,status,create);fields.getSelectionModel().selectedItemProperty().addListener((o,old,value)->show(value));for(TextField t:List.of(model,controller,destination))t.textProperty().addListener((o,old,value)->invalidate());label.textProperty().addListener((o,old,value)->edit());columns.textProperty().addListener((o,old,value)->edit());include.selectedProperty().addListener((o,old,value)->edit());control.valueProperty().addListener((o,old,value)->{if(!loading&&value==ViewGeneration.Control.Label)direction.setValue("view");configureEditors();edit();});direction.valueProperty().addListener((o,old,value)->edit());for(ComboBox<String> box:List.of(component,converter)){box.valueProperty().addListener((o,old,value)->{if(!loading&&value!=null)box.getEditor().setText(value);edit();});box.getEditor().textProperty().addListener((o,old,value)->edit());}Path reactor=launch.configuration().getParent().toRealPath();changes=host.documents().onChange(uri->{if(Path.of(uri).startsWith(reactor))fx(this::invalidate);});snapshot().thenAccept(d->fx(()->{if(model.getText().isBlank()){Matcher m=Pattern.compile("<\\?welredex-model\\s+([^?\\s]+)\\s*\\?>").matcher(d.text());if(m.find())model.setText(m.group(1));}}));}

        // Opens the origin document, takes one snapshot and closes the session again.
        private java.util.concurrent.CompletionStage<DocumentSnapshot> snapshot(){return host.documents().open(origin.toUri()).thenCompose(d->d.snapshot().whenComplete((s,e)->d.close()));}
        /**
         * Keeps the base document and revision but replaces the text, so the target checks unsaved
         * proposed XML.
         */
        private static DocumentSnapshot proposed(DocumentSnapshot base,String xml){return new DocumentSnapshot(base.document(),base.revision(),xml,true,true);}
        /**
         * Enables only the editors that matter for the current control. For Repeat or Table,
         * direction and converter are disabled and component is enabled; columns is enabled only
         * for Table. For Component, converter is disabled and component is enabled. For any other
         * control, including a null value, component and columns are disabled and converter is
         * enabled.
         */
        private void configureEditors()
            {ViewGeneration.Control c=control.getValue();boolean collection=c==ViewGeneration.Control.Repeat||c==ViewGeneration.Control.Table;direction.setDisable(collection);converter.setDisable(collection||c==ViewGeneration.Control.Component);component.setDisable(!collection&&c!=ViewGeneration.Control.Component);columns.setDisable(c!=ViewGeneration.Control.Table);}
        /**
         * Resolves the name typed in the component editor to a source URI through the workflow and
         * opens it at offset 0; a failure at either step is shown in the status line.
         */
        private void openComponent(){workflow.componentSource(component.getEditor().getText().trim()).thenCompose(uri->host.navigation().open(new HostServices.Location(uri,0))).whenComplete((v,e)->{if(e!=null)fx(()->fail(e));});}

        /**
         * Copies the item into the editors with loading set, so the listeners neither write back
         * through edit() nor force Label's direction. Columns are written as "attribute | header |
         * width", which columns() parses back. configureEditors() runs in finally after loading is
         * cleared, so the enabled editors match the item even if a setter throws.
         */
        private void show(ViewGeneration.Field f)
            {if(loading||f==null)return;loading=true;try{include.setSelected(f.included());label.setText(f.label());control.setValue(f.control());direction.setValue(f.direction());component.getEditor().setText(f.component());converter.getEditor().setText(f.converter());columns.setText(String.join("\n",f.columns().stream().map(c->c.attribute()+" | "+c.header()+" | "+c.width()).toList()));}finally{loading=false;configureEditors();}}

        /**
         * Parses the columns editor: blank lines are skipped and each line splits on '|' into at
         * most three parts. The header defaults to the attribute and the width to "". For example,
         * "name" gives (name, name, ""), "age | Age" gives (age, Age, ""), and "a|b|c|d" gives
         * width "c|d" because of the split limit.
         */
        private List<ViewGeneration.Column> columns()
            {return columns.getText().lines().filter(s->!s.isBlank()).map(line->{String[] p=line.split("\\|",3);return new ViewGeneration.Column(p[0].trim(),p.length>1?p[1].trim():p[0].trim(),p.length>2?p[2].trim():"");}).toList();}

        /**
         * Writing the item back goes through loading so the selection listener's show() does not
         * reload the old values into the editors.
         */
        private void edit()
            {if(loading)return;int index=fields.getSelectionModel().getSelectedIndex();if(index<0||control.getValue()==null||direction.getValue()==null)return;ViewGeneration.Field old=fields.getItems().get(index);ViewGeneration.Field next=new ViewGeneration.Field(old.path(),label.getText(),control.getValue(),direction.getValue(),converter.getEditor().getText().trim(),component.getEditor().getText().trim(),columns(),include.isSelected());loading=true;try{fields.getItems().set(index,next);fields.getSelectionModel().select(index);}finally{loading=false;}invalidate();}

        /**
         * Swaps the selected field with its neighbour and keeps it selected; with no selection, or
         * a move past either end, nothing happens. The swap changes generation order, so it
         * invalidates the review.
         */
        private void move(int delta)
            {int from=fields.getSelectionModel().getSelectedIndex(),to=from+delta;if(from<0||to<0||to>=fields.getItems().size())return;java.util.Collections.swap(fields.getItems(),from,to);fields.getSelectionModel().select(to);invalidate();}

        /**
         * Takes its ticket as ++version, so any earlier discover, review or choices result is
         * dropped. A seed that throws is reported synchronously. The origin snapshot's text is
         * replaced by the seed and bindings are requested with an empty path and "both". On
         * success the list is replaced, the first field is selected, which fills the editors
         * through show(), and diagnostics are appended to the status.
         */
        private void discover()
            {try{String seed=ViewGeneration.seed(model.getText().trim(),controller.getText().trim());long ticket=++version;reviewed=null;create.setDisable(true);status.setText("Discovering Model fields…");snapshot().thenCompose(d->workflow.bindings(false,proposed(d,seed),"","both")).whenComplete((m,e)->fx(()->{if(ticket!=version)return;if(e!=null){fail(e);return;}fields.getItems().setAll(ViewGeneration.propose(m));if(!fields.getItems().isEmpty())fields.getSelectionModel().selectFirst();status.setText("Discovered "+fields.getItems().size()+" fields. Nested Models need a Component; numeric text needs a Converter.\n"+String.join("\n",m.diagnostics()));}));}catch(Exception e){fail(e);}}

        // Generates a View containing only the selected field so the target can report its choices.
        private void choices()
            {int index=fields.getSelectionModel().getSelectedIndex();if(index<0)return;ViewGeneration.Field field=fields.getItems().get(index);String xml;try{java.util.ArrayList<ViewGeneration.Field> only=new java.util.ArrayList<>();for(int i=0;i<fields.getItems().size();i++){ViewGeneration.Field f=fields.getItems().get(i);only.add(new ViewGeneration.Field(f.path(),f.label(),f.control(),f.direction(),f.converter(),f.component(),f.columns(),i==index));}xml=ViewGeneration.generate(model.getText().trim(),controller.getText().trim(),only);}catch(Exception ignored){try{xml=ViewGeneration.seed(model.getText().trim(),controller.getText().trim());}catch(Exception e){fail(e);return;}}String proposal=xml;long ticket=version;snapshot().thenCompose(d->workflow.bindingDetails(false,proposed(d,proposal),field.path(),field.direction(),ViewGeneration.id(index),field.control().property())).whenComplete((m,e)->fx(()->{if(ticket!=version)return;if(e!=null){fail(e);return;}loading=true;try{String selected=component.getEditor().getText();String converterText=converter.getEditor().getText();List<BindingMetadata.RepeatOption> candidates=field.control()==ViewGeneration.Control.Table?m.tableRows():m.components();component.getItems().setAll(candidates.stream().map(BindingMetadata.RepeatOption::name).toList());converter.getItems().setAll(m.converters().stream().map(BindingMetadata.Converter::name).toList());component.getEditor().setText(selected);converter.getEditor().setText(converterText);choices.setText(String.join("\n",candidates.stream().map(Object::toString).toList())+"\n"+String.join("\n",m.converters().stream().map(Object::toString).toList())+"\nColumns: "+m.tableColumns());}finally{loading=false;}}));}

        /**
         * Accepts only a bare name that starts with a letter or underscore, uses letters, digits,
         * '_', '.' or '-', and ends in ".fxml". With no separators allowed, the file can only be a
         * sibling. "Orders.fxml" passes, while "sub/Orders.fxml" and ".fxml" throw.
         */
        private String filename()
            {String name=destination.getText().trim();if(!name.matches("[A-Za-z_][A-Za-z0-9_.-]*\\.fxml"))throw new IllegalArgumentException("Choose a new sibling .fxml filename (no directories)");return name;}

        /**
         * Clears any earlier review first, so a failed review never leaves Create enabled. The
         * preview gets one entry per included field. Section controls (Component, Repeat, Table,
         * ListView) get a label spanning both columns and the sample on the next row, while the
         * others sit label and sample on one row. For example, TextField then Table places the
         * text field at row 0 column 1, the Table label at row 1 and its sample at row 2, leaving
         * row at 3. Create is enabled only when no problem has severity "ERROR".
         */
        private void review()
            {reviewed=null;create.setDisable(true);try{String name=filename();List<ViewGeneration.Field> selected=List.copyOf(fields.getItems());if(selected.stream().noneMatch(ViewGeneration.Field::included))throw new IllegalArgumentException("Include at least one Attribute");String xml=ViewGeneration.generate(model.getText().trim(),controller.getText().trim(),selected);preview.setText(xml);this.layoutPreview.getChildren().clear();int row=0;for(ViewGeneration.Field f:selected){if(!f.included())continue;boolean section=java.util.Set.of(ViewGeneration.Control.Component,ViewGeneration.Control.Repeat,ViewGeneration.Control.Table,ViewGeneration.Control.ListView).contains(f.control());this.layoutPreview.add(new Label(f.label()),0,row,section?2:1,1);Node sample=switch(f.control()){case TextField->{TextField t=new TextField();t.setPromptText(f.path());t.setEditable(false);yield t;}case CheckBox->{CheckBox c=new CheckBox();c.setMouseTransparent(true);yield c;}default->new Label("["+f.control()+(f.component().isBlank()?"":" · "+f.component())+"]");};this.layoutPreview.add(sample,section?0:1,section?++row:row,section?2:1,1);row++;}
                // Staleness is checked against the build id read before and after the binding
                // check, so a build that finishes mid-review cancels it. Any version bump in the
                // meantime drops the result.
                long ticket=++version;status.setText("Validating proposed FXML in target runtime…");snapshot().thenCompose(d->workflow.currentBuildId(d.document()).thenCompose(build->workflow.bindings(false,proposed(d,xml),"","both").thenCompose(m->workflow.currentBuildId(d.document()).thenApply(now->{if(!build.equals(now))throw new CancellationException("Build changed during review");return new CheckedReview(new Review(xml,name,build,d.revision(),ticket),m);})))).whenComplete((result,e)->fx(()->{if(ticket!=version)return;if(e!=null){fail(e);return;}BindingMetadata m=result.metadata();boolean invalid=m.problems().stream().anyMatch(p->p.severity().equals("ERROR"));status.setText((invalid?"Review blocked":"Review ready")+"\n"+String.join("\n",m.problems().stream().map(p->p.severity()+": "+p.message()).toList()));if(!invalid){reviewed=result.review();create.setDisable(false);}}));}catch(Exception e){fail(e);}}

        /**
         * Creation re-checks three things: the review's version, the source revision and the build
         * id. A mismatch in any of them means review again. The file is only created, never
         * replaced.
         */
        private void create()
            {Review r=reviewed;if(r==null||r.version()!=version)return;create.setDisable(true);snapshot().thenCompose(d->{if(d.revision()!=r.revision())return CompletableFuture.failedFuture(new CancellationException("Source changed; review again"));return workflow.currentBuildId(d.document());}).whenComplete((build,e)->fx(()->{if(r.version()!=version)return;if(e!=null){fail(e);return;}if(!r.build().equals(build)){invalidate();status.setText("Build changed; review again");return;}URI uri=origin.resolveSibling(r.filename()).toUri();setDisable(true);host.documents().create(uri,r.text()).thenCompose(d->{d.close();return host.navigation().open(new HostServices.Location(uri,0));}).whenComplete((v,error)->fx(()->{setDisable(false);reviewed=null;version++;create.setDisable(true);if(error!=null)fail(error);else status.setText("Created and opened "+r.filename()+". Further changes use the normal editor; Build and Refresh before target preview.");}));}));}

        /**
         * closed is set first so callbacks queued from the closing workflow do nothing. A failure
         * to unregister the change listener is ignored.
         */
        @Override public void close(){closed=true;workflow.close();try{changes.close();}catch(Exception ignored){}}
        /**
         * Everything create() must re-check: the reviewed XML, the target filename, the build id
         * and source revision seen at review, and the version ticket that review took.
         */
        private record Review(String text,String filename,String build,long revision,long version){}
        /**
         * Carries the Review together with the validation metadata, so the FX callback can inspect
         * the problems before deciding whether to store the Review.
         */
        private record CheckedReview(Review review,BindingMetadata metadata){}
    }
