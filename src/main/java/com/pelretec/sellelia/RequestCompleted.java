/*
 * Handles IABManager request results using shared state in iab. Until iab.WasInited() is true,
 * each result is treated as the init response and only logged. After that, a PURCHASE opcode
 * reports status 0 for iab.id through PurchaseCB, and an ERROR or any other opcode reports status
 * 5.
 */
package com.pelretec.sellelia;

import android.util.Log;

import com.sellelia.iab.lib.IABManager;

class RequestCompleted implements IABManager.OnRequestCompletedListener {

	public RequestCompleted() {
	}

	@Override
	public void onCompleted(IABManager.Opcode code) {

		// init react
		if (iab.WasInited() == false) 
		{
			Log.i("onCompleted OnRequestCompletedListener","init callback.");
			if (code == IABManager.Opcode.ERROR)
				Log.i("onCompleted OnRequestCompletedListener","init callback. opcode = Opcode.ERROR");
			else 
				Log.i("onCompleted OnRequestCompletedListener", "init OK");
			
			return;
		} 
		else 
		{

			// purchase react
			if (code == IABManager.Opcode.ERROR) 
			{
				Log.i("onCompleted OnRequestCompletedListener", "code == Opcode.ERROR");
				Log.i("onCompleted OnRequestCompletedListener", "Error:" + iab.manager.getErrorDescription());
				// Reports failure (5) for whatever id iab.id currently holds.
				iab.PurchaseCB(iab.id, 5);
			} 
			else if (code == IABManager.Opcode.PURCHASE) 
			{
				Log.i("onCompleted OnRequestCompletedListener", "code == Opcode.PURCHASE");
				Log.i("onCompleted OnRequestCompletedListener", "Purchase is successful. id = " + iab.id);
				iab.PurchaseCB(iab.id, 0);
			} 
			else 
			{
				Log.i("onCompleted OnRequestCompletedListener", "code == Opcode.??");
				Log.i("onCompleted OnRequestCompletedListener", "?? status. id = " + iab.id);
				iab.PurchaseCB(iab.id, 5);
			}
		}
	}
}
