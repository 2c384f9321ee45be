/*
 * Runs each DataStorage request on a background thread pool and delivers the result to an
 * ICallbackResponse on the main thread. Every public method queues a task that calls the matching
 * DataStorage method. On DataStorageException, the task builds an ErrorResponse with status
 * "ERROR" and the exception message instead. The response is then posted through a main-looper
 * Handler. The overloads without an ad id pass null, which leaves the network id out of the
 * request. One shared instance is created when the class loads.
 */
package com.evvavo.sdk.android.datasource;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;
import com.evvavo.sdk.android.datasource.responce.ErrorResponse;
import com.evvavo.sdk.android.datasource.server.ExternalBannerStatus;
import com.evvavo.sdk.android.view.BannerConfiguration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncCall {

    /**
     * Created eagerly in the static block below; the private constructor means no other instance
     * is built.
     */
    public static AsyncCall instance;

    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Core size 2, maximum 5, idle timeout 1 second. An unbounded LinkedBlockingQueue never
     * refuses a task, so the executor keeps two threads and queues the rest instead of growing
     * toward 5.
     */
    private final ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(2, 5, 1, TimeUnit.SECONDS, workQueue);
    private final Handler handler;

    static {
        instance = new AsyncCall();
    }

    private AsyncCall() {
        // Bound to the main looper, so callbacks run on the UI thread whichever pool thread
        // finished the request.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Runs onResponse later on the main thread, after the worker task has handed it over.
     */
    private void postResponse(final ICallbackResponse callbackResponse, final BaseResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callbackResponse.onResponse(response);
            }
        });
    }

    public void getBanner(final BannerConfiguration configuration,
                          final android.content.Context context,
                          final ICallbackResponse callbackResponse) {
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // On success the DataStorage response is posted as is; on DataStorageException an
                // ErrorResponse takes its place.
                BaseResponse response;
                try {
                    response = DataStorage.getInstance().getBanner(configuration, context);
                } catch (DataStorageException e) {
                    // Banner failures go through AdsLogger.Log, so they appear only in debug mode,
                    // unlike the other operations, which log through AdsLogger.error.
                    AdsLogger.Log(Log.getStackTraceString(e), e);
                    response = new ErrorResponse();
                    response.responseStatus = "ERROR";
                    response.message = e.getMessage();
                }

                postResponse(callbackResponse, response);
            }
        });
    }

    public void impression(final BannerConfiguration configuration,
                           final android.content.Context context,
                           final ICallbackResponse callbackResponse) {
        // A null adId makes ApiRequestBuilder.withAdNetworkId skip the adNetworkId field.
        impression(null, configuration, context, callbackResponse);
    }

    public void impression(final String adId,
                           final BannerConfiguration configuration,
                           final android.content.Context context,
                           final ICallbackResponse callbackResponse) {
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BaseResponse response;
                try {
                    response = DataStorage.getInstance().impression(adId, configuration, context);
                } catch (DataStorageException e) {
                    // The failure is logged at error level, and the callback still gets an
                    // ErrorResponse carrying the exception message.
                    AdsLogger.error("Failed to register impression!", e);
                    response = new ErrorResponse();
                    response.responseStatus = "ERROR";
                    response.message = e.getMessage();
                }

                postResponse(callbackResponse, response);
            }
        });
    }

    public void click(final BannerConfiguration configuration,
                      final android.content.Context context,
                      final ICallbackResponse callbackResponse) {
        // Like the impression overload, null leaves the network id out of the click request.
        click(null, configuration, context, callbackResponse);
    }

    public void click(final String adId,
                      final BannerConfiguration configuration,
                      final android.content.Context context,
                      final ICallbackResponse callbackResponse) {
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BaseResponse response;
                try {
                    response = DataStorage.getInstance().click(adId, configuration, context);
                } catch (DataStorageException e) {
                    AdsLogger.error("Failed to register click!", e);
                    response = new ErrorResponse();
                    response.responseStatus = "ERROR";
                    response.message = e.getMessage();
                }

                postResponse(callbackResponse, response);
            }
        });
    }

    /**
     * Reports the result of an externally served ad; externalBannerStatus is written through
     * toString as the request's status field.
     */
    public void externalReport(final String adId,
                               final ExternalBannerStatus externalBannerStatus,
                               final BannerConfiguration configuration,
                               final Context context,
                               final ICallbackResponse callbackResponse) {
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BaseResponse response;
                try {
                    response = DataStorage.getInstance().externalReport(adId, externalBannerStatus, configuration, context);
                } catch (DataStorageException e) {
                    AdsLogger.error("Failed to register external get!", e);
                    response = new ErrorResponse();
                    response.responseStatus = "ERROR";
                    response.message = e.getMessage();
                }
                postResponse(callbackResponse, response);
            }
        });
    }

    /**
     * Reports a video event for the given ad id; the request carries the banner token and, when
     * the id is non-null, the network id.
     */
    public void videoReport(final String adId,
                            final BannerConfiguration configuration,
                            final Context context,
                            final ICallbackResponse callbackResponse) {
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BaseResponse response;
                try {
                    response = DataStorage.getInstance().videoReport(adId, configuration, context);
                } catch (DataStorageException e) {
                    AdsLogger.error("Failed to register video completed!", e);
                    response = new ErrorResponse();
                    response.responseStatus = "ERROR";
                    response.message = e.getMessage();
                }
                postResponse(callbackResponse, response);
            }
        });
    }

}
