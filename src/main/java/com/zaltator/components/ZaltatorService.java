package com.zaltator.components;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zaltator.managers.Communicator;
import com.zaltator.managers.Logger;
import com.zaltator.messages.GsonVolleyRequest;
import com.zaltator.messages.PutOffersRequest;
import com.zaltator.messages.ZaltatorApiResponse;

/**
 * The SDK's background service.
 */
public class ZaltatorService extends Service {
    private static final String TAG = "ZaltatorService";

    /**
     * Report to the backend that the offer was attributed to this user (PUT offers/{offerId}).
     * @param method the attribution method (PutOffersRequest.ATTR_METHOD_*)
     * @param uri the link that brought the offer
     */
    public static void requestAttribute(Context ctx, int method, String offerId, Uri uri) {
        PutOffersRequest request = new PutOffersRequest(ctx, offerId);
        request.state = PutOffersRequest.STATE_ATTRIBUTED;
        request.referrer = uri.toString();
        request.attributionMethod = method;

        Logger.v(TAG, "sending PutOffersRequest for offer " + offerId);
        Communicator.getInstance(ctx).sendRequestToBackend(new GsonVolleyRequest<PutOffersRequest, ZaltatorApiResponse>(
                ctx, request, PutOffersRequest.class, ZaltatorApiResponse.class, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.w(TAG, "PutOffersRequest failed", error);
                    }
                }));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
