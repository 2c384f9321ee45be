package com.evvavo.sdk.android.resources;

/**
 * The replay arrow button, 108x108 px (xxhdpi): a blank placeholder PNG, the art is missing.
 */
public class repeat_xxhdpi extends Resource {
    @Override
    public String getDataString() {
        return "iVBORw0KGgoAAAANSUhEUgAAAGwAAABsCAYAAACPZlfNAAAARElEQVR42u3BMQEAAADCoPVPbQhfoAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAHgNtqwAAQGsjTwAAAAASUVORK5CYII=";
    }
}
