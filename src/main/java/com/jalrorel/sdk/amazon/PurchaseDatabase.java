package com.jalrorel.sdk.amazon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database of Amazon purchases: consumables by receipt and entitlements.
 * The data sources of the two tables extend it: open() opens it for their queries, close() closes it.
 */
abstract class PurchaseDatabase extends SQLiteOpenHelper {

	SQLiteDatabase db;

	PurchaseDatabase(Context context) {
		super(context, "amazon_iap.db", null, 1);
	}

	public void open() {
		db = getWritableDatabase();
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
