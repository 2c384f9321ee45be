/*
 * Shows one offer as a horizontal row, with the offer image (or a spinner while it loads) beside
 * its HTML description text. The constructor creates the three child views, then sizes and adds
 * them from the display metrics, then binds the offer. setOffer fills in the text and asks the
 * offer to load its image with this view as listener. onImageLoad then swaps the spinner for the
 * bitmap, and onClick opens the offer URL in a browser.
 */
package com.jalrorel.sdk.offerwallui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

class OfferView extends LinearLayout implements OfferWithImage.OnImageLoadListener {
	/**
	 * The divisor for the screen height that gives the preferred row height, before it is clamped
	 * to the millimetre bounds below.
	 */
	private static final int VERTICAL_ITEMS_PER_SCREEN = 5;  
	private static final float MIN_ITEM_HEIGHT_MM = 15;
	private static final float MAX_ITEM_HEIGHT_MM = 30;
	/**
	 * Fractions of the screen width used as the image column width: a quarter in landscape, a
	 * third in portrait.
	 */
	private static final float IMAGE_WIDTH_FACTOR_HOR = .25f;
	private static final float IMAGE_WIDTH_FACTOR_VERT = .33f;
	/**
	 * Padding factors are applied to the row height, not to the screen size.
	 */
	private static final float VIEW_PADDING_FACTOR = .04f;
	private static final float ITEM_PADDING_FACTOR = .05f;

	private final ImageView mImageView;
	private final TextView mTextView;
	private final ProgressBar mProgressBar;

	private OfferWithImage mOffer = null;
	/**
	 * Set by setupViews and shared by the spinner and the image, so both fill the same column
	 * width.
	 */
	private int mImageWidth = 0;
	
	public OfferView(Context context, OfferWithImage offer) {
		super(context);

		mImageView = new ImageView(context);
		mTextView = new TextView(context);
		mProgressBar = new ProgressBar(context);

		// Must run before setOffer: the children are added to the layout here, and setOffer
		// changes their visibility and content.
		setupViews(context);
		setOffer(offer);
	}

	public OfferView(Context context) {
		this(context, null);
	}

	public OfferWithImage getOffer()
	{
		return mOffer;
	}
	
	public void setOffer(final OfferWithImage offer)
	{
		mOffer = offer;
		updateViews();
	}
	
	/**
	 * Does nothing when there is no offer or it has no URL.
	 */
	public void onClick() {
		if (mOffer != null && mOffer.getUrl() != null) {
			openUrl(mOffer.getUrl());
		}
	}

	@Override
	public void onImageLoad(Bitmap image) {
		// Both are hidden first, so a null bitmap (failed or missing image) leaves the image
		// column empty instead of spinning forever.
		mImageView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		if (image != null) {
			mImageView.setImageBitmap(image);
			mImageView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setupViews(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		boolean vert = (metrics.heightPixels > metrics.widthPixels);
		int itemHeight = calcItemHeight(metrics);
		int itemPadding = (int)(itemHeight * ITEM_PADDING_FACTOR);
		int viewPadding = (int)(itemHeight * VIEW_PADDING_FACTOR);
		// Example: a 1080x1920 portrait screen gives a width of 1080 * 0.33 = 356.4, truncated to
		// 356 px.
		mImageWidth = (int)(metrics.widthPixels * (vert ? IMAGE_WIDTH_FACTOR_VERT : IMAGE_WIDTH_FACTOR_HOR));
		
		setOrientation(HORIZONTAL);
		setMinimumHeight(itemHeight);		
        setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        setLongClickable(false);
		
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
        mProgressBar.setMinimumWidth(mImageWidth);
        
        // Gives the spinner the same width as the image, so the text does not shift sideways when
        // the image replaces it.
        LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams(mImageWidth, LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        addView(mProgressBar, progressBarLayoutParams);
        
		mImageView.setVisibility(View.GONE);
		mImageView.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
		mImageView.setAdjustViewBounds(true);
		mImageView.setMaxWidth(mImageWidth);
		mImageView.setMinimumWidth(mImageWidth);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(mImageWidth, LayoutParams.WRAP_CONTENT);
		imageViewLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		addView(mImageView, imageViewLayoutParams);
 		
		// Stays hidden until updateTextView finds a description.
		mTextView.setVisibility(View.GONE);
		mTextView.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
		addView(mTextView);
	}

	private void updateViews() {
		updateTextView();
		updateImageView();
	}

	private void updateTextView() {
		if (mOffer != null && mOffer.getDescription() != null) {
			// The description is treated as HTML markup, not as plain text.
			mTextView.setText(Html.fromHtml(mOffer.getDescription()));
			mTextView.setVisibility(View.VISIBLE);
		} else {
			mTextView.setVisibility(View.GONE);
		}
	}

	private void updateImageView() {
		// Resets both views so a reused row does not briefly show the previous offer's image.
		mImageView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		if (mOffer != null) {
			// Set visible before loadImage, because loadImage can call onImageLoad at once (image
			// already loaded, or no image URL) and hide the spinner again. In the reverse order
			// the spinner would stay up.
			mProgressBar.setVisibility(View.VISIBLE);
			mOffer.loadImage(this);
		}
	}
	
	/**
	 * Example: with a height of 1920 px, 1920 / 5 = 384. At about 400 dpi, 15 mm is about 236 px
	 * and 30 mm is about 472 px, so 384 is kept. A 800 px tall screen at the same density gives
	 * 160, which is raised to 236.
	 */
	private static int calcItemHeight(DisplayMetrics metrics) {
		int MIN_HEIGHT_PX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, MIN_ITEM_HEIGHT_MM, metrics);
		int MAX_HEIGHT_PX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, MAX_ITEM_HEIGHT_MM, metrics);
		int itemHeightPx = metrics.heightPixels / VERTICAL_ITEMS_PER_SCREEN;
		return Math.min(Math.max(itemHeightPx, MIN_HEIGHT_PX), MAX_HEIGHT_PX);
	}

	private void openUrl(String url){
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			getContext().startActivity(browserIntent);
		} catch (Exception exc) {
			Log.e("HCOfferwallUI", "OfferView error: open url (" + url + ")", exc);
		}
	}
}
