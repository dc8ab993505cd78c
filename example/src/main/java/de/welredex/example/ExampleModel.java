/*
 * A mutable bean holding a title text, a done flag, a tag list and member rows. Text starts empty
 * and both lists start empty and mutable. Getters return the stored list itself and setters store
 * the given list as is.
 */
package de.welredex.example;

import java.util.ArrayList;
import java.util.List;

/** The Model of ExampleView: a title, a flag, tags and team members. */
public class ExampleModel {
    private String text = "";
    private boolean done;
    private List<String> tags = new ArrayList<>();
    private List<Member> rows = new ArrayList<>();

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public boolean isDone() { return done; }
    public void setDone(boolean done) { this.done = done; }
    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags; }
    public List<Member> getRows() { return rows; }
    public void setRows(List<Member> rows) { this.rows = rows; }
}
