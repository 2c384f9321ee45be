package com.evvavo.sdk.android.resources;

/**
 * The close "X" button, 144x144 px (xxxhdpi): a blank placeholder PNG, the art is missing.
 */
public class cancel_xxxhdpi extends Resource {
    @Override
    public String getDataString() {
        return "iVBORw0KGgoAAAANSUhEUgAAAJAAAACQCAYAAADnRuK4AAAAZ0lEQVR42u3BMQEAAADCoPVP7WkJoAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA4AZEnwABe4vReQAAAABJRU5ErkJggg==";
    }
}
