/*
 * Hosts the game engine activity and adds banner and interstitial ads plus a premium in-app
 * purchase on top of it. onCreate starts a background download of an extra JSON config; once it
 * parses, the ad unit ids and interstitial switch are stored in fields and showAdMob runs on the
 * UI thread to build the ads. In parallel the billing helper is set up, then the inventory is
 * queried, and the premium flag that both listeners set is checked again in displayInterstitial.
 * changeMargin2, getScreenSize and advSize expose the ad container's placement, the display size
 * and the ad size to other callers.
 */
package ru.dalnoto.humanbody;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.humanbody.util.IabHelper;
import ru.dalnoto.humanbody.util.IabResult;
import ru.dalnoto.humanbody.util.Inventory;
import ru.dalnoto.humanbody.util.Purchase;

public class humanbody extends Cocos2dxActivity {
	/**
	 * Tag used for every log line in this class.
	 */
	static final String APPNAME = "HUMANBODY";
	IabHelper mIabHelper;

	/**
	 * Written by the inventory and purchase listeners and read by displayInterstitial at the
	 * moment an interstitial has loaded.
	 */
	boolean mIsPremium = false;
	public RelativeLayout adView;
	public String adMobId, adMobId2;
	public boolean adEnabled = true;
	public AndroidHelper mHelper;
	public CPoint advSize = new CPoint();
	/**
	 * Set from the config's "enableAdInterstitial" key on the config thread; showAdMob reads it
	 * only after that thread has posted to the UI thread.
	 */
	public boolean adEnabled2 = true;
	private InterstitialAd interstitial;
	public AdView adView2;
	/**
	 * Request code for the purchase flow; onActivityResult hands results to the billing helper,
	 * which takes the ones it recognises.
	 */
	static final int RC_REQUEST = 10001;

