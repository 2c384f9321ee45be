/*
 * A banner request's answer, as public fields: a token, the banner, any third-party banner
 * descriptions and the video banner's details.
 */
package com.evvavo.sdk.android.datasource.responce;

import com.evvavo.sdk.android.datasource.dataobjects.Banner;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.evvavo.sdk.android.datasource.dataobjects.VideoBannerInfo;

public class BannerResponse extends BaseResponse {
    public String token;
    public Banner banner;
    public ExternalBannerInfo[] externalBannerInfo;
    public VideoBannerInfo videoBannerInfo;
}
