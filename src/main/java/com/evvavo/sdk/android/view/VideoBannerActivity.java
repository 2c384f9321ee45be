/*
 * Plays a cached video ad full screen, then reveals an HTML page with close and repeat buttons,
 * and reports each stage to listeners through broadcast intents. onCreate reads the VIDEO_URL and
 * HTML_BODY extras and stacks two layers in a black root: the browser layer below and the video
 * layer on top. When the video completes, the video layer is removed so the browser shows; repeat
 * adds it back and restarts playback. The isShowed, isCompleted and isClicked flags make their
 * broadcasts fire at most once per activity instance. A handler-driven runnable refreshes the
 * countdown text every second until onPause or completion removes it.
 */
package com.evvavo.sdk.android.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.resources.CloseButtons;
import com.evvavo.sdk.android.resources.RepeatButtons;
import com.evvavo.sdk.android.view.thirdParty.DirectDealsBannerController;

public class VideoBannerActivity extends Activity
{
    private RelativeLayout mainVideoBannerActivity;
    private RelativeLayout mainBrowserView;
    private RelativeLayout mainVideoView;

    private TextView videoTimer;
    /**
     * Created with no looper argument while the activity is built on the main thread, so
     * updateTimerThread runs on the UI thread and may touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * Each event is sent with sendBroadcast as an Intent carrying only one of these action strings
     * and no extras.
     */
    public static final String ON_SHOW_BROADCAST = "dd_video_onshow_broadcast";
    public static final String ON_STARTED_BROADCAST = "dd_video_onstarted_broadcast";
    public static final String ON_CLICK_BROADCAST = "dd_video_onclick_broadcast";
    public static final String ON_FAILED_BROADCAST = "dd_video_onfailed_broadcast";
    public static final String ON_FINISHED_BROADCAST = "dd_video_onfinished_broadcast";
    public static final String ON_CLOSE_BROADCAST = "dd_video_onclose_broadcast";
    public static final String ON_RECEIVE_BROADCAST = "dd_video_onreceive_broadcast";

    /**
     * Each flag guards a single broadcast so it fires at most once, even if the MediaPlayer
     * callbacks or link clicks repeat.
     */
    private boolean isShowed;
    private boolean isCompleted;
    private boolean isClicked;

    int currentVideoPosition;
    VideoView videoView;
    Uri videoHost;
    String htmlBody;

