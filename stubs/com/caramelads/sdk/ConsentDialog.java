// Stand-in for the Caramel ads SDK's ConsentDialog: the user's consent form. The stand-in keeps no consent, so
// consent is always needed: show() opens a plain dialog on the given context and reports it opened.
package com.caramelads.sdk;

import android.app.AlertDialog;
import android.content.Context;

public class ConsentDialog {
	private final ConsentDialogListener listener;
	private final Context context;

	private ConsentDialog(ConsentDialogListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	public void show() {
		new AlertDialog.Builder(context).setTitle("Consent").setPositiveButton(android.R.string.ok, null).show();
		if (listener != null) {
			listener.onConsentFormOpened();
		}
	}

	public static class Builder {
		private ConsentDialogListener listener;
		private Context context;

		public Builder withListener(ConsentDialogListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withContext(Context context) {
			this.context = context;
			return this;
		}

		public Builder ifNeeded() {
			return this;
		}

		public ConsentDialog build() {
			return new ConsentDialog(listener, context);
		}
	}
}
