// Stand-in for OpenIAB's IabException (org.onepf.oms.appstore.googleUtils): a failed operation with its result.
package org.onepf.oms.appstore.googleUtils;

public class IabException extends Exception {
	private final IabResult result;

	public IabException(IabResult result) {
		super(result.getMessage());
		this.result = result;
	}

	public IabResult getResult() {
		return result;
	}
}