    /**
     * Shows the remaining whole seconds, truncated by integer division: a duration of 30000 ms at
     * position 12500 ms gives 17500 / 1000 = 17 seconds. It then posts itself again one second
     * later, so it keeps running until removeCallbacks is called.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            videoTimer.setText((videoView.getDuration() - videoView.getCurrentPosition()) / 1000 + " seconds");
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The button size scales the 36 dp icon by screen density. At density 2.0 padding[0] is 72
        // px, and each button becomes 78 by 78 px after the extra 6.
        final float scale = this.getResources().getDisplayMetrics().density;
        final float IMAGE_DIMENSION = 36.0f;
        final float BANNER_WIDTH = this.getResources().getDisplayMetrics().widthPixels;
        final float BANNER_HEIGHT = this.getResources().getDisplayMetrics().heightPixels;

        final float[] padding = new float[]{IMAGE_DIMENSION*scale};

        //Setting full screen mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen awake for the whole ad; onPause and onResume also toggle keep-screen-on
        // on the video view itself.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        //Get video link and html code for direct deals
        videoHost = Uri.parse(getIntent().getStringExtra("VIDEO_URL"));
        htmlBody = getIntent().getStringExtra("HTML_BODY");

        mainVideoBannerActivity = new RelativeLayout(this);
        mainBrowserView = new RelativeLayout(this);
        mainVideoView = new RelativeLayout(this);

        //Creating layouts for video and html
        RelativeLayout.LayoutParams aParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);


        // The browser layer is added before the video layer, so while both are attached the video
        // is drawn above the page.
        mainVideoBannerActivity.setBackgroundColor(android.graphics.Color.rgb(0, 0, 0));
        mainVideoBannerActivity.addView(mainBrowserView, aParams);
        mainVideoBannerActivity.addView(mainVideoView, aParams);

        final String mime = "text/html";
        final String encoding = "UTF-8";
        WebView browser = new WebView(this);

        browser.setScrollContainer(false);
        browser.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        browser.setVerticalScrollBarEnabled(false);
        browser.setHorizontalScrollBarEnabled(false);

        // JavaScript is turned on so the ad HTML can run scripts; a failure here is only logged
        // and the page still loads.
        try
        {
            WebSettings webSettings = browser.getSettings();
            webSettings.setJavaScriptEnabled(true);
        }
        catch (Exception ex)
        {
            AdsLogger.error("Direct Deals html code wrong: ", ex);
        }

        browser.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String openURL = "unknown";

                Uri uri = Uri.parse(url);
                if (uri.isHierarchical()) {
                    Log.d("Hierarchical uri: ", url);
                    showRedirection(url);
                }
                else {
                    int result=url.indexOf("redirect_to:");
                    int page=url.indexOf("app_id:");

                    if (result>=0) {
                        openURL = url.substring(result + "redirect_to:".length());
                        showRedirection(openURL);
                    }
                    else if (page>=0) {
                        openURL = url.substring(page+ "app_id:".length());
                        showRedirection("http://play.google.com/store/apps/details?id="+openURL);
                    } else
                    {
                        AdsLogger.Log("Unknown type of link: "+url);
                    }

                    Log.d("new URL: ", openURL+")");
                }

                Log.d("Redirect to: ", url);
                // Any intercepted link counts as a click, reported only once, and then the ad
                // closes, even when the link type was not recognised.
                if (!isClicked) {
                    sendBroadcast(new Intent(ON_CLICK_BROADCAST));
                    isClicked = true;
                }
                sendBroadcast(new Intent(ON_CLOSE_BROADCAST));
                finish();
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Log.d("WebView error loading: ", description);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // A null base URL loads the HTML from the extra as inline data, so any relative links in
        // it have no base to resolve against.
        browser.loadDataWithBaseURL(null, htmlBody, mime, encoding, null);

        mainBrowserView.addView(browser,
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        final ImageButton btnClose = new ImageButton(this);
        btnClose.setBackgroundColor(Color.TRANSPARENT);


        btnClose.setImageBitmap(CloseButtons.load(mainBrowserView.getResources().getDisplayMetrics().densityDpi));

        mainBrowserView.addView(btnClose, (int)(padding[0] + 6), (int)(padding[0] + 6));
                // The cast holds because adding a child to a RelativeLayout with a width and
                // height gives it RelativeLayout.LayoutParams; the close button sits at the top
                // right and the repeat button at the top left.
                RelativeLayout.LayoutParams closeButtonLayout = (RelativeLayout.LayoutParams)btnClose.getLayoutParams();
                closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Closing with this button works at any time, while the back button is ignored until the
        // video has completed.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBroadcast(new Intent(ON_CLOSE_BROADCAST));
                finish();
            }
        });
        btnClose.bringToFront();

        final ImageButton btnRepeat = new ImageButton(this);
        btnRepeat.setImageBitmap(RepeatButtons.load(mainBrowserView.getResources().getDisplayMetrics().densityDpi));
        btnRepeat.setBackgroundColor(Color.TRANSPARENT);

        mainBrowserView.addView(btnRepeat, (int)(padding[0] + 6), (int)(padding[0] + 6));
        RelativeLayout.LayoutParams repeatButtonLayout = (RelativeLayout.LayoutParams)btnRepeat.getLayoutParams();
        repeatButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnRepeat.bringToFront();

        // The countdown label is pinned to the bottom of the video layer, and bringToFront is
        // called later, once the VideoView exists, so the label is drawn above it.
        videoTimer = new TextView(this);
        mainVideoView.addView(videoTimer,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams videoTimerLayout = (RelativeLayout.LayoutParams)videoTimer.getLayoutParams();

        videoTimerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        videoTimer.setText("xx seconds");

        videoView = new VideoView(this);
        mainVideoView.addView(videoView,
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        RelativeLayout.LayoutParams videoViewLayout = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
        videoViewLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        videoViewLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The file name or relative path in VIDEO_URL is resolved under a "mntpCache" folder, on
        // external storage when it is writable and otherwise in the app's private files directory.
        // For example, "ad1.mp4" with an external root of /storage/emulated/0 becomes
        // /storage/emulated/0/mntpCache/ad1.mp4.
        if(DirectDealsBannerController.isExternalStorageWritable())
        {
            videoView.setVideoURI(Uri.parse(Environment.getExternalStorageDirectory()+"/mntpCache/"+videoHost));
            AdsLogger.Log("Video banner loaded successfully from: "+Uri.parse(Environment.getExternalStorageDirectory()+"/mntpCache/"+videoHost));
        }
        else
        {
            videoView.setVideoURI(Uri.parse(getApplicationContext().getFilesDir()+"/mntpCache/"+videoHost));
            AdsLogger.Log("Video banner loaded successfully from: "+Uri.parse(getApplicationContext().getFilesDir()+"/mntpCache/"+videoHost));
        }

        videoTimer.bringToFront();

        // A playback error closes the ad outright, without showing the HTML page. Returning true
        // marks the error as handled, so the MediaPlayer does not go on to call the completion
        // listener.
        videoView.setOnErrorListener(
                new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what,
                                           int extra) {
                        AdsLogger.Log("Video play error");
                        sendBroadcast(new Intent(ON_CLOSE_BROADCAST));
                        mainVideoBannerActivity.removeView(mainVideoView);
                        finish();
                        return true;
                    }
                }
        );

        // The countdown is set once right away, then the runnable is removed before it is posted
        // again, so repeated prepare callbacks never start a second one-second loop.
        videoView.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (!isShowed) {
                            sendBroadcast(new Intent(ON_SHOW_BROADCAST));
                            isShowed = true;
                        }
                        videoTimer.setText((videoView.getDuration() - videoView.getCurrentPosition()) / 1000 + " seconds");
                        handler.removeCallbacks(updateTimerThread);
                        handler.postDelayed(updateTimerThread, 1000);
                        AdsLogger.Log("Video prepared");
                    }
                }
        );

        // Removing the video layer exposes the browser layer below it. Removing the layer also
        // makes onResume skip restarting playback until repeat adds the layer back.
        videoView.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (!isCompleted) {
                            sendBroadcast(new Intent(ON_FINISHED_BROADCAST));
                            isCompleted = true;
                        }
                        AdsLogger.Log("Video stoped");
                        handler.removeCallbacks(updateTimerThread);
                        mainVideoBannerActivity.removeView(mainVideoView);
                        mainBrowserView.bringToFront();
                        mainBrowserView.setVisibility(View.VISIBLE);
                    }
                }
        );

        // The flags are reset before start. ON_STARTED is sent right after the start call returns,
        // not when frames first appear; the show event comes later, from onPrepared.
        try
        {
            isShowed = false;
            isCompleted = false;
            isClicked = false;
            videoView.start();
            sendBroadcast(new Intent(ON_STARTED_BROADCAST));
        }
        catch (Exception ex)
        {
            AdsLogger.error("Video file playing error: ", ex);
        }
        // The video layer is appended as the last child, so it lands above the browser again, and
        // the page is hidden while the video replays.
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainVideoBannerActivity.addView(mainVideoView,
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);
                mainBrowserView.setVisibility(View.INVISIBLE);
                videoView.start();
            }
        });
        // The ad opens in video mode: the page is hidden under the playing video until completion
        // makes it visible.
        mainBrowserView.setVisibility(View.INVISIBLE);
        mainVideoView.setVisibility(View.VISIBLE);
        this.setContentView(mainVideoBannerActivity, aParams);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Playback and the countdown both stop while the activity is in the background; onResume
        // starts them again.
        videoView.pause();
        videoView.setKeepScreenOn(false);
        handler.removeCallbacks(updateTimerThread);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A parent exists only while the video layer is attached, meaning before completion or
        // after repeat, so a finished video is not restarted on resume. The timer is reposted
        // either way.
        if (mainVideoView.getParent() != null) {
            videoView.start();
        }
        videoView.setKeepScreenOn(true);
        handler.removeCallbacks(updateTimerThread);
        handler.postDelayed(updateTimerThread, 1000);
    }

    /**
     * Back presses are swallowed while the video is still playing; after completion they send the
     * close event and finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (isCompleted) {
            sendBroadcast(new Intent(ON_CLOSE_BROADCAST));
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private void browserInstallation()
    {
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW. A missing handler or any other failure is
     * only logged, and the activity finishes in every case.
     */
    private void showRedirection(String openURL)
    {
        try {
            Intent myPage = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));
            startActivity(myPage);
        }
        catch (ActivityNotFoundException ex) {
            AdsLogger.Log(String.format("May be used wrong URL [%s], exception: %s", openURL, ex.toString()));
        }
        catch (Exception ex) {
            AdsLogger.Log("Exception: " + ex.toString());
        }

        finish();
    }
}
