package com.zaltator.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zaltator.managers.Logger;

////////////////////////////////////////////////////////////////////////
///    {@link ZaltatorListener} is the listener interface for
///    listening to the Zaltator's callbacks and notifications
////////////////////////////////////////////////////////////////////////

public abstract class ZaltatorListener {

    /**
     * handleActivityResult maps activity result codes to these exit codes. 10 becomes UNAVAILABLE,
     * 11 becomes START_NATIVE_STORE, 12 becomes GO_TO_GAME_SHOP, and any other code becomes OK.
     * The int values held here are not those result codes.
     */
    public enum ZaltatorExitCodes {
        OK(1),
        UNAVAILABLE(2),
        START_NATIVE_STORE(3),
        GO_TO_GAME_SHOP(4);

        private int value;
        private ZaltatorExitCodes(int value) { this.value = value; }
    }

    /**
     * Generate a developer payload string for Google Play billing requests
     */
    public void generateDeveloperPayload(String callbackId) {
        // By default the payload callback is answered with an empty payload, so the pending
        // request still gets a reply. An override must answer with the same callbackId.
        ZaltatorSDK.setDeveloperPayload(callbackId, "");
    }

    /**
     * This method is called when a Zaltator activity is being closed
     * @param exitCode Exit {@link ZaltatorExitCodes} Zaltator activity exit code
     * @param data  Extra information for the exit reason
     */
    public void onZaltatorClosed(Context ctx, final ZaltatorExitCodes exitCode, final String data) {
        // The default reacts only to UNAVAILABLE, by showing a dialog. Other exit codes do nothing
        // here, so an override must handle START_NATIVE_STORE (data holds the SKU) and
        // GO_TO_GAME_SHOP itself. Any exception while building or showing the dialog is logged and
        // swallowed.
        try {
            if (exitCode == ZaltatorExitCodes.UNAVAILABLE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage("Please check your internet connection and try again in a few seconds")
                       .setTitle("Zaltator is unavailable")
                       .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               dialog.dismiss();
                           }
                       });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Exception ex) {
            Logger.e("ZaltatorListener", "exception in showDialog", ex);
        }
    }

    /**
     * This method is called whenever new notification message is received
     * @param bundle  Bundle message that was received
     */
    public abstract void onIncomingNotification(Bundle bundle);

    /**
     * Grant the user with Zaltator credits
     * @param type  The credit type
     * @param count The amount to grant
     */
    public abstract void grantCredits(String callbackId, String type, String count);

    /**
     * Grant the user with in-game SKU
     * @param sku The sku to grant
     * @param count The amount to grant
     */
    public abstract void grantSku(String callbackId, String sku, String count);

}
