/*
 * Runs once per start of the SDK's initialisation, on a worker thread, since it blocks while
 * waiting for the backend. It fetches the configuration, stores it through ConfigurationManager,
 * broadcasts CONFIG_STATUS_CHANGED, and then runs PostConfigWorker in line. After that it
 * broadcasts PACKAGE_STATUS_CHANGED if the web package is present. Other workers use
 * isConfigDownloaded as their precondition.
 */
package com.zaltator.components;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.toolbox.RequestFuture;
import com.zaltator.Utils;
import com.zaltator.managers.Communicator;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.Logger;
import com.zaltator.managers.ZaltatorPackageManager;
import com.zaltator.messages.GetConfigRequest;
import com.zaltator.messages.GetConfigResponse;
import com.zaltator.messages.GsonVolleyRequest;

/**
 * Downloads and stores the configuration (GET configuration), tells the SDK (CONFIG_STATUS), then prepares
 * what depends on it (PostConfigWorker) and tells the SDK when the packages are ready (PACKAGE_STATUS).
 */
public class InitZaltatorWorker extends ZaltatorServiceWorker {

    public InitZaltatorWorker(Context ctx) {
        super(ctx);
    }

    /**
     * Tells whether a configuration is stored: getConfig throws ConfigNotFoundException when it is
     * not, and that exception becomes false.
     */
    public static boolean isConfigDownloaded(Context ctx) {
        try {
            ConfigurationManager.getInstance().getConfig(ctx);
            return true;
        } catch (ConfigurationManager.ConfigNotFoundException e) {
            return false;
        }
    }

    @Override
    boolean isAbleToRun() {
        return Utils.checkNetworkAvailable(mCtx);
    }

    @Override
    public void run() {
        try {
            Logger.i("InitZaltatorWorker", "started");

            // Without a connection nothing is fetched or broadcast, and the stored configuration,
            // if any, stays as it was.
            if (! isAbleToRun()) {
                Logger.w("InitZaltatorWorker", "internet unavailable. configuration was not downloaded.");
                return;
            }

            // The future serves as both the success and error listener, and future.get() blocks
            // this thread until Volley delivers one of them.
            RequestFuture<GetConfigResponse> future = RequestFuture.newFuture();
            Communicator.getInstance(mCtx).sendRequestToBackend(new GsonVolleyRequest<GetConfigRequest, GetConfigResponse>(
                    mCtx, new GetConfigRequest(mCtx), GetConfigRequest.class, GetConfigResponse.class, future, future));
            // The configuration is stored before the broadcast, so receivers that read it on
            // CONFIG_STATUS_CHANGED find the new one.
            ConfigurationManager.getInstance().setConfig(mCtx, future.get().getDictionary());

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mCtx);
            broadcastManager.sendBroadcast(new Intent(DynamicBroadcastReceiver.ACTION_CONFIG_STATUS_CHANGED));

            // Runs on this thread, so the package check below sees whatever PostConfigWorker has
            // prepared.
            new PostConfigWorker(mCtx).run();

            if (ZaltatorPackageManager.isPackageDownloaded(mCtx)) {
                broadcastManager.sendBroadcast(new Intent(DynamicBroadcastReceiver.ACTION_PACKAGE_STATUS_CHANGED));
            }

            Logger.i("InitZaltatorWorker", "done.");
        } catch (Exception ex) {
            Logger.e("InitZaltatorWorker", "error occurred", ex);
        }
    }
}
