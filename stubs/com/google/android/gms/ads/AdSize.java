// Stand-in for the Mobile Ads SDK: the ad service is not rebuilt.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);
	private final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	// in dp
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
