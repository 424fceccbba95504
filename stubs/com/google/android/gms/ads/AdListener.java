// Stand-in for the Mobile Ads SDK: the ad service is not rebuilt.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
