// Stand-in for Fortumo's PaymentResponse (package mp): the outcome that PaymentActivity hands to its hooks, here the
// extras of the payment status broadcast.
package mp;

import android.os.Bundle;

public final class PaymentResponse {
	private final Bundle status;

	PaymentResponse(Bundle status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "PaymentResponse" + status;
	}
}
