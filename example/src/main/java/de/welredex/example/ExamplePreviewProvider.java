/*
 * Builds preview sessions for ExampleModel. open fills a new model according to the example name
 * and pairs it with a context whose only service is a fixed UTC clock. Each call builds its own
 * model, so sessions share no model state, and closing a session does nothing.
 */
package de.welredex.example;

import de.welredex.fxdesigner.preview.PreviewProvider;
import de.welredex.fxdesigner.preview.PreviewSession;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Preview data for ExampleView; the examples are listed in META-INF/welredex-fx-designer/examples.properties. */
public class ExamplePreviewProvider implements PreviewProvider<ExampleModel, ExampleContext> {
    @Override
    public Class<ExampleModel> modelType() {
        return ExampleModel.class;
    }

    @Override
    public PreviewSession<ExampleModel, ExampleContext> open(String example) {
        ExampleModel model = new ExampleModel();
        // Only "team" and "draft" are known; any other name throws IllegalArgumentException, and a
        // null name fails in the String switch with NullPointerException.
        switch (example) {
            case "team" -> {
                model.setText("Release 1.0");
                model.setDone(true);
                // List.of is immutable, so the lists are copied into ArrayList to let the preview
                // change tags and rows.
                model.setTags(new ArrayList<>(List.of("ui", "fx", "preview")));
                model.setRows(new ArrayList<>(List.of(new Member("Ada", "Lead"), new Member("Linus", "Build"),
                        new Member("Grace", "Tests"))));
            }
            case "draft" -> {
                model.setText("Draft");
                model.setRows(new ArrayList<>(List.of(new Member("Ada", "Lead"))));
            }
            default -> throw new IllegalArgumentException("Unknown example: " + example);
        }
        // A fixed clock keeps previews reproducible.
        ExampleContext context = new ExampleContext(Map.of(Clock.class,
                Clock.fixed(Instant.parse("2026-01-15T10:00:00Z"), ZoneOffset.UTC)));
        // The session returns the same model and context objects on every call.
        return new PreviewSession<>() {
            @Override public ExampleModel model() { return model; }
            @Override public ExampleContext context() { return context; }
            @Override public void close() { }
        };
    }
}
