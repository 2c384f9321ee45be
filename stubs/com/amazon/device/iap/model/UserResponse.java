// Part of the Amazon IAP v2 stand-in: what the answers about the user's data and purchases share.
package com.amazon.device.iap.model;

abstract class UserResponse<S extends Enum<S>> {
	private final String requestId;
	private final S requestStatus;
	private final UserData userData;

	UserResponse(String requestId, S requestStatus, UserData userData) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
		this.userData = userData;
	}

	public String getRequestId() {
		return requestId;
	}

	public S getRequestStatus() {
		return requestStatus;
	}

	public UserData getUserData() {
		return userData;
	}
}
