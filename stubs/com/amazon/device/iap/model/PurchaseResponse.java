// Stand-in for Amazon IAP v2's PurchaseResponse: the answer to purchase, with the receipt when paid.
package com.amazon.device.iap.model;

public final class PurchaseResponse extends UserResponse<PurchaseResponse.RequestStatus> {
	public enum RequestStatus {
		SUCCESSFUL, ALREADY_PURCHASED, INVALID_SKU, FAILED, NOT_SUPPORTED
	}

	private final Receipt receipt;

	public PurchaseResponse(String requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
		super(requestId, requestStatus, userData);
		this.receipt = receipt;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
