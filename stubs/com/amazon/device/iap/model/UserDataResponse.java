// Stand-in for Amazon IAP v2's UserDataResponse: the answer to getUserData.
package com.amazon.device.iap.model;

public final class UserDataResponse extends UserResponse<UserDataResponse.RequestStatus> {
	public enum RequestStatus {
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}

	public UserDataResponse(String requestId, RequestStatus requestStatus, UserData userData) {
		super(requestId, requestStatus, userData);
	}
}
