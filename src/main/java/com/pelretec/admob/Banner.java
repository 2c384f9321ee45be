/*
 * Adds a fixed-size AdMob banner to an activity's content view and shows or hides it. Init builds
 * the AdView on the UI thread, sizes it from dp to pixels, positions it with gravity and margins,
 * starts the load and hides it. SetVisibility and Destroy post later UI-thread work against that
 * same view, so they depend on Init's runnable having run first. Visible mirrors the view's state,
 * so repeated calls with the same value do nothing.
 */
package com.pelretec.admob;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Banner {
	
	private String AdUnitID;
	private Activity PContext;
	private int AlignX;
	private int AlignY;
	private String TestID;
	private boolean Visible;
	private int OffsetX;
	private int OffsetY;
	private AdView AdBannerView;

    /**
     * AlignX and AlignY are Gravity flags that are ORed together in Init; the offsets become pixel
     * left and top margins.
     */
    public Banner(String AdUnitID, Activity PContext, int AlignX, int AlignY, 
                  int OffsetX, int OffsetY, String TestID) {
        this.AdUnitID = AdUnitID;
        this.PContext = PContext;
        this.AlignX = AlignX;
        this.AlignY = AlignY;
        this.OffsetX = OffsetX;
        this.OffsetY = OffsetY;
        this.TestID = TestID;
    }

    /**
     * Same as the full constructor, with the banner anchored top-left.
     */
    public Banner(String AdUnitID, Activity PContext, int OffsetX, int OffsetY, String TestID) {
        this.AdUnitID = AdUnitID;
        this.PContext = PContext;
        this.AlignX = Gravity.LEFT;
        this.AlignY = Gravity.TOP;
        this.OffsetX = OffsetX;
        this.OffsetY = OffsetY;
        this.TestID = TestID;
    }

    /**
     * Rounds to the nearest pixel; for example, 50 dp at density 2.75 gives 137.5 + 0.5 = 138.
     */
    public int convertDipToPixels(float dips) {
        return (int) (dips * this.PContext.getResources().getDisplayMetrics().density + 0.5f);
    }
    
	public void Init() {
        Log.i("AdMob","AdMob Init() start");
		PContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdBannerView = new AdView(PContext);
			    
			    AdBannerView.setAdSize(AdSize.BANNER);
			    AdBannerView.setAdUnitId(AdUnitID);
			    AdBannerView.setBackgroundColor(Color.TRANSPARENT);
			    
                int SizeX = convertDipToPixels(320);
                int SizeY = convertDipToPixels(50);

        		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(SizeX, SizeY);
    			params.gravity = AlignX | AlignY;
        		params.leftMargin = OffsetX;
        		params.topMargin = OffsetY;

                PContext.addContentView(AdBannerView, params);

                AdRequest.Builder ReqBuilder = new AdRequest.Builder();
                // An empty TestID adds no test device to the request.
                if (!"".equals(TestID)) ReqBuilder.addTestDevice(TestID);
                
                AdRequest adRequest = ReqBuilder.build();

                AdBannerView.loadAd(adRequest);
                // The banner stays hidden while it loads and appears only after
                // SetVisibility(true).
                AdBannerView.setVisibility(View.GONE);
                Visible = false;
            }
        });
        // Logged as soon as the runnable is posted, which may be before the view exists.
        Log.i("AdMob","AdMob Init() fin");
    }
	
	public void SetVisibility(boolean SetVisible) {
        PContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		if(SetVisible && !Visible) {
                    AdBannerView.setVisibility(View.VISIBLE);
        			Visible = true;
        		}
        		else if(!SetVisible && Visible) {
        			AdBannerView.setVisibility(View.GONE);
        			Visible = false;
        		}
            }
        });
    }
	
	public void Destroy() {
		PContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	AdBannerView.destroy();
			}
		});
		
	}
	
}
