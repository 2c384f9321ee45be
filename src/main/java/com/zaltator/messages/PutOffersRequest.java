/*
 * Updates one offer with a PUT to api/2/offers/<offer id>. The caller sets state, referrer,
 * offeree_id and attributionMethod after construction, using the STATE_ and ATTR_METHOD_
 * constants; the offer id goes only into the URL, since its field has no @Expose.
 */
package com.zaltator.messages;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PutOffersRequest extends ZaltatorApiRequest {
    public static final int STATE_OPEN = 0;
    public static final int STATE_CLICKED = 1;
    public static final int STATE_ATTRIBUTED = 2;
    public static final int STATE_PAID = 3;
    public static final int STATE_OFFEREE_GRANTED = 4;
    public static final int STATE_OFFEROR_GRANTED = 5;
    public static final int STATE_EXPIRED = 6;
    public static final int STATE_ERROR = 7;

    public static final int ATTR_METHOD_INSTALLATION = 0;
    public static final int ATTR_METHOD_DEEP_LINK = 1;

    /**
     * Left unset, the int fields stay 0, which sends STATE_OPEN and ATTR_METHOD_INSTALLATION.
     */
    @Expose
    @SerializedName("state")
    public int state;

    @Expose
    @SerializedName("referrer")
    public String referrer;

    @Expose
    @SerializedName("offeree_id")
    public String offeree_id;

    @Expose
    @SerializedName("attribution_method")
    public int attributionMethod;

    private String mOfferId;

    public PutOffersRequest(Context ctx, String offerId) {
        super(ctx);

        mOfferId = offerId;
    }

    public Uri getParameterizedUrl() {
        return Uri.withAppendedPath(
                super.getParameterizedUrl(),
                String.format("offers/%s", mOfferId));
    }

    public int getMethod() {
        return Request.Method.PUT;
    }
}
