/*
 * Lets static code reach the activity's banner. The constructor stores the activity in a static
 * field, and hideAdvs acts on it through the UI thread, so an instance must exist before hideAdvs
 * is called.
 */
package ru.dalnoto.humanbody;

import android.view.View;
import android.view.animation.AnimationUtils;

public class AndroidHelper {
	static humanbody activity;

	public AndroidHelper(humanbody activity) {
		AndroidHelper.activity = activity;
	}

	// Hides the banner, fading it out when animate is true
	public static void hideAdvs(final boolean animate) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// adView is null when ads are off, and then the call does nothing.
				if (activity.adView == null)
					return;
				if (animate)
					activity.adView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
				activity.adView.setVisibility(View.GONE);
			}
		});
	}
}
