// Stand-in for the Mobile Ads SDK: the ad service is not rebuilt.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	// every load succeeds: reports onAdLoaded on the main thread
	void postLoaded() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onAdLoaded();
			}
		});
	}
}
