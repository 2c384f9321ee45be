// Stand-in for Fortumo's PaymentActivity (package mp), the payment screen that com.jalrorel.sdk.fortumo.FortumoA
// extends. It shows nothing: makePayment bills the request as MpUtils says (unpaid unless a test's own call has put the
// product name in MpUtils.testPaid), then, on the main thread, broadcasts the payment status if the app enabled the
// broadcast, and calls onPaymentSuccess or onPaymentFailed.
package mp;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class PaymentActivity extends Activity {

	protected void onPaymentCanceled(PaymentResponse response) {
	}

	protected void onPaymentFailed(PaymentResponse response) {
	}

	protected void onPaymentPending(PaymentResponse response) {
	}

	protected void onPaymentSuccess(PaymentResponse response) {
	}

	protected void onUseAlternativePaymentMethod(PaymentResponse response) {
	}

	protected final void makePayment(final PaymentRequest request) {
		final boolean billed = request.type == 1 ? MpUtils.testPaid.contains(request.productName)
				: MpUtils.testPaid.remove(request.productName);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Intent status = new Intent(MpUtils.ACTION_PAYMENT_STATUS).setPackage(getPackageName())
						.putExtra("service_id", request.serviceId).putExtra("product_name", request.productName)
						.putExtra("billing_status", billed ? MpUtils.BILLED : MpUtils.FAILED);
				String permission = MpUtils.broadcastPermission;
				if (permission != null) {
					sendBroadcast(status, permission);
				}
				if (billed) {
					onPaymentSuccess(new PaymentResponse(status.getExtras()));
				} else {
					onPaymentFailed(new PaymentResponse(status.getExtras()));
				}
			}
		});
	}
}
