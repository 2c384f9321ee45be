package com.evvavo.sdk.android.resources;

/**
 * The close "X" button, 36x36 px (mdpi): a blank placeholder PNG, the art is missing.
 */
public class cancel_mdpi extends Resource {
    @Override
    public String getDataString() {
        return "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAAAHElEQVR42u3BMQEAAADCoPVPbQdvoAAAAAAAfgMUZAABkfZsKAAAAABJRU5ErkJggg==";
    }
}
