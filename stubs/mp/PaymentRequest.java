// Stand-in for Fortumo's PaymentRequest (package mp): what com.jalrorel.sdk.fortumo.FortumoA asks
// PaymentActivity.makePayment to pay, made with its builder.
package mp;

public final class PaymentRequest {
	String serviceId;
	String serviceSecret;
	String productName;
	String displayString;
	/** 0 consumable, 1 non-consumable */
	int type;

	private PaymentRequest() {
	}

	public static final class PaymentRequestBuilder {
		private final PaymentRequest request = new PaymentRequest();

		public PaymentRequestBuilder setService(String serviceId, String serviceSecret) {
			request.serviceId = serviceId;
			request.serviceSecret = serviceSecret;
			return this;
		}

		public PaymentRequestBuilder setProductName(String productName) {
			request.productName = productName;
			return this;
		}

		public PaymentRequestBuilder setDisplayString(String displayString) {
			request.displayString = displayString;
			return this;
		}

		public PaymentRequestBuilder setType(int type) {
			request.type = type;
			return this;
		}

		public PaymentRequest build() {
			return request;
		}
	}
}
