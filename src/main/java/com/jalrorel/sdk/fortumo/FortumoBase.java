/*
 * Wraps the MpUtils payment library behind a static facade: init stores the product list and
 * listener, enables payment broadcasts and starts a background thread that first delivers queued
 * events and then refreshes prices and restores non-consumable purchases. purchase validates an
 * index and opens FortumoA with the chosen Product. Billing broadcasts enter through
 * onReceiveEvent, which turns the extras into strings and hands them to onEvent. onEvent queues a
 * purchased or failed Event in shared preferences, records purchased ids in LocalProductStatuses
 * and tells the active purchase activity. Queued events stay stored until dispatchQueue reads and
 * clears them while a listener is set.
 */
package com.jalrorel.sdk.fortumo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import mp.MpUtils;

public class FortumoBase {

	/**
	 * Values stored in Event.status by onEvent; they are not the raw billing codes, which onEvent
	 * maps onto these two.
	 */
	public static final int STATUS_PURCHASED = 0;
	public static final int STATUS_FAILED = 1;

	private static final String TAG = "_fortumo_";
	/**
	 * Passed to MpUtils.enablePaymentBroadcast in init.
	 */
	private static final String PAYMENT_BROADCAST_PERMISSION =
			"com.jalrorel.sdk.fortumo.PAYMENT_BROADCAST_PERMISSION";

	/**
	 * SYNC guards init, destroy, purchase and the re-check in restoreNonConsumablePurchases;
	 * DISPATCH_SYNC lets only one thread read, clear and deliver the stored queue at a time.
	 */
	private static final Object SYNC = new Object();
	private static final Object DISPATCH_SYNC = new Object();
	private static EventListener eventListener = null;
	/**
	 * Set through setActivePurchaseActivity without a lock; onEvent copies it to a local before
	 * use, so a concurrent reset to null cannot fail between the check and the call.
	 */
	private static FortumoA activePurchaseActivity = null;

	/**
	 * Null before init and after destroy, in which case purchase reports PRODUCT_NOT_SUPPORTED.
	 */
	private static Vector<Product> vProducts = null;
	private static boolean debug = false;

	/**
	 * The library check runs before the null checks, so a missing MpUtils yields false and leaves
	 * all state untouched rather than throwing; null arguments throw NullPointerException only
	 * when the library is present.
	 */
	public static final boolean init(Vector<Product> products, EventListener listener, final Context context, boolean verboseDebug) {
		synchronized (SYNC) {
			if (!areFortumoClassesExist()) { return false; }
			if (products == null) { throw new NullPointerException("FRT null prdcts"); }
			if (listener == null) { throw new NullPointerException("FRT null lst"); }
			if (context == null) { throw new NullPointerException("FRT null cntxt"); }

			vProducts = products;
			eventListener = listener;
			debug = verboseDebug;

			MpUtils.enablePaymentBroadcast(context, PAYMENT_BROADCAST_PERMISSION);

			// The thread reads vProducts when it runs, 222 ms later, so a destroy in between hands
			// null to processInventory, whose steps then return at once. Queued events from
			// earlier runs reach the listener before onGotSkuDetails.
			new Thread() {
				public void run() {
					SystemClock.sleep(222);
					dispatchQueue(context);
					processInventory(vProducts, context);
				}
			}.start();
			Thread.yield();

			return true;
		}
	}

	/**
	 * After this, dispatchQueue delivers nothing, but onEvent still queues events and records
	 * statuses, so they wait in preferences until a later init.
	 */
	public static final void destroy() {
		synchronized (SYNC) {
			vProducts = null;
			eventListener = null;
		}
	}

