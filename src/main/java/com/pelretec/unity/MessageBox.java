/*
 * Shows a non-cancelable alert dialog on the UI thread of the given activity. Show accepts any
 * Java click listeners. NativeShow instead wires the buttons to a native callback that receives
 * the handle stored by SetNativeCB. The cancel button appears only when its listener is non-null,
 * and under NativeShow only when the cancel handle is non-zero.
 */
package com.pelretec.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class MessageBox {

	private String Title = null;
	private String Message = null;
	private String OkText = null;
	private String CancelText = null;

	/**
	 * Handles passed back to native code on click; 0 for cancel means no cancel button under
	 * NativeShow.
	 */
	private long OkButtPtr = 0;
	private long CancelButtPtr = 0;

	private Activity MessageBoxContext;
	private AlertDialog Dialog;

	public MessageBox(String title, String message, String oktext, Activity context) {
		// The short form gives an empty cancel text.
		this(title, message, oktext, "", context);
	}

	public MessageBox(String title, String message, String oktext, String cancelText, Activity context) {
		Title = title;
		Message = message;
		OkText = oktext;
		CancelText = cancelText;

		MessageBoxContext = context;
	}

	public void SetNativeCB(long okButtPtr, long cancelButtPtr)	{
		OkButtPtr = okButtPtr;	
		CancelButtPtr = cancelButtPtr;
	}

	public void Show(
		final DialogInterface.OnClickListener OkListener,
		final DialogInterface.OnClickListener CancelListener	) {
		
		MessageBoxContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MessageBoxContext);
				
				builder.setTitle(Title);
				builder.setMessage(Message);
				builder.setPositiveButton(OkText, OkListener);

				// With a null cancel listener only the OK button is added.
				if (CancelListener != null) {
					builder.setNegativeButton(CancelText, CancelListener);
				}

				Dialog = builder.create();
				// Back presses and outside taps do not dismiss it; a button must be clicked.
				Dialog.setCancelable(false);
				Dialog.show();
			}
		});
	}

	public void NativeShow()
	{
		// Call SetNativeCB first, since the handles start at 0.
		if (CancelButtPtr != 0){
			Show(new OkNativeButton(), new CancelNativeButton());
		} else {
			Show(new OkNativeButton(), null);
		}
	}
	

	class OkNativeButton implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			NativeMessageBoxCB(OkButtPtr);			
		}
    }

	class CancelNativeButton implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			NativeMessageBoxCB(CancelButtPtr);			
		}
    }

	private native void NativeMessageBoxCB(long cb);
}
