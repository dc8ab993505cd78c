/*
 * Opens typed preview sessions for a view resource and reports their model type.
 */
package de.welredex.fxdesigner.preview;

public interface PreviewProvider<M, C> {
    Class<M> modelType();
    PreviewSession<M, C> open(String viewResource) throws Exception;
}
