/*
 * Stand-in for Google's mobile ads banner view (an ad service is not rebuilt here). It is a plain
 * view that shows the word "Ad" on a coloured box and loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(0xFF000000);
		setBackgroundColor(0xFFFFE082);
	}

	public void loadAd(AdRequest request) {
	}
}
