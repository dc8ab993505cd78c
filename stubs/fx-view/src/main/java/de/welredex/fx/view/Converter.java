// Stand-in for WelredexLib FX view 1.0.7: converts a DirectBinding's Model value (A) to the control's value (C).
package de.welredex.fx.view;

public interface Converter<A, C> {
    C toControlValue(A value);

    /** Used for the directions "model" and "both"; converters that cannot go back keep this default. */
    default A toAttributeValue(C value) {
        throw new UnsupportedOperationException(getClass().getName() + " converts towards the control only");
    }
}
