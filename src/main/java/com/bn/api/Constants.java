/*
 * String names for intents exchanged in two request/response pairs: an app authorization check,
 * carrying app class, EAN, package and result extras, and a content purchase, carrying content
 * EAN, status and failure reason extras. Response actions are declared as prefixes rather than
 * complete action names.
 */
package com.bn.api;

public class Constants {

    public static final String APP_CLASS = "com.bn.nook.intent.extra.APP_CLASS";

    public static final String APP_EAN = "com.bn.nook.intent.extra.APP_EAN";

    public static final String APP_PACKAGE = "com.bn.nook.intent.extra.APP_PACKAGE";

    public static final String APP_AUTHORIZATION = "com.bn.nook.intent.extra.APP_AUTHORIZATION";

    /**
     * Action for the authorization request; its reply uses an action built on the RESPONSE_PREFIX
     * constant below.
     */
    public static final String ACTION_APP_AUTHORIZATION_CHECK_REQUEST = "com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_REQUEST";

    public static final String ACTION_APP_AUTHORIZATION_CHECK_RESPONSE_PREFIX = "com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_RESPONSE";

    public static final String APP_AUTHORIZATION_FAILURE_REASON = "com.bn.nook.intent.extra.APP_AUTHORIZATION_FAILURE_REASON";

    public static final String CONTENT_EAN = "com.bn.nook.intent.extra.CONTENT_EAN";

    public static final String ACTION_CONTENT_PURCHASE_REQUEST = "com.bn.nook.intent.action.CONTENT_PURCHASE_REQUEST";

    public static final String ACTION_CONTENT_PURCHASE_RESPONSE_PREFIX = "com.bn.nook.intent.action.CONTENT_PURCHASE_RESPONSE";

    public static final String CONTENT_PURCHASE_STATUS = "com.bn.nook.intent.extra.CONTENT_PURCHASE_STATUS";

    public static final String CONTENT_PURCHASE_FAILURE_REASON = "com.bn.nook.intent.extra.CONTENT_PURCHASE_FAILURE_REASON";

    /**
     * Throws on construction, so the strings are reachable only as static fields.
     */
    public Constants() {
        throw new RuntimeException("Stub!");
    }
}
