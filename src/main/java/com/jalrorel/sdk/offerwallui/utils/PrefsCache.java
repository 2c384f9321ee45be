/*
 * Caches items of type T as strings in one private SharedPreferences file, with subclasses
 * supplying the string encoding. Each add writes the encoded item under its key, plus a timestamp
 * under a prefixed key. The first get or add on an instance purges entries older than the
 * lifetime, and the lifetime is not checked again after that. Reads, writes and the purge are
 * serialised on mDiskCacheSync.
 */
package com.jalrorel.sdk.offerwallui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class PrefsCache<T> {
	protected abstract T decodeItem(String str);
	protected abstract String encodeItem(T item);
	
	/**
	 * Prefix on the key of each entry's write time. The purge recovers the data key by stripping
	 * this prefix.
	 */
	private static final String PREFS_TIMESTAMP_PREFIX = "___PrefsCache-timestamp___";
	
	private final long mItemLifetimeMins;
	private final String mPrefsName;
	private final Object mDiskCacheSync = new Object();
		
	private Context mContext;
	private String mDebugTag = "PrefsCache";
	/**
	 * Set once, so expiry is only checked at the first access of each instance. An item that
	 * passes its lifetime later can still be read until a new instance purges it.
	 */
	private boolean mDiskCacheInited = false;

	public PrefsCache(final Context context, String prefsName, long itemLifetimeMins) {
		mContext = context;		
		mPrefsName = prefsName;
		mItemLifetimeMins = itemLifetimeMins;
	}
	
	public void setDebugTag(String debugTag) {
		mDebugTag = debugTag;
	}
	
	public void add(String key, T item) {
		addToDiskCache(key, item);
	}
	
	public T get(String key) {
		return getDiskCached(key);
	}

	public void clear() {
		clearDiskCache();
	}
	
	private void initDiskCache() {
		synchronized (mDiskCacheSync) {
			if (!mDiskCacheInited) {
				// Set before the purge, so it is not attempted again even if it fails, and nested
				// calls from within the lock do not repeat it.
				mDiskCacheInited = true;
				removeOutdatedItems();
			}
		}
	}
	
	/**
	 * Returns null for a missing key, and also when reading or decodeItem throws.
	 */
	public T getDiskCached(final String key) {
		T retVal = null;
		synchronized (mDiskCacheSync) {
			if (!mDiskCacheInited) {
				initDiskCache();
			}
			try {
				SharedPreferences settings = mContext.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
				String encodedData = settings.getString(key, null);
				if (encodedData != null) {
					retVal = decodeItem(encodedData);
				}
			} catch (Exception exc) {
				Log.e(mDebugTag, "PrefsCache error: add to disk cache", exc);
			}
		}
		return retVal;
	}
	
	public void clearDiskCache() {
		try {
			SharedPreferences settings = mContext.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.clear();
			editor.commit();
		} catch (Exception exc) {
			Log.e(mDebugTag, "PrefsCache error: clear disk cache", exc);
		}
	}

	private void addToDiskCache(final String key, final T item) {
		synchronized (mDiskCacheSync) {
			if (!mDiskCacheInited) {
				initDiskCache();
			}

			// A null key, a null item or a null encoding is skipped without any error.
			if (key != null && item != null) {
				String encodedItem = encodeItem(item);
				if (encodedItem != null) {
					try {
						SharedPreferences settings = mContext.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						// The timestamp and the value go into the same commit, so the purge always
						// finds a timestamp for each stored value.
						editor.putLong(PREFS_TIMESTAMP_PREFIX + key, System.currentTimeMillis());					
						editor.putString(key, encodedItem);
						editor.commit();
					} catch (Exception exc) {
						Log.e(mDebugTag, "PrefsCache error: add to disk cache", exc);
					}
				}
			}
		}
	}

	private void removeOutdatedItems() {
		synchronized (mDiskCacheSync) {
			// A lifetime of zero or less turns expiry off.
			if (mItemLifetimeMins > 0) {
				try {
					SharedPreferences settings = mContext.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
					Map<String, ?> data = settings.getAll(); 

					List<String> removeList = new ArrayList<String>();
					for (String key : data.keySet()) {
						if (key.startsWith(PREFS_TIMESTAMP_PREFIX)) {
							// Timestamps are always written with putLong, so the cast matches. If
							// it throws, the exception below aborts the whole purge before
							// anything is removed.
							long storedTimestamp = (Long)data.get(key);
							// The absolute value makes a timestamp in the future, for example
							// after a clock change, count by its distance from now.
							long elapsedTimeMs = Math.abs(System.currentTimeMillis() - storedTimestamp);
							// Example: a lifetime of 60 minutes gives 3,600,000 ms, so an entry
							// written 61 minutes ago (3,660,000 ms) is removed.
							if (elapsedTimeMs > mItemLifetimeMins * 60 * 1000) {			    			    	
								removeList.add(key);
							}	    		    	
						}
					}

					if (removeList.size() > 0) {
						SharedPreferences.Editor editor = settings.edit();
						for (String key : removeList) {
							Log.v(mDebugTag, "PrefsCache remove outdated (" + key + ")");
							editor.remove(key);
							// Removes the data entry that belongs to the stale timestamp.
							editor.remove(key.substring(PREFS_TIMESTAMP_PREFIX.length()));
						}
						editor.commit();
					}
				} catch (Exception exc) { 
					Log.e(mDebugTag, "PrefsCache error: remove outdated items", exc);
				}
			}
		}
	}
}
