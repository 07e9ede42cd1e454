/*
 * Inflates the info layout and closes the screen when its back button is tapped.
 */
package com.talriza.texasbbq;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Shows what the app is about; Back closes it.
 */
public class InfoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		Button back = (Button) findViewById(R.id.buttonBack);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// finish() drops this activity so the screen that started it shows again.
				finish();
			}
		});
	}
}
