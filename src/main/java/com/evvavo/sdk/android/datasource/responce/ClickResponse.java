/*
 * Empty BaseResponse subtype; only its class distinguishes it from the other responses.
 */
package com.evvavo.sdk.android.datasource.responce;

public class ClickResponse extends BaseResponse {
}
