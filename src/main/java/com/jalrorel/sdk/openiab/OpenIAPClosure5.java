package com.jalrorel.sdk.openiab;

import android.app.ProgressDialog;

class OpenIAPClosure5
  implements Runnable
{
  final OpenIAP iap;

  OpenIAPClosure5(OpenIAP paramOpenIAP)
  {
    this.iap = paramOpenIAP;
  }

  public void run()
  {
    if (this.iap.progressDialog == null)
    {
      OpenIAP localOpenIAP = this.iap;
      localOpenIAP.progressDialog = ProgressDialog.show(localOpenIAP.activity, null, "Processing...", true, false);
    }
  }
}
