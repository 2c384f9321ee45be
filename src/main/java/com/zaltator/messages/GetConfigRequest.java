/*
 * Describes a GET for this app's Android configuration; the URL is the api/2 base followed by
 * apps/<app id>/android/configuration, with the app id looked up on each call.
 */
package com.zaltator.messages;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.zaltator.managers.ZaltatorManager;

public class GetConfigRequest extends ZaltatorApiRequest {
    public GetConfigRequest(Context ctx) {
        super(ctx);
    }

    public Uri getParameterizedUrl() {
        return Uri.withAppendedPath(
                super.getParameterizedUrl(),
                String.format("apps/%s/%s/configuration", ZaltatorManager.getInstance().getZaltatorAppId(mCtx), PLATFORM_ANDROID));
    }

    public int getMethod() {
        return Request.Method.GET;
    }
}
