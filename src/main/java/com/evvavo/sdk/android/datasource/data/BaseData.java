/*
 * Empty common supertype; BannerData extends it and adds the banner fields.
 */
package com.evvavo.sdk.android.datasource.data;

public class BaseData {
}
