package com.evvavo.sdk.android.resources;

/**
 * The close "X" button, 27x27 px (ldpi): a blank placeholder PNG, the art is missing.
 */
public class cancel_ldpi extends Resource {
    @Override
    public String getDataString() {
        return "iVBORw0KGgoAAAANSUhEUgAAABsAAAAbCAYAAACN1PRVAAAAGklEQVR42u3BMQEAAADCoPVPbQsvoAAAgJMBC38AAVhoxnoAAAAASUVORK5CYII=";
    }
}
