package com.evvavo.sdk.android.resources;

/**
 * The close "X" button, 54x54 px (hdpi): a blank placeholder PNG, the art is missing.
 */
public class cancel_hdpi extends Resource {
    @Override
    public String getDataString() {
        return "iVBORw0KGgoAAAANSUhEUgAAADYAAAA2CAYAAACMRWrdAAAAIklEQVR42u3BMQEAAADCoPVPbQsvoAAAAAAAAAAAAAAA+BktxgABPnX7rgAAAABJRU5ErkJggg==";
    }
}
