package de.welredex.example;

import de.welredex.fx.view.ViewModelClass;

import java.time.Clock;
import java.time.LocalDate;

/** Controller of ExampleView; the Clock comes from the view's dependency context. */
@ViewModelClass(ExampleViewModel.class)
public class ExampleController {
    private final ExampleModel model;
    private final Clock clock;

    public ExampleController(ExampleModel model, Clock clock) {
        this.model = model;
        this.clock = clock;
    }

    public String summary() {
        return model.getRows().size() + " members, " + LocalDate.now(clock);
    }
}
