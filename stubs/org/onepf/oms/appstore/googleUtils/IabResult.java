// Stand-in for OpenIAB's IabResult (org.onepf.oms.appstore.googleUtils): a response code (0 is success) and a message.
package org.onepf.oms.appstore.googleUtils;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return 0 == response;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
