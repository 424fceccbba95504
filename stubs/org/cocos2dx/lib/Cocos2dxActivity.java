// Stand-in for the cocos2d-x engine's activity (not rebuilt): a plain view stands for its surface.
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View surface = new View(this);
		surface.setBackgroundColor(Color.rgb(30, 60, 90));
		setContentView(surface);
	}
}
