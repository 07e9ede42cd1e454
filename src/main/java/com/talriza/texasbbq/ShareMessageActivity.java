/*
 * Lets the user edit a message, prefilled from the "message" extra, and hands it back to the
 * calling activity as its result. Both buttons finish with RESULT_OK, and whether the user backed
 * out is carried in the "cancelled" extra, with the text in "message" only when not cancelled.
 */
package com.talriza.texasbbq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ShareMessageActivity extends Activity{
	private EditText edit = null;
	/**
	 * Only the back button sets this, while the share button leaves it false.
	 */
	private boolean cancelled = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_message);
		
		edit = (EditText)findViewById(R.id.editMessage);
		
		Bundle b = getIntent().getExtras();
		if(b != null && b.containsKey("message")) {
			edit.setText(b.getString("message"));
		}
		
		Button share = (Button)findViewById(R.id.buttonShare);
		Button back = (Button)findViewById(R.id.buttonBack);
		
		share.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Text made only of whitespace is rejected and the screen stays open.
				if(edit.getText().toString().trim().equals("")) {
					Toast.makeText(ShareMessageActivity.this, "Message cannot be empty", Toast.LENGTH_LONG).show();
				} else {
					setFinishResult();
					finish();
				}
				
			}
		});
		
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cancelled = true;
				setFinishResult();
				finish();
			}
		});
		
		
	}
	
	private void setFinishResult() {
		Intent i = new Intent();
		i.putExtra("cancelled", cancelled);
		if(edit != null && !cancelled) i.putExtra("message", edit.getText().toString());
		// When this activity is embedded in a parent activity, the result is set on the parent
		// instead of on this one.
		if(getParent() == null) {
			setResult(Activity.RESULT_OK, i);
		} else {
			getParent().setResult(Activity.RESULT_OK, i);
		}
	}
}