	// SKU for our product: the premium upgrade (non-consumable)
	static final String SKU_PREMIUM = "premium";
	static {
		// The error is caught so the class still loads without the library, but makeNativeCall
		// would then throw UnsatisfiedLinkError when called.
		try {
			System.loadLibrary("game");
		} catch (UnsatisfiedLinkError use) {
			use.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(APPNAME, "call onCreate");
		super.onCreate(savedInstanceState);
		// Make a new Android helper class
		mHelper = new AndroidHelper(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// permitAll lifts every StrictMode thread restriction, including disk and network
			// access, for the thread that runs onCreate.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            View rootView = getWindow().getDecorView();
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // This call replaces the flags set on the line above, so only LOW_PROFILE stays in
            // effect.
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }		
		// The id from resources is the default; the config thread replaces it only when the config
		// enables ads.
		adMobId = getString(R.string.admob_publisher_id);
		// Load the extra ad configuration and show ads once it is known
        Thread configThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// getExtraConfig returns whatever text it read, or nothing if the download
					// failed; text that is not a JSON object makes this constructor throw
					// JSONException, which is caught below, so showAdMob is never called.
					JSONObject jo = new JSONObject(getExtraConfig());
					adEnabled2 =  jo.optBoolean("enableAdInterstitial", true);
	                if(jo.optBoolean("enableAdMob", true)) {
	                	// getString throws if "adMobID" or "interstitialID" is missing, which also
	                	// skips showAdMob; optBoolean instead falls back to true.
	                	adMobId = jo.getString("adMobID");
	                	adMobId2 = jo.getString("interstitialID");
	                	// The ad views are created and added on the UI thread, not on this
	                	// download thread.
	                	runOnUiThread(new Runnable() {
	                		  @Override
	                		  public void run() {	                			  
	                				showAdMob();
	                		  }
	                	});
	                }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}});
        configThread.start();

		
		
		String base64EncodedPublicKey = getString(R.string.pubKey);
		Log.d(APPNAME, "Creating IAB helper.");
		mIabHelper = new IabHelper(this, base64EncodedPublicKey);
		mIabHelper.enableDebugLogging(true);
		Log.d(APPNAME, "Starting setup.");
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(APPNAME, "Setup finished.");
				// On failure only a log line is written and the inventory is never queried, so
				// mIsPremium stays false.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}
				// Have we been disposed of in the meantime? If so, quit.
				if (mIabHelper == null)
					return;
				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(APPNAME, "Setup successful. Querying inventory.");
				// Inventory results come back in mGotInventoryListener.
				mIabHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

	}

	// User clicked the buy button
	public void onBuyButtonClicked(View v) {
		Log.d(APPNAME, "Buy button clicked.");
		// The same fixed payload is sent with every purchase.
		String payload = "test";
		/*
		 * TODO: for security, generate your payload here for verification. See
		 * the comments on verifyDeveloperPayload() for more info.
		 */

		mIabHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(APPNAME, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		// With no billing helper, the result is neither handled nor passed to the superclass.
		if (mIabHelper == null) {
			return;
		}
		// Pass on the activity result to the helper for handling
		if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(APPNAME, "onActivityResult handled by IABUtil.");
		}
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(APPNAME, "Query inventory finished.");
			if (mIabHelper == null)
				return;
			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}
			Log.d(APPNAME, "Query inventory was successful.");
			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */
			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
			// The premium state comes only from a purchase of the premium SKU that
			// verifyDeveloperPayload accepts.
			mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
			if(mIsPremium) {
				AndroidHelper.hideAdvs(false);
			}
			Log.d(APPNAME, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

		}
	};

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		// Reads the payload without comparing it; the method returns true for every purchase.
		p.getDeveloperPayload();
		/*
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics: 1. If two
		 * different users purchase an item, the payload is different between
		 * them, so that one user's purchase can't be replayed to another user.
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by the
		 * user).
		 * 
		 * Using your own server to store and verify developer payloads across
		 * app installations is recommended.
		 */
		return true;
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(APPNAME, "Purchase finished: " + result + ", purchase: " + purchase);
			// if we were disposed of in the meantime, quit.
			if (mIabHelper == null)
				return;
			// Checks run in order: helper still present, result successful with a purchase,
			// payload accepted, then the SKU test; each failure is only logged.
			if (result.isFailure() || purchase == null) {
				complain("Error purchasing: " + result);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}
			Log.d(APPNAME, "Purchase successful.");
			if (purchase.getSku().equals(SKU_PREMIUM)) {
				// bought the premium upgrade!
				Log.d(APPNAME, "Purchase is premium upgrade. Congratulating user.");
				alert(getString(R.string.msgThanks));
				// Setting the flag here makes later displayInterstitial calls skip showing
				// interstitials.
				mIsPremium = true;
				AndroidHelper.hideAdvs(true);
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Logs the outcome only; no state in this class changes.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(APPNAME, "Consumption finished. Purchase: " + purchase + ", result: "
					+ result);
			// if we were disposed of in the meantime, quit.
			if (mIabHelper == null)
				return;
			if (result.isSuccess()) {
				Log.d(APPNAME, "Consumption successful. Provisioning.");
			} else {
				complain("Error while consuming: " + result);
			}
			Log.d(APPNAME, "End consumption flow.");
		}
	};

	void complain(String message) {
		// Failures are only logged, never shown to the user.
		Log.e(APPNAME, "**** TrivialDrive Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		// A null listener means the button just closes the dialog.
		bld.setNeutralButton("OK", null);
		Log.d(APPNAME, "Showing alert dialog: " + message);
		bld.create().show();
	}

	public native String makeNativeCall(String value);

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(APPNAME, String.format("call onKeyDown keyCode:%d", keyCode));
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Killing the process on Back ends the app outright, so in practice the super call
			// below is reached only for other keys.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Performs network I/O on the calling thread; onCreate calls it from a background thread.
	 */
	public String getExtraConfig() {
		Log.d(APPNAME, "call getExtraConfig");
		StringBuffer result = new StringBuffer();
		try {
			URL jsonUrl = new URL(getString(R.string.extra_config));
			BufferedReader in = new BufferedReader(new InputStreamReader(jsonUrl.openStream()));
			String inputLine;
			// Lines are joined without separators, so the JSON must not depend on line breaks.
			while ((inputLine = in.readLine()) != null)
				result.append(inputLine);
			in.close();
		} catch (Exception ex) {
			// Any failure is only printed, and the text read so far, possibly none, is still
			// returned.
			ex.printStackTrace();
		}
		return result.toString();
	}

	public void showInterstitialAd() {
		Log.d(APPNAME, "call showInterstitialAd");
		// Each call creates a new interstitial and replaces the field; the listener shows the ad
		// as soon as it loads.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(adMobId2);
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.d(APPNAME, "call interstitial.onAdLoaded");
				displayInterstitial();
			}
		});	
        interstitial.loadAd(new AdRequest.Builder().build()); 	
	}

    public void displayInterstitial() {
        Log.d(APPNAME, "call displayInterstitial");
    	// The premium flag is checked when loading ends, not when the request starts, so a
    	// purchase confirmed in between still stops the ad.
    	if(!mIsPremium && interstitial.isLoaded()) {
    		interstitial.show();        		
        }        	
    }


	public void showAdMob() {
		Log.d(APPNAME, "call showAdMob");
		if (adMobId != null) {	
			if(adEnabled2)
				showInterstitialAd();
			AdSize size;
			CPoint p = getScreenSize();
			// The width is in pixels; for example 1080 gives LEADERBOARD and 720 gives BANNER.
			if(p.x > 1000) {
				size = AdSize.LEADERBOARD;
			}
			else
			{
				size = AdSize.BANNER;			
			}
			adView2 = new AdView(this);
			adView2.setAdSize(size);
			adView2.setAdUnitId(adMobId);		
			adView2.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					Log.d(APPNAME, "adView2.onAdLoaded");
					super.onAdLoaded();
					// Once an ad has loaded the banner is made visible and a new layout pass is
					// requested on its container.
					adView2.setVisibility(View.VISIBLE);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adView.requestLayout();	
						}
					});
				}
			});
	        
	        // The container fills the whole window, and its gravity decides where the banner sits
	        // inside it.
	        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT );
	        adView = new RelativeLayout(this);
	        adView.setGravity(Gravity.CENTER);
	        adView.addView(adView2);
	        adView.setLayoutParams(adParams);
	        // This replaces the CENTER gravity set just above, so the banner lands at the bottom
	        // centre unless changeMargin2 changes it.
	        adView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	        Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein); 
	        adView.startAnimation(animationFadeIn);
			adView2.loadAd(new AdRequest.Builder().build());
			addContentView(adView, adParams);
			// Records the chosen AdSize's width and height as that class reports them, for callers
			// of advSize.
			advSize.x = size.getWidth();
			advSize.y = size.getHeight();				
        }	

	}
	
	@SuppressLint("NewApi")
	public void changeMargin2(final int gravity, final int top, final int right, final int bottom, final int left, final float scale) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {		
				try {
					Log.d("changeMargin2", String.format("%d,%d,%d,%d,%.1f", top, right, bottom, left, scale));
					// A scale of -1 leaves the current scale as it is; scaling needs Honeycomb or
					// later.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && scale != -1) {
						adView.setScaleX(scale);
						adView.setScaleY(scale);
				    }
					adView.setGravity(gravity);
					// The cast works because showAdMob gave the container RelativeLayout params,
					// which extend MarginLayoutParams.
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)adView.getLayoutParams();
					mlp.setMargins(left, top, right, bottom);
					adView.setLayoutParams(mlp);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}	
		});		
	}

	@SuppressLint("NewApi")
	public CPoint getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay(); 

		CPoint p = new CPoint();
		// getSize is tried from HONEYCOMB_MR2 on; older devices, or a failure of getSize, fall
		// back to the older width and height getters, all in pixels.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{	
			Point size = new Point();
			try
			{
				display.getSize(size);
				p.x = size.x;
				p.y = size.y;
			}
			catch(Exception e)
			{
				p.x = display.getWidth();
				p.y = display.getHeight();
			}			
		}
		else
		{
			p.x = display.getWidth();
			p.y = display.getHeight();
		}			
		Log.d("SCREEN_SIZE", p.x + "x" + p.y);
		return p;
	}
	/**
	 * Returns the field itself, not a copy, so callers see the values showAdMob writes later.
	 */
	public CPoint advSize() {
		return advSize;
	}

}
