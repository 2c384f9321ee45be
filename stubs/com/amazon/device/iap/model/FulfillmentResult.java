// Stand-in for Amazon IAP v2's FulfillmentResult: what the app reports for a receipt.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED
}
