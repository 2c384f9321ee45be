/*
 * Wraps an Amazon in-app purchasing observer behind static, process-wide state. onCreate must run
 * first: it builds and initializes the shared observer once with the SKU list.
 * getAmazonAppstoreBilling then returns a singleton only while that observer reports it is
 * initialized. purchase forwards to the observer, and onDestroy tears down both the observer and
 * the singleton. The getResult overloads turn each SDK request status into this class's integer
 * result codes.
 */
package com.jalrorel.abilling;

import android.util.Log;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.jalrorel.sdk.android.HCApplication;

public class AmazonAppstoreBilling {

  public static final boolean DEBUG = true;

  public static final String ACTION_NOTIFY = "com.amazon.inapp.purchasing.NOTIFY";

  /**
   * Shared by every static and instance method; it is null before onCreate and after onDestroy,
   * which makes isSupported false.
   */
  private static AmazonAppstoreObserver observer = null;

  private static AmazonAppstoreBilling billing = null;

  public static final int STATE_PURCHASED = 0;
  public static final int STATE_CANCELED  = 1;

  public static final int RESULT_UNKNOWN                        = -1;
  public static final int RESULT_ALREADY_ENTITLED               = 0;
  public static final int RESULT_FAILED                         = 1;
  public static final int RESULT_INVALID_SKU                    = 2;
  public static final int RESULT_SUCCESSFUL                     = 3;
  public static final int RESULT_NOT_SUPPORTED                  = 4;
  public static final int RESULT_SUCCESSFUL_WITH_UNAVAILABLE_SKUS = 5;

  private AmazonAppstoreBilling() {
  }

  /**
   * Returns null until the observer has finished initializing. The callback is applied only on the
   * call that creates the singleton, so callbacks passed later are ignored until onDestroy clears
   * it.
   */
  public static final AmazonAppstoreBilling getAmazonAppstoreBilling(AmazonAppstoreQueue.Callback callback) {
    if ( !isSupported() ) return null;

    if ( billing == null ) {
      billing = new AmazonAppstoreBilling();
      observer.setCallback(callback);
    }

    return billing;
  }

  /**
   * While an observer exists, later calls do nothing, so a new SKU list takes effect only after
   * onDestroy.
   */
  public static final void onCreate(String[] skus) {
    if ( observer == null ) {
      if ( DEBUG ) Log.d("AmazonAppstoreBilling", "onCreate(" + skus + "), SKUs size=" + (skus==null?-1:skus.length));

      observer = new AmazonAppstoreObserver(HCApplication.getInstance());
      observer.init(skus);
    }
  }

  public static final void onDestroy() {
    if ( observer != null ) {
      if ( DEBUG ) Log.d("AmazonAppstoreBilling", "onDestroy()");

      observer.deinit();
      observer = null;
    }
    // Cleared even when no observer existed, so the next getAmazonAppstoreBilling makes a fresh
    // instance and applies its callback again.
    billing = null;
  }

  public static final boolean isSupported() {
    return (observer != null && observer.isInit());
  }

  public int purchase(final String sku) {
    if ( !isSupported() ) return RESULT_NOT_SUPPORTED;

    if ( DEBUG ) Log.d("AmazonAppstoreBilling", "purchase(): " + sku);

    observer.purchase(sku);
    // Success here means only that the request was handed to the observer. The outcome of the
    // purchase is not known when this returns.
    return RESULT_SUCCESSFUL;
  }

  /**
   * Any status not listed falls through to RESULT_UNKNOWN; for example ALREADY_ENTITLED maps to 0
   * and FAILED maps to 1.
   */
  protected static int getResult(PurchaseResponse.PurchaseRequestStatus status) {
    int result = RESULT_UNKNOWN;
    switch (status) {
      case FAILED: result = RESULT_FAILED; break;
      case SUCCESSFUL: result = RESULT_SUCCESSFUL; break;
      case INVALID_SKU: result = RESULT_INVALID_SKU; break;
      case ALREADY_ENTITLED: result = RESULT_ALREADY_ENTITLED; break;
    }
    return result;
  }

  protected static int getResult(ItemDataResponse.ItemDataRequestStatus status) {
    int result = RESULT_UNKNOWN;
    switch (status) {
      case FAILED: result = RESULT_FAILED; break;
      case SUCCESSFUL: result = RESULT_SUCCESSFUL; break;
      case SUCCESSFUL_WITH_UNAVAILABLE_SKUS: result = RESULT_SUCCESSFUL_WITH_UNAVAILABLE_SKUS; break;
    }
    return result;
  }

  protected static int getResult(GetUserIdResponse.GetUserIdRequestStatus status) {
    int result = RESULT_UNKNOWN;
    switch (status) {
      case FAILED: result = RESULT_FAILED; break;
      case SUCCESSFUL: result = RESULT_SUCCESSFUL; break;
    }
    return result;
  }

  protected static int getResult(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status) {
    int result = RESULT_UNKNOWN;
    switch (status) {
      case FAILED: result = RESULT_FAILED; break;
      case SUCCESSFUL: result = RESULT_SUCCESSFUL; break;
    }
    return result;
  }

}
