/*
 * Two outcomes, OK or ERROR, that a third-party banner attempt can have.
 */
package com.evvavo.sdk.android.datasource.server;

public enum ExternalBannerStatus {
    OK, ERROR
}