	/**
	 * OK means only that the activity was started; the payment result arrives later as an Event.
	 * The bPass cascade keeps later checks off a null list, e.g. with three products index 3 gives
	 * PRODUCT_NOT_SUPPORTED, and any throwable, such as from startActivity, leaves GENERAL_ERROR.
	 */
	public static final PurchaseResponseCode purchase(int productIndex, String productTitle, Context context) {
		synchronized (SYNC) {
			PurchaseResponseCode result = PurchaseResponseCode.GENERAL_ERROR;
			boolean bPass = true;
			try {
				if (bPass && vProducts == null) {
					result = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
					bPass = false;
				}
				if (bPass && (productIndex < 0 || productIndex >= vProducts.size())) {
					result = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
					bPass = false;
				}
				if (bPass && !vProducts.elementAt(productIndex).isSupported()) {
					result = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
					bPass = false;
				}
				if (bPass) {
					Product product = vProducts.elementAt(productIndex);
					// Overwrites the title on the shared Product in vProducts, so the new title
					// also shows in later purchases.
					if (productTitle != null) { product.title = productTitle; }
					Intent intent = new Intent(context, FortumoA.class);
					// The Product travels as a Parcelable, through writeToParcel and CREATOR.
					intent.putExtra(FortumoA.EXTRA_PRODUCT, product);
					intent.putExtra(FortumoA.EXTRA_VERBOSE, debug);
					context.startActivity(intent);
					Thread.yield();
					result = PurchaseResponseCode.OK;
				}
			} catch (Throwable ex) {
				if (debug) {
					Log.e(TAG, "FortumoBase.purchase error", ex);
				} else {
					ex.printStackTrace();
				}
			}
			return result;
		}
	}

	static final void setActivePurchaseActivity(FortumoA activity) {
		activePurchaseActivity = activity;
	}

