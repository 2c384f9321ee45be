// Stand-in for Amazon IAP v2's UserDataResponse: the answer to getUserData.
package com.amazon.device.iap.model;

public final class UserDataResponse {
	public enum RequestStatus {
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}

	private final String requestId;
	private final RequestStatus requestStatus;
	private final UserData userData;

	public UserDataResponse(String requestId, RequestStatus requestStatus, UserData userData) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
		this.userData = userData;
	}

	public String getRequestId() {
		return requestId;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public UserData getUserData() {
		return userData;
	}
}
