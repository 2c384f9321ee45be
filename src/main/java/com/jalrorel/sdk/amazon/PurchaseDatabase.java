package com.jalrorel.sdk.amazon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database of Amazon purchases: consumables by receipt and entitlements.
 */
final class PurchaseDatabase extends SQLiteOpenHelper {

	PurchaseDatabase(Context context) {
		super(context, "amazon_iap.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE purchases (receipt_id TEXT PRIMARY KEY, user_id TEXT, status TEXT)");
		db.execSQL("CREATE TABLE entitlements (receipt_id TEXT PRIMARY KEY, user_id TEXT, sku TEXT, purchase_date INTEGER, cancel_date INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
