/*
 * Cordova plugin that lets the web layer ask the user to pick a device account and returns its
 * name. execute stores the callback and hands the JSON options to pickUserAccount, which builds
 * the Google Play services chooser intent on Cordova's thread pool and starts it. The result
 * arrives later in onActivityResult, which answers through the stored callback with the name or a
 * numeric error code.
 */
package com.zaltator.plugins;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.AccountPicker;
import com.zaltator.managers.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZaltatorAccountPicker extends CordovaPlugin {

  public static final String ACTION_GET_ACCOUNT = "getAccount";

  /**
   * Tags the chooser activity so onActivityResult can tell its result apart from other activities'
   * results.
   */
  private static final int REQUEST_CODE_PICK_ACCOUNT = 2000;

  private static final int STATUS_CODE_INVALID_PARAMS = 901;
  private static final int STATUS_CODE_INTERNAL_ERROR = 902;
  private static final int STATUS_CODE_USER_CANCELED = 910;

  /**
   * Callback of the latest execute call; a second request before the first result replaces it, so
   * only the latest caller is answered.
   */
  private CallbackContext callbackContext;

  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
    this.callbackContext = callbackContext;

    switch (action) {
      case ACTION_GET_ACCOUNT:
        // getJSONObject(0) throws JSONException if the first argument is missing or not an object,
        // and that exception leaves execute before any result is sent.
        pickUserAccount(data.getJSONObject(0), callbackContext);
        // NO_RESULT with keepCallback holds the JavaScript callback open so success or error can
        // be delivered when the chooser returns.
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);
        break;

      default:
        Logger.w("ZaltatorWebApp", "unknown action: " + action);
        return false;
    }

    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
      // Result codes other than OK and CANCELED are ignored, leaving the callback pending.
      if (resultCode == Activity.RESULT_OK) {
        try {
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("account_name", data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
          callbackContext.success(jsonObj);

        } catch (JSONException ex) {
          callbackContext.error(STATUS_CODE_INTERNAL_ERROR);
        }
      } else if (resultCode == Activity.RESULT_CANCELED) {
        callbackContext.error(STATUS_CODE_USER_CANCELED);
      }
    }
  }

  private void pickUserAccount(final JSONObject object, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {

        try {
          // Required flag; a missing or non-boolean value throws and is reported as
          // STATUS_CODE_INVALID_PARAMS.
          boolean alwaysPromptForAccount = object.getBoolean("always_prompt_for_account");
          JSONArray allowableAccountTypesJson = object.optJSONArray("allowable_account_types");
          String[] allowableAccountTypes;

          // Without an allowable_account_types array the chooser is limited to Google accounts.
          if (allowableAccountTypesJson == null) {
            allowableAccountTypes = new String[] {"com.google"};

          } else {
            allowableAccountTypes = new String[allowableAccountTypesJson.length()];

            for (int i =0; i < allowableAccountTypesJson.length(); i++) {
              String type = allowableAccountTypesJson.getString(i);

              if (type != null) {
                allowableAccountTypes[i] = type;
              }
            }
          }

          // The description override is passed only when the key holds a non-null value; a missing
          // or JSON null key passes null.
          Intent intent = AccountPicker.newChooseAccountIntent(
                  null, // selectedAccount
                  null, // allowableAccounts. In this case, there are no constraints for returned accounts.
                  allowableAccountTypes, // allowableAccountTypes
                  alwaysPromptForAccount, // alwaysPromptForAccount
                  object.isNull("description_override_text") ? null :
                          object.optString("description_override_text", null),// descriptionOverrideText
                  null, // addAccountAuthTokenType
                  null, // addAccountRequiredFeatures
                  null); // addAccountOptions

          cordova.startActivityForResult(ZaltatorAccountPicker.this, intent, REQUEST_CODE_PICK_ACCOUNT);

        } catch (JSONException ex) {
          // Any malformed option ends here; the error goes to the same callback that execute
          // stored.
          callbackContext.error(STATUS_CODE_INVALID_PARAMS);
        }
      }
    });

    PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
    r.setKeepCallback(true);
    callbackContext.sendPluginResult(r);
  }

}
