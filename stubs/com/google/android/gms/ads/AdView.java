// Stand-in for the Mobile Ads SDK (the ad service is not rebuilt): a solid placeholder of its AdSize with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private AdSize size;
	private AdListener listener;

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 200, 0));
	}

	public void setAdSize(AdSize size) {
		this.size = size;
	}

	public void setAdUnitId(String id) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// Always reports a load; the SDK throws here instead if the size or ad unit ID was never
		// set.
		listener.postLoaded();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		float d = getResources().getDisplayMetrics().density;
		super.onMeasure(MeasureSpec.makeMeasureSpec((int) (size.getWidth() * d), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) (size.getHeight() * d), MeasureSpec.EXACTLY));
	}
}
