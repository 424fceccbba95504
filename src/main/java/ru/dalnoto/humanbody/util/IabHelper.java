/*
 * Setup binds to the store and keeps the service in mService, and the other calls use that field,
 * so they belong after setup has reported success. queryInventoryAsync reads owned purchases on a
 * worker thread and hands the Inventory to the main thread. A purchase is started by
 * launchPurchaseFlow, which remembers the request code and listener. It is finished by
 * handleActivityResult once the host forwards its activity result. Purchase JSON is kept only if
 * verify accepts its RSA signature against the constructor's public key.
 */
package ru.dalnoto.humanbody.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/** Play in-app billing (v3): setup, inventory and purchase of "inapp" items. */
public class IabHelper {
	/**
	 * Billing v3 response codes that this class produces or compares; IabResult.isSuccess tests
	 * against OK.
	 */
	static final int OK = 0, CANCELED = 1, UNAVAILABLE = 3, ERROR = 6;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	final Context mContext;
	final String mSignatureBase64;
	boolean mDebugLog;
	IInAppBillingService mService;
	/**
	 * The request code and listener of the one purchase in flight; handleActivityResult clears the
	 * listener so each result is delivered once.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Binding and package lookups go through the application context, so no activity is
		// retained.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d("IabHelper", msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Stays UNAVAILABLE when the binder yields no interface, which the listener sees
				// as a failure.
				int response = UNAVAILABLE;
				try {
					if (mService != null)
						response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (Exception e) {
					response = ERROR;
				}
				// Runs on the main thread, where ServiceConnection callbacks arrive; success needs
				// v3 "inapp" support to be reported as OK.
				listener.onIabSetupFinished(new IabResult(response,
						response == OK ? "Setup successful." : "Billing v3 unavailable."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later calls then hit a NullPointerException, which queryInventoryAsync and
				// launchPurchaseFlow catch and report as ERROR.
				mService = null;
			}
		};
		// false means nothing answered the intent; setup then fails synchronously and
		// onServiceConnected never runs.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(UNAVAILABLE, "Billing service unavailable on device."));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Created here so the listener runs on the main thread, whichever thread called this
		// method.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					// A null continuation token asks for the first page of owned items.
					Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
					int response = owned.getInt("RESPONSE_CODE");
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// Data and signatures are paired by index, and only when the response is OK.
					// Items that fail verify are dropped silently. The map is keyed by SKU, so a
					// second item with the same SKU replaces the first.
					for (int i = 0; response == OK && i < data.size(); i++) {
						if (verify(data.get(i), signatures.get(i))) {
							Purchase p = new Purchase(data.get(i));
							inv.mPurchaseMap.put(p.getSku(), p);
						}
					}
					// A non-OK code such as 6 still gives a result, with the failure message and
					// an empty inventory.
					result = new IabResult(response, response == OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (Exception e) {
					// A null mService, or JSON that fails to parse after verifying, ends up here;
					// inv keeps whatever was added before the exception.
					result = new IabResult(ERROR, "Error refreshing inventory: " + e);
				}
				final IabResult r = result;
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(r, inv);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// extraData is passed as the developer payload.
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			int response = buy.getInt("RESPONSE_CODE");
			// Reported before the request code and listener are stored, so handleActivityResult
			// will not claim a later result for this attempt.
			if (response != OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// Stored before the screen starts, because handleActivityResult matches on them when
			// the result returns.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The result comes back through the activity's onActivityResult, which has to pass it
			// to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(ERROR, "Failed to start the purchase: " + e), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for a result that is not this helper's, so the caller handles it itself.
		// Once a result has been taken, the listener is null and repeats also return false.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// The outcome when data is null or resultCode is not RESULT_OK, as when the user leaves
		// the store screen.
		IabResult result = new IabResult(CANCELED, "User canceled.");
		Purchase purchase = null;
		if (data != null && resultCode == Activity.RESULT_OK) {
			// A missing RESPONSE_CODE extra counts as OK.
			int response = data.getIntExtra("RESPONSE_CODE", OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			result = new IabResult(response, "Problem purchasing item.");
			if (response == OK) {
				// Failure is assumed until verify passes and the JSON parses; a bad signature or a
				// JSONException leaves ERROR with a null purchase.
				result = new IabResult(ERROR, "Purchase verification failed.");
				try {
					if (verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
						purchase = new Purchase(purchaseData);
						result = new IabResult(OK, "Success.");
					}
				} catch (Exception e) {
					logDebug("Bad purchase data: " + e);
				}
			}
		}
		// Runs on the caller's thread, which is the main thread when called from onActivityResult.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	boolean verify(String data, String signature) {
		try {
			// The key is decoded again from Base64 as an X.509 key on every call.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// String.getBytes uses the platform charset, which is UTF-8 on Android.
			sig.update(data.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}
}
