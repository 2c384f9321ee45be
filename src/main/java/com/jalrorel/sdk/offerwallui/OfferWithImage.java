/*
 * Adds lazy bitmap loading to an Offer. loadImage queues a listener and either starts a background
 * download or, when the image is already held or there is no image URL, notifies the queued
 * listeners at once. The download checks the shared OfferBitmapCache first and stores fresh
 * bitmaps in it. On completion, on the main thread, the bitmap is kept in mImage and each queued
 * listener is called once, then the queue is emptied.
 */
package com.jalrorel.sdk.offerwallui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class OfferWithImage extends Offer {
	private static final long serialVersionUID = 1L;
	private final OfferBitmapCache mBitmapCache;
	private final List<OnImageLoadListener> mListeners = new ArrayList<>();
	/**
	 * Only the most recent download is tracked. Starting a new one cancels the previous one.
	 */
	private ImageLoader mActiveImageLoader = null;
	private Bitmap mImage = null;

	public interface OnImageLoadListener {
		public void onImageLoad(Bitmap image);
	}

	private class ImageLoader extends AsyncTask<String, Void, Bitmap> {
		protected Bitmap doInBackground(final String... params) {
			final String url = params[0];
			Bitmap retVal = null;

			// The cache is optional, and a null cache means every load goes to the network.
			if (mBitmapCache != null) {
				retVal = mBitmapCache.get(url);
			}

			if (retVal == null) {
				InputStream in = null;
				try {
					in = new URL(url).openStream();
					retVal = BitmapFactory.decodeStream(in);
				} catch (Exception exc) {
					Log.e("HCOfferwallUI", "imageLoader error: bitmap download", exc);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception exc) {
							exc.printStackTrace();
						}
					}
				}
				if (mBitmapCache != null && retVal != null) {
					mBitmapCache.add(url, retVal);
				}
			}
			return retVal;
		};

		@Override
		protected void onPostExecute(Bitmap result) {
			mImage = result;
			callListeners();
			// Clears the reference only if no newer loader has replaced this one since, so a newer
			// download is never forgotten.
			if (mActiveImageLoader == this) {
				mActiveImageLoader = null;
			}
		}
	};
	
	public OfferWithImage(OfferBitmapCache bitmapCache) {
		this(null, bitmapCache);
	}

	public OfferWithImage(String id, String description, String bonuses, String url, String imageUrl,
			OfferBitmapCache bitmapCache) {
		super(id, description, bonuses, url, imageUrl);
		mBitmapCache = bitmapCache;
	}

	/**
	 * A null offer leaves all inherited fields at their defaults, so loadImage finds no image URL
	 * and reports a null image.
	 */
	public OfferWithImage(Offer offer, OfferBitmapCache bitmapCache) {
		if (offer != null) {
			setId(offer.getId());
			setDescription(offer.getDescription());
			setBonuses(offer.getBonuses());
			setUrl(offer.getUrl());
			setImageUrl(offer.getImageUrl());
		}
		mBitmapCache = bitmapCache;
	}

	public Bitmap getImage()
	{
		return mImage;
	}
	
	public void loadImage(final OnImageLoadListener listener) {
		synchronized (mListeners) {
			// A null listener is not queued but still triggers the load or notification below.
			if (listener != null) {
				mListeners.add(listener);
			}
			
			final String url = getImageUrl();
			// An empty URL is treated like a missing one. Once an image is held it is never
			// downloaded again.
			if (mImage == null && url != null && url.length() != 0) {
				downloadImage(url);
			} else {
				callListeners();
			}
		}
	}

	private void downloadImage(final String url) {
		if (mActiveImageLoader != null) {
			mActiveImageLoader.cancel(false);
		}
		mActiveImageLoader = new ImageLoader();
		mActiveImageLoader.execute(new String[] { url });
	}
	
	private void callListeners() {
		synchronized (mListeners) {
			for (final OnImageLoadListener listener : mListeners) {
				listener.onImageLoad(mImage);
			}
			// Listeners are one-shot: each caller must call loadImage again to be notified of a
			// later load.
			mListeners.clear();
		}
	}
}
