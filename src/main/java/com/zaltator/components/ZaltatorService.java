package com.zaltator.components;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zaltator.managers.Communicator;
import com.zaltator.managers.Logger;
import com.zaltator.messages.GsonVolleyRequest;
import com.zaltator.messages.PutOffersRequest;
import com.zaltator.messages.ZaltatorApiResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's background service. While it lives, the DynamicBroadcastReceiver listens to the SDK's broadcasts.
 * Each start runs a worker on the service's thread: the notifications sync for the action "sync_notifications",
 * and otherwise the initialization (configuration, then packages).
 */
public class ZaltatorService extends Service {
    private static final String TAG = "ZaltatorService";
    public static final String ACTION_SYNC_NOTIFICATIONS = "sync_notifications";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final DynamicBroadcastReceiver mReceiver = new DynamicBroadcastReceiver();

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
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, DynamicBroadcastReceiver.getIntentFilter());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        Logger.v(TAG, "started. action: " + action);

        if (ACTION_SYNC_NOTIFICATIONS.equals(action)) {
            mExecutor.execute(new SyncNotificationsWorker(getApplicationContext()));
        } else {
            mExecutor.execute(new InitZaltatorWorker(getApplicationContext()));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
