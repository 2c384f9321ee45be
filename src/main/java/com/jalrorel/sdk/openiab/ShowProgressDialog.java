/*
 * Runnable that shows a non-cancelable, indeterminate "Processing..." dialog over the OpenIAP
 * activity and stores it in OpenIAP, but only while OpenIAP holds no dialog yet.
 */
package com.jalrorel.sdk.openiab;

import android.app.ProgressDialog;

class ShowProgressDialog
  implements Runnable
{
  final OpenIAP iap;

  ShowProgressDialog(OpenIAP iap)
  {
    this.iap = iap;
  }

  public void run()
  {
    if (this.iap.progressDialog == null)
    {
      this.iap.progressDialog = ProgressDialog.show(this.iap.activity, null, "Processing...", true, false);
    }
  }
}
