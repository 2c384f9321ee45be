package com.evvavo.sdk.android.resources;

/**
 * The close "X" button, 72x72 px (xhdpi): a blank placeholder PNG, the art is missing.
 */
public class cancel_xhdpi extends Resource {
    @Override
    public String getDataString() {
        return "iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAAK0lEQVR42u3BAQ0AAADCoPdPbQ43oAAAAAAAAAAAAAAAAAAAAAAAAAAAPgxRSAABIBiyrgAAAABJRU5ErkJggg==";
    }
}
