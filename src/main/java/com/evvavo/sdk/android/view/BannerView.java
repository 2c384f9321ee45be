package com.evvavo.sdk.android.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The standard banner: a {@link BaseBannerView} to put in a layout.
 */
public class BannerView extends BaseBannerView {

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