	/**
	 * Expects extras with service_id and billing_status; a missing billing_status reads as 0 from
	 * getInt, which onEvent treats as failed. Null extras throw inside the outer try, so no
	 * exception reaches the caller.
	 */
	final static void onReceiveEvent(Context context, Intent intent) {
		if (debug) { Log.v(TAG, "FortumoBase.onReceiveEvent(" + context + ", " + intent + ")"); }
		try {
			Bundle extras = intent.getExtras();
			if (debug) {
				Set<String> keys = extras.keySet();
				Log.v(TAG, " FortumoBase.onReceiveEvent extras, size: " + keys.size());
				for (String key : keys) {
					Log.v(TAG, "  FortumoBase.onReceiveEvent extras, " + key + "=" + extras.get(key));
				}
			}
			String productId = extras.getString("service_id"); //sku id
			int statusCode = extras.getInt("billing_status");
			Hashtable<String, String> dic = new Hashtable<String, String>();
			// Each extra is stored in its string form; a null value throws in toString and only
			// that key is dropped.
			for (String key : extras.keySet()) {
				try {
					dic.put(key, extras.get(key).toString());
				} catch (Throwable ex) {
					if (debug) { Log.e(TAG, "FortumoBase.onReceiveEvent: convert extras error", ex); }
					ex.printStackTrace();
				}
			}
			// doDispatch is true, so queued events are delivered on a new thread.
			onEvent(context, productId, statusCode, true, dic);
		} catch (Throwable ex) {
			if (debug) { Log.e(TAG, "FortumoBase.onReceiveEvent error", ex); }
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing for a null productId. Codes other than 2, 3 and 0 are not queued, but they
	 * still reach the active activity; only code 2 updates the saved statuses.
	 */
	private final static void onEvent(Context context, String productId, int statusCode, boolean doDispatch,
			Hashtable<String, String> extras) {
		if (debug) {
			Log.v(TAG, " FortumoBase.onEvent(context, " + productId + ", "
					+ statusCode + ", " + doDispatch + ")");
		}
		if (productId != null) {
			// billing status 2 is reported as purchased, 3 and 0 as failed
			if (statusCode == 2
				|| statusCode == 3
				|| statusCode == 0) {
				EventVector.addEvent(
						new Event(productId, statusCode == 2 ? STATUS_PURCHASED : STATUS_FAILED, extras),
						context);
				// Delivery runs on a separate thread so the broadcast path does not wait on
				// listener callbacks; with no listener the event stays queued.
				if (doDispatch && eventListener != null) {
					dispatchQueueInSeparateThead(context);
				}
			}

			LocalProductStatuses productStatuses = LocalProductStatuses.getProductStatuses(context);
			// Checking first avoids rewriting preferences when status 2 arrives again for an id
			// already stored.
			if (statusCode == 2 && !productStatuses.isPurchased(productId)) {
				synchronized (productStatuses) {
					productStatuses.setPurchased(context, productId, true);
					productStatuses.save(context);
				}
			}

			FortumoA fa = activePurchaseActivity;
			if (fa != null) {
				try {
					fa.onReceiverEvent(productId, statusCode);
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
			}
		}
	}

	/**
	 * Prices come first, so onGotSkuDetails fires before any restored purchase events are
	 * dispatched.
	 */
	private final static void processInventory(Vector<Product> products, Context context) {
		processSkusInfo(products, context);
		restoreNonConsumablePurchases(products, context);
	}

	/**
	 * Sets each supported product's price from element 0 of the fetched price data, leaving the
	 * old price when the data is null, empty or null at 0. The listener is called even after
	 * errors, with whatever prices were set.
	 */
	private final static void processSkusInfo(Vector<Product> products, Context context) {
		if (products != null && products.size() > 0) {
			if (debug) { Log.v(TAG, "FortumoBase.processSkusInfo, size=" + products.size()); }
			try {
				for (int i = 0; i < products.size(); ++i) {
					Product product = products.elementAt(i);
					if (!product.isSupported()) { continue; }
					List priceData = MpUtils.getFetchedPriceData(context, product.id, product.secret);
					if (debug) {
						Log.v(TAG, "  FortumoBase - product priceData: '" +
								product.id + "'=" + priceData);
					}
					if (priceData != null) {
						if (priceData.size() > 0) {
							if (priceData.get(0) != null) {
								try {
									if (debug) {
										Log.v(TAG, "   FortumoBase - product priceData[0]: '" +
												product.id + "'=" + priceData.get(0));
									}
									// A non-String element throws ClassCastException, which the
									// inner catch takes, and the loop moves on to the next
									// product.
									String price = (String) priceData.get(0);
									if (price != null) { product.price = price; }
								} catch (Exception ex) {
									if (debug) {
										Log.e(TAG, "FortumoBase.restoreNonConsumablePurchases error 1", ex);
									} else {
										ex.printStackTrace();
									}
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				if (debug) {
					Log.e(TAG, "FortumoBase.restoreNonConsumablePurchases error 2", ex);
				} else {
					ex.printStackTrace();
				}
			}
			EventListener listener = eventListener;
			if (listener != null) {
				listener.onGotSkuDetails(products);
			}
		}
	}

	/**
	 * Asks the server only for non-consumable, supported products not yet marked purchased
	 * locally. Each hit is recorded through onEvent with doDispatch false, and the queue is
	 * delivered once at the end on this thread.
	 */
	private final static void restoreNonConsumablePurchases(Vector<Product> products, Context context) {
		if (products != null && products.size() > 0) {
			if (debug) { Log.v(TAG, "FortumoBase.restoreNonConsumablePurchases, size=" + products.size()); }
			try {
				boolean bDispatch = false;
				for (int i = 0; i < products.size(); ++i) {
					Product product = products.elementAt(i);
					if (product.consumable) { continue; }
					if (!product.isSupported()) { continue; }
					if (product.isPurchased(context)) { continue; }
					boolean bIsProductPurchased = isNonConsumableProductPurchasedOnServer(context, product);
					if (debug) {
						Log.v(TAG, "  FortumoBase - product purchased: " + product.id + "=" + bIsProductPurchased);
					}
					if (bIsProductPurchased) {
						// Checks the local status again before recording, since a broadcast may
						// have stored the purchase while the server call ran.
						synchronized (SYNC) {
							if (!product.isPurchased(context)) {
								// Null extras give an Event with empty params.
								onEvent(context, product.id, 2, false, null);
								bDispatch = true;
							}
						}
					}
				}
				if (bDispatch) { dispatchQueue(context); }
			} catch (Exception ex) {
				if (debug) {
					Log.e(TAG, "FortumoBase.restoreNonConsumablePurchases error", ex);
				} else {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Gives false for a null product, a null or empty id, or any exception; status 2 counts as
	 * purchased, the same code onEvent maps to STATUS_PURCHASED.
	 */
	private final static boolean isNonConsumableProductPurchasedOnServer(Context context, Product product) {
		boolean result = false;
		try {
			if (product != null) {
				String productId = product.id;
				if (productId != null) {
					if (productId.length() > 0) {

						int status = MpUtils.getNonConsumablePaymentStatus(context, product.id, product.secret, product.id);
						if (debug) {
							Log.v(TAG, " FortumoBase - product purchase status: '" +
									product.id + "'=" + status);
						}

						result = status == 2;
					}
				}
			}
		} catch (Exception ex) {
			if (debug) {
				Log.e(TAG, "FortumoBase.isNonConsumableProductPurchased error", ex);
			} else {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * getEvents with true removes the stored queue as it reads it, so each stored event is handed
	 * over once; without a listener the store is not read and events remain.
	 */
	private final static void dispatchQueue(Context context) {
		synchronized (DISPATCH_SYNC) {
			final EventListener listener = eventListener;
			if (debug) { Log.v(TAG, "FortumoBase.dispatchQueue listener=" + listener); }
			if (listener != null) {
				EventVector events = EventVector.getEvents(context, true);
				if (debug) { Log.v(TAG, " FortumoBase.dispatchQueue events size=" + events.size()); }
				if (events != null && events.size() > 0) {
					for (int i = 0; i < events.size(); ++i) {
						listener.onEvent(events.elementAt(i));
					}
				}
			}
		}
	}

	/**
	 * Each call starts its own thread; DISPATCH_SYNC makes them deliver one after another.
	 */
	private final static void dispatchQueueInSeparateThead(final Context context) {
		new Thread() {
			public void run() {
				dispatchQueue(context);
			}
		}.start();
	}

	/**
	 * Class.forName throws when the class cannot be loaded, so this gives false instead of letting
	 * init fail.
	 */
	private static final boolean areFortumoClassesExist() {
		try {
			return Class.forName("mp.MpUtils") != null;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * Persisted event queue: one Base64 string in a private preferences file, holding an int count
	 * followed by each Event's writeTo record. Every method locks on EVENTS_RMS_NAME, so the
	 * read-modify-write steps do not interleave.
	 */
	private static final class EventVector extends Vector<Event> {
		private static final long serialVersionUID = 1L;

		/**
		 * Built from the byte constants at the end of the class and used both as the preferences
		 * file name and as the key inside it.
		 */
		private static final String EVENTS_RMS_NAME = new String(new byte[]{_F, _R, _T, _UNDERLINE, _9, _8, _7,
				_9, _4, _3, _4, _UNDERLINE, _S, _T, _O, _R, _E});

		/**
		 * No stored value gives an empty vector. A broken record stops reading but keeps what was
		 * read, e.g. a count of 3 with the second record cut short returns one event. With
		 * bAndClear the store is removed even then.
		 */
		public final static EventVector getEvents(Context context, boolean bAndClear) {
			synchronized (EVENTS_RMS_NAME) {
				EventVector result = new EventVector();
				try {
					SharedPreferences sharedCache = context.getSharedPreferences(EVENTS_RMS_NAME, Context.MODE_PRIVATE);
					String value = sharedCache.getString(EVENTS_RMS_NAME, null);
					if (value != null) {
						byte[] data = Base64.decode(value, Base64.DEFAULT);
						if (data != null && data.length > 0) {
							DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
							try {
								int n = reader.readInt();
								for (int i = 0; i < n; ++i) {
									Event event = new Event();
									event.readFrom(reader);
									result.addElement(event);
								}
							} catch (Exception ex) {
								if (debug) { Log.e(TAG, "FortumoBase.getEvents: read events error", ex); }
								ex.printStackTrace();
							}
						}
						if (bAndClear) {
							SharedPreferences.Editor editor = sharedCache.edit();
							editor.remove(EVENTS_RMS_NAME);
							editor.commit();
						}
					}
				} catch (Exception ex) {
					if (debug) { Log.e(TAG, "FortumoBase.getEvents error", ex); }
					ex.printStackTrace();
				}
				return result;
			}
		}

		/**
		 * Replaces the whole stored queue; commit writes synchronously before the lock is
		 * released.
		 */
		public final static void setEvents(EventVector eventVector, Context context) {
			synchronized (EVENTS_RMS_NAME) {
				try {
					ByteArrayOutputStream storeBuffer = new ByteArrayOutputStream();
					DataOutputStream storage = new DataOutputStream(storeBuffer);
					int n = eventVector.size();
					storage.writeInt(n);
					for (int i = 0; i < n; ++i) {
						eventVector.elementAt(i).writeTo(storage);
					}

					SharedPreferences sharedCache = context.getSharedPreferences(EVENTS_RMS_NAME, Context.MODE_PRIVATE);
					byte[] store = storeBuffer.toByteArray();
					String output = Base64.encodeToString(store, Base64.DEFAULT);
					SharedPreferences.Editor editor = sharedCache.edit();
					editor.putString(EVENTS_RMS_NAME, output);
					editor.commit();
				} catch (Exception ex) {
					if (debug) {
						Log.e(TAG, "FortumoBase.setEvents error", ex);
					} else {
						ex.printStackTrace();
					}
				}
			}
		}

		/**
		 * Reads, appends and writes back under one lock, so two concurrent adds cannot drop an
		 * event; the nested locks in getEvents and setEvents are the same monitor and re-enter.
		 * With two events stored, the rewrite holds a count of 3.
		 */
		public final static void addEvent(Event event, Context context) {
			synchronized (EVENTS_RMS_NAME) {
				EventVector events = getEvents(context, false);
				events.addElement(event);
				setEvents(events, context);
			}
		}

		/**
		 * Removes the stored queue without reading it.
		 */
		public final static void clearEvents(Context context) {
			synchronized (EVENTS_RMS_NAME) {
				try {
					SharedPreferences sharedCache = context.getSharedPreferences(EVENTS_RMS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedCache.edit();
					editor.remove(EVENTS_RMS_NAME);
					editor.commit();
				} catch (Exception ex) {
					if (debug) {
						Log.e(TAG, "FortumoBase.clearEvents error", ex);
					} else {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Single in-memory map from product id to purchased flag, loaded once from its own preferences
	 * file and saved as an int count followed by UTF id and boolean pairs.
	 */
	private final static class LocalProductStatuses extends Hashtable<String, Boolean> {
		private static final long serialVersionUID = 1L;
		/**
		 * Built from the same byte constants plus extra ones, giving a file and key separate from
		 * the event queue.
		 */
		private static final String RMS_NAME = new String(new byte[]{_F, _R, _T, _UNDERLINE, _9, _8, _7,
				_9, _4, _3, _4, _UNDERLINE, _S, _T, _O, _R, _E, _UNDERLINE, _R, _S, _T});

		private static final LocalProductStatuses PRODUCT_STATUSES = new LocalProductStatuses();
		/**
		 * Set after the first load attempt even if it failed, so the file is never read twice.
		 */
		private static boolean bLoaded = false;

		public final static LocalProductStatuses getProductStatuses(Context context) {
			synchronized (PRODUCT_STATUSES) {
				checkInit(context);
				return PRODUCT_STATUSES;
			}
		}

		/**
		 * An absent id gives false; a null id makes Hashtable.get throw, which is caught and also
		 * gives false.
		 */
		public final synchronized boolean isPurchased(String productId) {
			boolean result = false;
			try {
				Object obj = (Object) get(productId);
				if (obj != null) { result = ((Boolean) obj).booleanValue(); }
			} catch (Exception ignored) {}
			return result;
		}

		/**
		 * Null or empty ids are ignored, so they are never saved.
		 */
		public final synchronized void setPurchased(Context context, String productId, boolean bIsPurchased) {
			if (productId != null && productId.length() > 0) {
				put(productId, new Boolean(bIsPurchased));
			}
		}

		/**
		 * Writes the whole map over the stored copy; it iterates PRODUCT_STATUSES, which is this
		 * same single instance.
		 */
		public final synchronized void save(Context context) {
			synchronized (RMS_NAME) {
				try {
					ByteArrayOutputStream storeBuffer = new ByteArrayOutputStream();
					DataOutputStream storage = new DataOutputStream(storeBuffer);
					int n = size();
					storage.writeInt(n);
					Enumeration<String> keys = PRODUCT_STATUSES.keys();
					while (keys.hasMoreElements()) {
						String key = keys.nextElement();
						Boolean status = PRODUCT_STATUSES.get(key);
						storage.writeUTF(key);
						storage.writeBoolean(status);
					}

					SharedPreferences sharedCache = context.getSharedPreferences(RMS_NAME, Context.MODE_PRIVATE);
					byte[] rmsData = storeBuffer.toByteArray();
					String output = Base64.encodeToString(rmsData, Base64.DEFAULT);
					SharedPreferences.Editor editor = sharedCache.edit();
					editor.putString(RMS_NAME, output);
					editor.commit();
				} catch (Exception ex) {
					if (debug) {
						Log.e(TAG, "FortumoBase.ProductStatuses.save error", ex);
					} else {
						ex.printStackTrace();
					}
				}
			}
		}

		/**
		 * Loads lazily on first access, under the map's lock so only one thread performs the load.
		 */
		private final static void checkInit(Context context) {
			synchronized (PRODUCT_STATUSES) {
				if (!bLoaded) {
					PRODUCT_STATUSES.load(context);
					bLoaded = true;
				}
			}
		}

		/**
		 * Merges stored pairs into the map; an exception mid-read keeps the pairs read so far.
		 */
		private final synchronized void load(Context context) {
			synchronized (RMS_NAME) {
				try {
					if (debug) { Log.v(TAG, "FortumoBase.ProductStatuses.load()"); }
					SharedPreferences sharedCache = context.getSharedPreferences(RMS_NAME, Context.MODE_PRIVATE);
					String value = sharedCache.getString(RMS_NAME, null);
					if (value != null) {
						byte[] data = Base64.decode(value, Base64.DEFAULT);
						if (data != null && data.length > 0) {
							DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
							int n = reader.readInt();
							for (int i = 0; i < n; ++i) {
								String productId = reader.readUTF();
								Boolean status = reader.readBoolean();
								if (debug) { Log.v(TAG, "   FortumoBase.ProductStatuses.load() rec: " + productId + "=" + status); }
								PRODUCT_STATUSES.put(productId, status);
							}
						}
					}
				} catch (Exception ex) {
					if (debug) {
						Log.e(TAG, "FortumoBase.ProductStatuses.load error", ex);
					} else {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Product details passed to FortumoA as a Parcelable. isSupported needs a non-empty id and
	 * secret, which purchase, processSkusInfo and restoreNonConsumablePurchases all require.
	 */
	public static class Product implements Parcelable {

		public String id = null;
		public String secret = null;
		public String title = null;
		public String price = null;
		public boolean consumable = false;

		public Product() {}

		public Product(String productId, String secret, String productTitle, boolean isConsumable) {
			super();
			this.id = productId;
			this.secret = secret;
			title = productTitle;
			consumable = isConsumable;
		}

		public boolean isSupported() {
			return id != null && id.length() > 0 && secret != null && secret.length() > 0;
		}

		/**
		 * Consumables always report false, so they are never skipped as already owned.
		 */
		public boolean isPurchased(Context context) {
			return !consumable && LocalProductStatuses.getProductStatuses(context).isPurchased(id);
		}

		/**
		 * Each string is preceded by a presence flag and consumable comes last; readFrom must read
		 * in exactly this order.
		 */
		public void writeTo(DataOutputStream writer) throws IOException {
			if (id != null) {
				writer.writeBoolean(true);
				writer.writeUTF(id);
			} else {
				writer.writeBoolean(false);
			}

			if (secret != null) {
				writer.writeBoolean(true);
				writer.writeUTF(secret);
			} else {
				writer.writeBoolean(false);
			}

			if (title != null) {
				writer.writeBoolean(true);
				writer.writeUTF(title);
			} else {
				writer.writeBoolean(false);
			}

			if (price != null) {
				writer.writeBoolean(true);
				writer.writeUTF(price);
			} else {
				writer.writeBoolean(false);
			}

			writer.writeBoolean(consumable);
		}

		public void readFrom(DataInputStream reader) throws IOException {
			id = reader.readBoolean() ? reader.readUTF() : null;
			secret = reader.readBoolean() ? reader.readUTF() : null;
			title = reader.readBoolean() ? reader.readUTF() : null;
			price = reader.readBoolean() ? reader.readUTF() : null;
			consumable = reader.readBoolean();
		}

		/**
		 * The secret is printed only when debug is on.
		 */
		public String toString() {
			if (debug) {
				return "{Product [id=" + id + "; secret=" + secret + "; title=" + title +
						"; consumable=" + consumable + "; price=" + price + " ]}";
			} else {
				return super.toString();
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			try {
				ByteArrayOutputStream wrb = new ByteArrayOutputStream();
				DataOutputStream wr = new DataOutputStream(wrb);
				writeTo(wr);
				out.writeInt(1);
				out.writeByteArray(wrb.toByteArray());
			} catch (Exception ex) {
				ex.printStackTrace();
				out.writeInt(0);
			}
		}

		public static final Parcelable.Creator<Product> CREATOR
				= new Parcelable.Creator<Product>() {
			public Product createFromParcel(Parcel in) {
				Product result = null;
				try {
					int isWriten = in.readInt();
					if (isWriten == 1) {
						DataInputStream rd = new DataInputStream(new ByteArrayInputStream(in.createByteArray()));
						result = new Product();
						result.readFrom(rd);
					}
				} catch (Exception ex) {
					if (debug) {
						Log.e(TAG, "FortumoBase.createFromParcel error", ex);
					} else {
						ex.printStackTrace();
					}
				}
				return result;
			}

			public Product[] newArray(int size) {
				return new Product[size];
			}
		};
	}

	/**
	 * A billing result: productId, a STATUS_ value and the broadcast extras as strings, copied
	 * into params so later changes to the source table do not affect it.
	 */
	public static class Event {
		public String productId = null;
		public int status = 0;
		public final Hashtable<String, String> params = new Hashtable<String, String>();

		public Event() {
		}

		public Event(String productId, int status, Hashtable<String, String> extras) {
			this.productId = productId;
			this.status = status;
			if (extras != null) {
				this.params.putAll(extras);
			}
		}

		/**
		 * Layout: flagged id, int status, int count, then UTF key and value pairs in the table's
		 * iteration order.
		 */
		public void writeTo(DataOutputStream writer) throws IOException {
			if (productId != null) {
				writer.writeBoolean(true);
				writer.writeUTF(productId);
			} else {
				writer.writeBoolean(false);
			}
			writer.writeInt(status);

			int n = params.size();
			writer.writeInt(n);
			if (n > 0) {
				Set<String> keys = params.keySet();
				for (String key : keys) {
					String value = params.get(key);
					writer.writeUTF(key);
					writer.writeUTF(value);
				}
			}
		}

		/**
		 * params is cleared first so a reused Event keeps no old entries.
		 */
		public void readFrom(DataInputStream reader) throws IOException {
			productId = reader.readBoolean() ? reader.readUTF() : null;
			status = reader.readInt();
			params.clear();
			int n = reader.readInt();
			if (n > 0) {
				for (int i = 0; i < n; ++i) {
					String key = reader.readUTF();
					String value = reader.readUTF();
					params.put(key, value);
				}
			}
		}
	}

	public enum PurchaseResponseCode {
		OK,
		PRODUCT_NOT_SUPPORTED,
		GENERAL_ERROR
	}

	/**
	 * In the shown code both callbacks run on background threads: the init thread, dispatch
	 * threads, or the restore pass.
	 */
	public static interface EventListener {
		public void onEvent(Event event);
		public void onGotSkuDetails(Vector<Product> products);
	}

	/**
	 * Byte values that build the two preferences names above.
	 */
	private static final int _F = 0x46;
	private static final int _R = 0x52;
	private static final int _T = 0x54;
	private static final int _9 = 0x39;
	private static final int _8 = 0x38;
	private static final int _7 = 0x37;
	private static final int _4 = 0x34;
	private static final int _3 = 0x33;
	private static final int _S = 0x53;
	private static final int _O = 0x4f;
	private static final int _E = 0x45;
	private static final int _UNDERLINE = 0x5f;
}
