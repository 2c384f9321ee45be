/*
 * Hosts the game inside HCApplication. It loads the native library and hands this activity to
 * native code before the parent onCreate runs. Lifecycle callbacks and activity results fan out to
 * EventListener objects kept in a static list: listeners run before the parent for stop, destroy
 * and pause, and after it for start and resume. Static accessors expose the most recently created
 * activity. Helper methods read manifest metadata, show a notification dialog that reports back to
 * native code, and check connectivity.
 */
package com.jalrorel.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.jalrorel.sdk.android.HCApplication;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Main Activity for your game
 */
public class MainActivity extends HCApplication {

    /**
     * Static, so registered listeners outlive any single activity instance; their ids come from
     * AddListener.
     */
    private static List<EventListener> Listeners = new ArrayList<EventListener>();
    private native void appNotificationResult();
	private native void Initialize(Activity activity);
    private static Activity CurActivity;
    private static final String TAG = "PELRETECLib";
    
	/**
	 * The library must load before the native Initialize call can run. The activity fields are set
	 * first, so GetContext, GetActivity and IsOnline see this instance from then on.
	 */
	protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "MainActivity is run");
        UnityPlayer.currentActivity = this;
        CurActivity = this;
		System.loadLibrary("hcsdkunity");
		Log.d(TAG, "Natives was loaded");
        Initialize(this);
        super.onCreate(savedInstanceState);
    }
	
    @Override
	public void onStart(){
		super.onStart();
        for(EventListener l: Listeners) {
            l.OnStart();
        }
	}
    
	@Override
	public void onStop(){
        for(EventListener l: Listeners) {
            l.OnStop();
        }
		super.onStop();
	}
    @Override
    protected void onDestroy() {
        for(EventListener l: Listeners) {
            l.OnDestroy();
        }
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        for(EventListener l: Listeners) {
            l.OnPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for(EventListener l: Listeners) {
            l.OnResume();
        }
    }

    /**
     * The first listener that returns true consumes the result, so later listeners and the parent
     * handler are skipped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for(EventListener l: Listeners) {
            if (l.OnActivityResult(requestCode, resultCode, data)) return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes the event on to the parent but reports it as handled whatever the parent returned.
     */
    @Override 
    public boolean onTouchEvent(MotionEvent event) { 
        Log.d("Your tag", "Allowing the touch to go to the list."); 
        super.onTouchEvent(event);
        return true; 
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public static Context GetContext()  {
        return CurActivity;
    };
	
	public static Activity GetActivity(){
        return CurActivity;
    };
    /**
     * Answers with the application context's package name rather than the inherited
     * implementation's.
     */
    public String getPackageName(){
        return getApplicationContext().getPackageName();
    }

    /**
     * Returns "" both when the package lookup fails and when the key is absent, so callers cannot
     * tell a missing key from an empty value.
     */
    public String GetManifestMetadata(String key){
        ApplicationInfo ai = null;
        try {
            ai = GetContext().getPackageManager().getApplicationInfo(GetContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "GetManifest: get ApplicationInfo was failed");
            return "";
        }
        String tmp = ai.metaData.getString(key);
        if ( tmp == null) tmp= "";

        return tmp;

    }

    /**
     * Builds the dialog on the UI thread, since callers may be on another thread. The dialog is
     * not cancelable and swallows every key, so the only way to leave it is OK, which calls native
     * appNotificationResult.
     */
    public void notify(String notify) {
        final String message_ = notify;
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(" ");
                builder.setMessage(message_);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        appNotificationResult();
                    }
                });

                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        return true; // Do not propagate the key event
                    }
                });
                builder.setCancelable(false);
                builder.show();

            }
        });
    }
	
    /**
     * A network type the manager does not report counts as disconnected. A connected Wi-Fi is
     * always enough, while mobile counts only when the "data_wifi_only" preference is false, and
     * that preference defaults to true. Example: mobile connected, Wi-Fi off and the preference
     * unset gives false.
     */
    public boolean IsOnline() {
        Activity context = UnityPlayer.currentActivity;
        NetworkInfo.State mobile = NetworkInfo.State.DISCONNECTED;
        NetworkInfo.State wifi = NetworkInfo.State.DISCONNECTED;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(context.CONNECTIVITY_SERVICE);
        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);

        final boolean dataOnWifiOnly = sharedPref.getBoolean("data_wifi_only",
                true);
        NetworkInfo mobileInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null) {
            mobile = mobileInfo.getState();
        }
        Log.i("mobile", String.valueOf(mobile.equals(NetworkInfo.State.CONNECTED)));
        NetworkInfo wifiInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            wifi = wifiInfo.getState();
        }
        Log.i("wifi", String.valueOf(wifi.equals(NetworkInfo.State.CONNECTED)));
        Log.i("dataOnWifiOnly", String.valueOf(dataOnWifiOnly));
        return (!dataOnWifiOnly && mobile.equals(NetworkInfo.State.CONNECTED))
                || wifi.equals(NetworkInfo.State.CONNECTED);
    }


    /**
     * A non-static inner class, so each instance needs an enclosing MainActivity. Every hook does
     * nothing by default, and OnActivityResult by default does not consume.
     */
    abstract class EventListener{
        public int ID;
        public void OnStart(){};
        public void OnStop(){};
        public void OnPause(){};
        public void OnResume(){};
        public void OnDestroy(){};
        public Boolean OnActivityResult(int requestCode, int resultCode, Intent data){return false;};
    }

    /**
     * Assigns one more than the largest id in use, or 0 for an empty list, so a new id never
     * equals a current one. With ids 0 and 5 registered the next is 6, and removing the highest id
     * lets it be reused.
     */
    public static int AddListener(EventListener l){
        int id = 0;
        for(EventListener v : Listeners){
            if (v.ID >= id) id = v.ID + 1;
        }
        l.ID = id;
        Listeners.add(l);
        return id;
    }

    /**
     * Removes only the first listener carrying the id and returns true, or false when none
     * matches.
     */
    public static Boolean RemoveListener(int id){
        for (int i = 0; i < Listeners.size(); i++) {
            if (Listeners.get(i).ID == id){
                Listeners.remove(i);
                return true;
            }
        }
        return false;
    }
}
