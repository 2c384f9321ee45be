/*
 * Downloads the video whose URL the banner response carries into a cache folder on a background
 * thread, reports the outcome through the inherited post helpers, and later plays the file by
 * starting VideoBannerActivity. loadBanner stores the listener and starts the download. showBanner
 * passes the downloaded file's name to the activity, so it needs a finished load. Seven broadcast
 * receivers relay the activity's events to the listener, and the close receiver unregisters all of
 * them and deletes the played file. serverFileName is written by the download thread and read by
 * showBanner.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.responce.BannerResponse;
import com.evvavo.sdk.android.view.VideoBannerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DirectDealsBannerController extends ExternalVideoBannerController {

    /**
     * Read timeout in milliseconds (60 s); HttpURLConnection applies it to each wait for data, not
     * to the whole download.
     */
    private static final int FILE_LOADING_TIMEOUT = 60000;
    /**
     * Connect timeout in milliseconds (5 s).
     */
    private static final int URL_CONNECTION_TIMEOUT = 5000;
    /**
     * Folder "mntpCache" under external storage or the app's files directory; downloads are
     * written here and the played file is deleted from here.
     */
    private File newCacheDirectory;
    private String videoUrl,html;
    private File file;
    /**
     * Name of the downloaded file inside newCacheDirectory, set by the download thread; empty
     * until a download has started.
     */
    private String serverFileName = "";
    /**
     * Copy of serverFileName taken when showing, so the close receiver deletes the file that was
     * played even if a later load changes serverFileName.
     */
    private String fileToDelete = "";
    private String showingFile = "";
    private BroadcastReceiver onClickVideoReceiver;
    private BroadcastReceiver onCloseVideoReceiver;
    private BroadcastReceiver onShowVideoReceiver;
    private BroadcastReceiver onReceiveAdVideoReceiver;
    private BroadcastReceiver onFailedToReceiveVideoReceiver;
    private BroadcastReceiver onStartedVideoReceiver;
    private BroadcastReceiver onFinishedVideoReceiver;

    /**
     * new Handler() binds to the calling thread's Looper, so the constructor must run on a Looper
     * thread, normally the main one. The video URL comes from banner.getHtml() and the page markup
     * from videoBannerInfo.getHtmlCode().
     */
    public DirectDealsBannerController(Activity activity, BannerResponse response) {
        this.activity = activity;
        this.videoUrl = response.banner.getHtml();
        this.html = response.videoBannerInfo.getHtmlCode();
        this.handler = new Handler();
        // getVideoFilePath reads activity, so activity must be assigned before this line.
        newCacheDirectory = new File(getVideoFilePath(),"mntpCache");
        // mkdir creates only the last folder level and returns false when the folder already
        // exists; that result is ignored.
        newCacheDirectory.mkdir();
    }

    @Override
    public void showBanner() {

        fileToDelete = serverFileName;
        Intent intent = new Intent(this.activity, VideoBannerActivity.class);
        // The activity gets only the bare file name, not a full path.
        intent.putExtra("VIDEO_URL", fileToDelete);
        intent.putExtra("HTML_BODY", html);
        // Each receiver forwards one broadcast from the video activity to adListener, with a null
        // check in case no listener was stored.
        onClickVideoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (adListener != null) {
                    adListener.onClick();
                }
            }
        };
        onCloseVideoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (adListener != null) {
                    adListener.onClose();
                }
                // These unregistrations pair with the seven registrations at the end of
                // showBanner.
                activity.unregisterReceiver(onClickVideoReceiver);
                activity.unregisterReceiver(onCloseVideoReceiver);
                activity.unregisterReceiver(onShowVideoReceiver);
                activity.unregisterReceiver(onReceiveAdVideoReceiver);
                activity.unregisterReceiver(onFailedToReceiveVideoReceiver);
                activity.unregisterReceiver(onStartedVideoReceiver);
                activity.unregisterReceiver(onFinishedVideoReceiver);
                // For a URL ending in "/clip.mp4" the name is the load's millisecond timestamp
                // followed by "clip.mp4", resolved inside the cache folder.
                File showedVideoFile = new File(newCacheDirectory, fileToDelete);
                if (showedVideoFile.exists()) {
                    showedVideoFile.delete();
                    AdsLogger.Log("Video file was show and delete");
                }

            }
        };

        onShowVideoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (adListener!=null){
                    adListener.onShow();
                }
            }
        };

        onReceiveAdVideoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (adListener!=null){
                    adListener.onReceiveAd();
                }
            }
        };

        onFailedToReceiveVideoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (adListener!=null){
                    adListener.onFailedToReceiveAd();
                }
            }
        };
        onStartedVideoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (adListener!=null){
                    adListener.onVideoStarted();
                }
            }
        };
        onFinishedVideoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (adListener!=null){
                    adListener.onVideoFinished();
                }
            }
        };
        // Receivers are registered before the activity starts, so its first broadcasts are not
        // missed; the action strings must match the ones the activity sends.
        activity.registerReceiver(onClickVideoReceiver,new IntentFilter("dd_video_onclick_broadcast"));
        activity.registerReceiver(onCloseVideoReceiver,new IntentFilter("dd_video_onclose_broadcast"));
        activity.registerReceiver(onShowVideoReceiver,new IntentFilter("dd_video_onshow_broadcast"));
        activity.registerReceiver(onReceiveAdVideoReceiver,new IntentFilter("dd_video_onreceive_broadcast"));
        activity.registerReceiver(onFailedToReceiveVideoReceiver,new IntentFilter("dd_video_onfailed_broadcast"));
        activity.registerReceiver(onStartedVideoReceiver,new IntentFilter("dd_video_onstarted_broadcast"));
        activity.registerReceiver(onFinishedVideoReceiver,new IntentFilter("dd_video_onfinished_broadcast"));
        activity.startActivity(intent);
    }

    @Override
    public void loadBanner(ExternalVideoAdListener adListener) {
        // The listener is stored before the download starts so the post helpers can reach it.
        this.adListener = adListener;
        loadVideoFile ();
    }

    private void loadVideoFile () {

        // Network and file work run off the calling thread; results come back through
        // postReceivedAd or postFailedToReceived, which post to handler.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                HttpURLConnection urlConnection = null;
                InputStream in = null;
                FileOutputStream out = null;
                // Arms a single notification: the first post helper to run clears it, so later
                // ones stay silent.
                shouldNotify = true;
                String [] splitURL = videoUrl.split("/");
                // The millisecond prefix gives each load its own file name.
                serverFileName = System.currentTimeMillis() +  splitURL [splitURL.length - 1];
                file = new File(newCacheDirectory,serverFileName);
                // A file already present counts as received without downloading.
                if (file.exists()){
                    postReceivedAd();
                    return;
                }
                try {
                    URL url = new URL(videoUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(URL_CONNECTION_TIMEOUT);
                    urlConnection.setReadTimeout(FILE_LOADING_TIMEOUT);
                    urlConnection.connect();
                    // Any status other than 200 is treated as a failure, including 206 and 304.
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        AdsLogger.Log("Video banner connected error: Server returned HTTP "
                                + urlConnection.getResponseCode()
                                +" " + urlConnection.getResponseMessage());
                        postFailedToReceived();
                        return;
                    }
                    in = urlConnection.getInputStream();
                    // Only logs; the write below goes ahead either way.
                    if (!file.canWrite()) {
                        AdsLogger.Log("File reading now");
                    }
                    out = new FileOutputStream(file);
                    byte[] b = new byte[4096];
                    int c;
                    // Copies in 4 KB chunks until read returns -1 at end of stream.
                    while ((c = in.read(b)) > 0) {
                        out.write(b, 0, c);
                    }

                    // If the file cannot be read, this path posts nothing, so the listener hears
                    // neither outcome from it.
                    if (file.canRead()){
                        postReceivedAd();
                    }

                } catch (Exception ex) {
                    // Malformed URLs, I/O errors and timeouts all end here and post a failure.
                    AdsLogger.error("Video banner loading error",ex);
                    postFailedToReceived();
                } finally {
                    try {
                        if (out != null)
                            out.close();
                        if (in != null)
                            in.close();
                    } catch (Exception e) {
                        AdsLogger.error("Direct Deals file close error: ", e);
                        // When a success was posted first, the failure posted here finds
                        // shouldNotify already cleared, so the listener gets only onReceiveAd.
                        postFailedToReceived();
                    }
                        // Disconnect runs even when closing the streams threw.
                        if (urlConnection != null)
                        urlConnection.disconnect();
                }
            }
        });

        thread.start();
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the external storage root when it is mounted, else the app's internal files directory.
     */
    public File getVideoFilePath(){

        if (isExternalStorageWritable()){
            return Environment.getExternalStorageDirectory();
        }else{
            return activity.getFilesDir();
        }
    }
}
