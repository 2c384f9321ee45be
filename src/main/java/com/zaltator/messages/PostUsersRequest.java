/*
 * Registers the current installation as a user with a POST to api/2/users. The constructor fills
 * the body from the installation id, the app user id held by ZaltatorManager and device metadata;
 * only the @Expose fields are sent, under their @SerializedName keys.
 */
package com.zaltator.messages;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zaltator.entities.Id;
import com.zaltator.entities.Metadata;
import com.zaltator.managers.ZaltatorManager;

public class PostUsersRequest extends ZaltatorApiRequest {
    public static final int SOURCE_ID_NATIVE = 1;

    @Expose
    @SerializedName("unique_user_id")
    public String uniqueUserId;

    @Expose
    @SerializedName("unique_user_id_type")
    public String uniqueUserIdType;

    @Expose
    @SerializedName("app_user_id")
    public String appUserId;

    /**
     * The constructor does not set this field; if it stays null, GsonVolleyRequest's Gson leaves
     * it out of the JSON.
     */
    @Expose
    @SerializedName("push_notification_id")
    public String gcmRegisterId;

    @Expose
    @SerializedName("source_id")
    public int sourceId;

    @Expose
    @SerializedName("metadata")
    public Metadata metadata;

    public PostUsersRequest(Context ctx) {
        super(ctx);

        uniqueUserId = Id.installationId(mCtx);
        uniqueUserIdType = UNIQUE_USER_TYPE_INSTALLATION_ID;
        appUserId = ZaltatorManager.getInstance().getAppUserId();
        sourceId = SOURCE_ID_NATIVE;
        metadata = Metadata.getMetadata(ctx, false);
    }

    public Uri getParameterizedUrl() {
        return Uri.withAppendedPath(
                super.getParameterizedUrl(),
                "users");
    }

    public int getMethod() {
        return Request.Method.POST;
    }
}
