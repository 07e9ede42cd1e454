/*
 * Lets the logged-in user check in at a venue along with a comment. The venue arrives serialized
 * in the launching intent, and its name and address are shown. Pressing check-in sends the
 * comment, the venue's Foursquare id and its name to the web service on a background task. The
 * screen closes on success and shows a toast on failure.
 */
package com.talriza.texasbbq;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talriza.texasbbq.data.WebServiceAdapter;
import com.talriza.texasbbq.types.BuzzVenue;

public class CheckInActivity extends Activity {

	private static final String TAG = "CheckInActivity";
	
	private BuzzVenue venue = null;
	private CheckinTask task = null;
	private ProgressBar progress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin);
		
		// The launching intent must carry a serializable BuzzVenue under "venue".
		venue = (BuzzVenue) getIntent().getExtras().getSerializable("venue");
		TextView location = (TextView) findViewById(R.id.textLocation);
		Button cancel = (Button) findViewById(R.id.buttonCancel);
		Button checkin = (Button) findViewById(R.id.buttonCheckin);
		progress = (ProgressBar) findViewById(R.id.progressBar);
		
		progress.setVisibility(View.GONE);
		// The HTML line break puts the name and the address on separate lines.
		location.setText(Html.fromHtml(venue.getName() + "<br/>" + venue.getFullAddress()));

		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		checkin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, venue.getVenueId() + " " + venue.getFoursquareId());
				EditText comment = (EditText) findViewById(R.id.editComment);
				task = new CheckinTask();
				// Each press starts a new task and replaces the field, so onDestroy cancels only
				// the latest one.
				task.execute(comment.getText().toString());
			}
		});
	}
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (task != null) { task.cancel(true); }
    }
	
	private class CheckinTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (progress != null) {
				progress.setVisibility(View.GONE);	
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// A logged-in user is required: the result of getLoggedInUser() is dereferenced
			// directly.
			return WebServiceAdapter.setBuzz(BuzzApp.getLoggedInUser().getUserId(), params[0], venue.getFoursquareId(), venue.getName());
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progress.setVisibility(View.GONE);
			// Success closes the screen. On failure the screen stays open with the comment still
			// entered, so the user can try again.
			if (result) {
				finish();	
			} else {
				Toast.makeText(CheckInActivity.this, getString(R.string.error_checkin_failed), Toast.LENGTH_LONG).show();
			}
		}
	}
}
