/*
 * Banner payload as public fields: markup, ad type, refresh interval and size.
 */
package com.evvavo.sdk.android.datasource.data;

public class BannerData extends BaseData {
    public String html;
    public String adType;
    public int refreshInterval;
    public int width;
    public int height;
}
