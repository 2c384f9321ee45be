package com.jalrorel.sdk.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Consumable purchases by receipt id and their status.
 */
public class PurchaseDataSource extends PurchaseDatabase {

	public enum PurchaseStatus {
		PAID, FULFILLED, UNAVAILABLE
	}

	public static final class PurchaseRecord {
		private final PurchaseStatus status;

		private PurchaseRecord(PurchaseStatus status) {
			this.status = status;
		}

		public PurchaseStatus getStatus() {
			return status;
		}
	}

	public PurchaseDataSource(Context context) {
		super(context);
	}

	/** Records the purchase; a receipt that is already recorded keeps its status. */
	public void createPurchase(String receiptId, String userId, PurchaseStatus status) {
		ContentValues values = new ContentValues();
		values.put("receipt_id", receiptId);
		values.put("user_id", userId);
		values.put("status", status.name());
		db.insertWithOnConflict("purchases", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** @return true if the receipt was in currentStatus and is now in updatedStatus */
	public boolean updatePurchaseStatus(String receiptId, PurchaseStatus currentStatus, PurchaseStatus updatedStatus) {
		ContentValues values = new ContentValues();
		values.put("status", updatedStatus.name());
		return db.update("purchases", values, "receipt_id = ? AND status = ?", new String[] { receiptId, currentStatus.name() }) > 0;
	}

	/** @return the user's record of the receipt, or null */
	public PurchaseRecord getPurchaseRecord(String receiptId, String userId) {
		Cursor c = db.query("purchases", new String[] { "status" }, "receipt_id = ? AND user_id = ?", new String[] { receiptId, userId }, null, null, null);
		try {
			return c.moveToFirst() ? new PurchaseRecord(PurchaseStatus.valueOf(c.getString(0))) : null;
		} finally {
			c.close();
		}
	}
}
