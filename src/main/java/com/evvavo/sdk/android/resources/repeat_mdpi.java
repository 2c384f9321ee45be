package com.evvavo.sdk.android.resources;

/**
 * The replay arrow button, 36x36 px (mdpi): a blank placeholder PNG, the art is missing.
 */
public class repeat_mdpi extends Resource {
    @Override
    public String getDataString() {
        return "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAAAHElEQVR42u3BMQEAAADCoPVPbQdvoAAAAAAAfgMUZAABkfZsKAAAAABJRU5ErkJggg==";
    }
}
