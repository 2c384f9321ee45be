/*
 * Stores and looks up entitlement purchases in the entitlements table of the shared
 * PurchaseDatabase through its db field, so open() must run first. Writing a receipt id that
 * already exists replaces its row. Lookups return only the newest match by purchase date, as its
 * receipt id and cancel date, or null when nothing matches.
 */
package com.jalrorel.sdk.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Entitlement purchases: receipt, user, sku, purchase and cancel dates in ms (-1 = none).
 */
public class EntitlementsDataSource extends PurchaseDatabase {

	public static final class EntitlementRecord {
		private final String receiptId;
		private final long cancelDate;

		private EntitlementRecord(String receiptId, long cancelDate) {
			this.receiptId = receiptId;
			this.cancelDate = cancelDate;
		}

		public String getReceiptId() {
			return receiptId;
		}

		/** @return the cancel date in ms, -1 if not cancelled */
		public long getCancelDate() {
			return cancelDate;
		}
	}

	public EntitlementsDataSource(Context context) {
		super(context);
	}

	public void insertOrUpdateEntitlementRecord(String receiptId, String userId, String sku, long purchaseDate, long cancelDate) {
		ContentValues values = new ContentValues();
		values.put("receipt_id", receiptId);
		values.put("user_id", userId);
		values.put("sku", sku);
		values.put("purchase_date", purchaseDate);
		values.put("cancel_date", cancelDate);
		// CONFLICT_REPLACE: receipt_id is the primary key, so recording the same receipt again
		// overwrites all its columns.
		db.insertWithOnConflict("entitlements", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public EntitlementRecord getLatestEntitlementRecordBySku(String userId, String sku) {
		return find("user_id = ? AND sku = ?", new String[] { userId, sku });
	}

	public EntitlementRecord getEntitlementRecordByReceiptId(String receiptId) {
		return find("receipt_id = ?", new String[] { receiptId });
	}

	public void cancelEntitlement(String receiptId, long cancelDate) {
		ContentValues values = new ContentValues();
		values.put("cancel_date", cancelDate);
		// Does nothing when no row has this receipt; no row is inserted.
		db.update("entitlements", values, "receipt_id = ?", new String[] { receiptId });
	}

	private EntitlementRecord find(String selection, String[] args) {
		// Newest first by purchase_date, limited to one row: for rows dated 100 and 200 under the
		// same user and sku, the 200 row is returned.
		Cursor c = db.query("entitlements", new String[] { "receipt_id", "cancel_date" }, selection, args, null, null, "purchase_date DESC", "1");
		try {
			return c.moveToFirst() ? new EntitlementRecord(c.getString(0), c.getLong(1)) : null;
		} finally {
			// Closed in finally, so the cursor is released even if reading a column throws.
			c.close();
		}
	}
}
