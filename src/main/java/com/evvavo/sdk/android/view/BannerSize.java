/*
 * The three banner sizes: 320x50, 728x90 and fullscreen.
 */
package com.evvavo.sdk.android.view;

public enum BannerSize {
    BANNER_SIZE_320x50, BANNER_SIZE_728x90, BANNER_SIZE_FULLSCREEN
}
