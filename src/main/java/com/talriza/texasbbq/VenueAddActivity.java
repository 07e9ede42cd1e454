/*
 * Collects a suggested venue's name, address, city and phone and submits it for the logged-in
 * user. Either the keyboard Done action on the phone field or the submit button hides the soft
 * keyboard and starts an AddVenueTask with the same five string arguments. The task sends them to
 * the web service and shows an error toast on failure, or a confirmation toast and closes the form
 * on success. The shared progress indicator is started before sending and stopped on every exit
 * path: completion or cancellation.
 */
package com.talriza.texasbbq;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talriza.texasbbq.data.WebServiceAdapter;

/**
 * Display form to take user-suggested input for a venue
 * and submit the suggested venue for the logged in user.
 */
public class VenueAddActivity extends Activity
{
	@SuppressWarnings("unused")
	private static final String TAG = "VenueActivity";
	private AddVenueTask addVenueTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Button submit;
		Button cancel;
		EditText name;
		EditText address;
		EditText city;
		EditText phone;
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.venue_add);
		submit = (Button)findViewById(R.id.buttonAddVenue);
		cancel = (Button)findViewById(R.id.buttonCancel);
		name = (EditText)findViewById(R.id.editVenueName);
		address = (EditText)findViewById(R.id.editVenueAddress);
		city = (EditText)findViewById(R.id.editVenueCity);
		phone = (EditText)findViewById(R.id.editVenuePhone);
		
		// cancel and close activity handler
		cancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				VenueAddActivity.this.finish();
			}
		});
		
		// handle keyboard submission
		phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {	
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// Only the Done action submits; other editor actions fall through without sending
				// anything.
				if (actionId == EditorInfo.IME_ACTION_DONE) 
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(phone.getWindowToken(), 0);
					
					addVenueTask = new AddVenueTask();
					// Argument order must match the params indices read in doInBackground: 0 is
					// the user id, then name, address, city and phone.
					addVenueTask.execute(
							BuzzApp.getLoggedInUser().getUserId(), 
				    		name.getText().toString(), 
				    		address.getText().toString(), 
				    		city.getText().toString(), 
				    		phone.getText().toString()
					);
				}
				// Returning true marks every editor action as handled, not just Done.
				return(true);
			}
		});
		
		// venue submission handler
		submit.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) 
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(phone.getWindowToken(), 0);
				
				addVenueTask = new AddVenueTask();
				addVenueTask.execute(
						BuzzApp.getLoggedInUser().getUserId(), 
			    		name.getText().toString(), 
			    		address.getText().toString(), 
			    		city.getText().toString(), 
			    		phone.getText().toString()
				);
			}
		});
	}
	
	/**
	 * Send venue submission to server.
	 * Display error or confirmation message.
	 */
	private class AddVenueTask extends AsyncTask<String, Void, Boolean> 
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// When offline the task is cancelled here, so onPostExecute is skipped and onCancelled
			// runs instead.
			if(!BuzzApp.isOnline()) {
				BuzzApp.displayOfflineMessage();
				cancel(true);
			}
			
			// Progress starts even after a cancel; onCancelled balances it with stopProgress.
			TabsActivity.startProgress();
		}
		
		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
			
			TabsActivity.stopProgress();
		}
		
		@Override
		protected Boolean doInBackground(String... params) 
		{
			// Latitude and longitude are always sent as 0.0, because the form has no location
			// fields.
			return(WebServiceAdapter.addVenue(params[0], params[1], params[2], params[3], params[4], 0.0, 0.0));
		}
		
		@Override
		protected void onPostExecute(Boolean success) 
		{
			super.onPostExecute(success);
			
			TabsActivity.stopProgress();
			
			if(!success) {
				Toast.makeText(VenueAddActivity.this, getString(R.string.error_adding_venue), Toast.LENGTH_LONG).show();
			} else {
				// The confirmation uses the application context because the activity finishes on
				// the next line.
				Toast.makeText(BuzzApp.getContext(), getString(R.string.venue_added), Toast.LENGTH_LONG).show();
				VenueAddActivity.this.finish();
			}
		}
	}
}
