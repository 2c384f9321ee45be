/*
 * Abstract AsyncTask from AdRequest to AdView whose shown methods have empty bodies, so subclasses
 * supply the varargs background work.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.os.AsyncTask;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public abstract class AdMobStLoader  extends AsyncTask<AdRequest, Void, AdView> {
    @Override
    protected void onPostExecute(AdView result) {
    }

    protected void onProgressUpdate() {
    }

    protected void doInBackground(AdRequest params) {
    }
}
