package com.evvavo.sdk.android;

import android.content.Context;
import android.util.Log;

public class DialogShower {

    /**
     * Warns the developer. The context is not an activity, so no dialog window can be opened with it: the warning is logged.
     */
    public static void showAlertDialog(String message, Context context) {
        Log.e(Ads.getTag(), message);
    }
}
