package com.evvavo.sdk.android.resources;

/**
 * The replay arrow button, 54x54 px (hdpi): a blank placeholder PNG, the art is missing.
 */
public class repeat_hdpi extends Resource {
    @Override
    public String getDataString() {
        return "iVBORw0KGgoAAAANSUhEUgAAADYAAAA2CAYAAACMRWrdAAAAIklEQVR42u3BMQEAAADCoPVPbQsvoAAAAAAAAAAAAAAA+BktxgABPnX7rgAAAABJRU5ErkJggg==";
    }
}
