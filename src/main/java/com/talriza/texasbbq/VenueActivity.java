package com.talriza.texasbbq;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talriza.texasbbq.data.DBAdapter;
import com.talriza.texasbbq.data.WebServiceAdapter;
import com.talriza.texasbbq.types.BuzzItem;
import com.talriza.texasbbq.types.BuzzVenue;
import com.talriza.texasbbq.types.BuzzVenueRating;

import drupal.interaction.DrupalInteractionActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Show the venue data for the given venue.
 * 
 * User can check-in if they are a member, get directions, rate the venue,
 * and access social actions for the venue.
 */
public class VenueActivity extends Activity 
{
	/**
	 * Tag for this activity's log output.
	 */
	private static final String TAG = "VenueActivity";
	/**
	 * Runs only when the activity was opened with a bare venue ID; it stays null when a full venue
	 * object was passed in.
	 */
	private FetchBuzzVenueTask fetchBuzzVenueTask = null;
	private FetchBuzzItemsTask fetchBuzzTask = null;
	private FetchVenueRatingTask fetchRatingTask = null;
	/**
	 * Holds only the most recently started save, so onDestroy can cancel only that one.
	 */
	private UpdateVenueRatingTask updateRatingTask = null;
	
	/**
	 * Empty until onCreate reads the "id" extra; FetchBuzzVenueTask reads it on its background
	 * thread.
	 */
	private String venueId = "";
	private BuzzVenue venue = null;
	/**
	 * Stays null until FetchBuzzItemsTask finishes, and the buzz row ignores clicks until then.
	 */
	private ArrayList<BuzzItem> buzz = null;
	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// stop any running async tasks
		if(null != fetchBuzzTask) { fetchBuzzTask.cancel(true); }
		if(null != fetchRatingTask) { fetchRatingTask.cancel(true); }
		// false lets a rating save that is already running finish its database write, while the
		// read-only fetches are interrupted.
		if(null != updateRatingTask) { updateRatingTask.cancel(false); }
		if(null != fetchBuzzVenueTask) { fetchBuzzVenueTask.cancel(true); }
	}
	
	/**
	 * Setup venue data.
	 * 
	 * User may have created this activity from fully loaded BuzzVenue object
	 * or from a venue ID string.
	 * If just an ID string, fetch the venue object and then setup the view.
	 * 
	 * @param
	 * 		savedInstanceState			The activity state bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Bundle b;
		
		super.onCreate(savedInstanceState);
		
		// create async tasks to load venue data if needed
		fetchBuzzTask = new FetchBuzzItemsTask();
		// Both tasks are created here but run only from setupView; an AsyncTask instance can
		// execute only once, so setupView must run at most once.
		fetchRatingTask = new FetchVenueRatingTask();
		
		// determine if venue object or id string was used to
		// load this activity
		b = this.getIntent().getExtras();
		
		// The intent must carry extras holding either "venue" or "id"; without either, b is null
		// and this throws.
		if(b.containsKey("venue")) {
			venue = (BuzzVenue)b.getSerializable("venue");
		} else {
			venueId = b.getString("id");
			Log.i(TAG, venueId);
			// start task to fetch venue data
			fetchBuzzVenueTask = new FetchBuzzVenueTask();
			// setupView is deferred to this task's onPostExecute, which sets the venue first.
			fetchBuzzVenueTask.execute(new Void[0]);			
		}
		
		// create view if venue data was supplied when created
		if(null != venue) { setupView(); }
	}
	
	/**
	 * Display venue data.
	 */
	private void setupView() 
	{
		LinearLayout layoutUrl;
		LinearLayout layoutRating;
		LinearLayout layoutAddress;
		RelativeLayout layoutPhone;
		LinearLayout layoutHours;
		LinearLayout layoutBuzz;
		LinearLayout layoutDirections;
		LinearLayout layoutTM;
		LinearLayout layoutSnob;
		LinearLayout layoutSnobUrl;
		LinearLayout layoutShare;
		Button back;
		Button checkIn;
		ImageView imageTM;
		ImageView imageUrl;
		ImageView imageAddress;
		TextView textName;
		TextView textLocation;
		TextView textPhone;
		TextView textAddress;
		TextView textHours;
		TextView textRating;
		TextView textTM;
		TextView textTMHeader;
		TextView textSnob;
		RatingBar rater;

		// initialize the view
		setContentView(R.layout.venue);
		// These lookups come after setContentView, since findViewById searches the layout just
		// set.
		layoutUrl = (LinearLayout)findViewById(R.id.layoutUrl);
		layoutRating = (LinearLayout)findViewById(R.id.layoutRating);
		layoutPhone = (RelativeLayout)findViewById(R.id.layoutPhone);
		layoutAddress = (LinearLayout)findViewById(R.id.layoutAddress);
		layoutHours = (LinearLayout)findViewById(R.id.layoutHours);
		layoutTM = (LinearLayout)findViewById(R.id.layoutTM);
		layoutSnob = (LinearLayout)findViewById(R.id.layoutSnob);
		layoutSnobUrl = (LinearLayout)findViewById(R.id.layoutSnobUrl);
		layoutBuzz = (LinearLayout)findViewById(R.id.layoutBuzz);
		layoutDirections = (LinearLayout)findViewById(R.id.layoutDirections);
		layoutShare = (LinearLayout)findViewById(R.id.layoutShare);
		back = (Button)findViewById(R.id.buttonBack);
		checkIn = (Button)findViewById(R.id.buttonCheckin);
		imageTM = (ImageView)findViewById(R.id.imageTM);
		imageUrl = (ImageView)findViewById(R.id.imageUrl);
		imageAddress = (ImageView)findViewById(R.id.imageAddress);
		textName = (TextView)findViewById(R.id.textName);
		textLocation = (TextView)findViewById(R.id.textLocation);
		textPhone = (TextView)findViewById(R.id.textPhone);
		textAddress = (TextView)findViewById(R.id.textAddress);
		textHours = (TextView)findViewById(R.id.textHours);
		textRating = (TextView)findViewById(R.id.textRating);
		textTM = (TextView)findViewById(R.id.textTM);
		textTMHeader = (TextView)findViewById(R.id.textTMHeader);
		textSnob = (TextView)findViewById(R.id.textSnob);
		rater = (RatingBar)findViewById(R.id.ratingBar);
		
		// close activity handler
		back.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				finish();
			}
		});
		
		// check-in handler
		checkIn.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				Intent i;
				
				// A user who is not logged in is sent to the login screen instead of the check-in
				// screen.
				if(BuzzApp.isUserLoggedIn()) {
					i = new Intent(VenueActivity.this, CheckInActivity.class);
					i.putExtra("venue", venue);
				} else {
					i = new Intent(VenueActivity.this, DrupalInteractionActivity.class);
					i.putExtra("action", "login");
				}
				
				VenueActivity.this.startActivity(i);
			}
		});
		
		// load rest of view if we have a venue object to work with
		if(null != venue) 
		{
			// start threads to fetch data
			fetchBuzzTask.execute(new Void[0]);
			fetchRatingTask.execute(new Void[0]);
			
			// rating management
			rater.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {	
				// FetchVenueRatingTask calls setRating, which fires this listener with fromUser
				// false; the guard keeps that loaded value from being written back.
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) 
				{
					// update rating
					if(fromUser) {
						updateRatingTask = new UpdateVenueRatingTask();
						updateRatingTask.execute(rating);
					}
				}
			});
			
			// setup view based on source of venue (TM, TM_SUGGESTION, FOURSQUARE)
			if(BuzzVenue.SOURCE_FOURSQUARE == venue.getSource()) 
			{
				// Foursquare venues carry no TM rating, TM content or Snob data, so all of those
				// rows are hidden.
				imageTM.setVisibility(View.GONE);
				layoutRating.setVisibility(View.GONE);
				layoutTM.setVisibility(View.GONE);
				layoutSnob.setVisibility(View.GONE);
				layoutSnobUrl.setVisibility(View.GONE);
			} 
			else 
			{
				DecimalFormat f;
				boolean hasSnob = false;
				
				// Suggested venues keep the Snob rows but hide the TM badge, TM text and rating;
				// nothing later makes those visible again.
				if(BuzzVenue.SOURCE_TM_SUGGESTION == venue.getSource()) 
				{
					imageTM.setVisibility(View.GONE);
					layoutTM.setVisibility(View.GONE);
					layoutRating.setVisibility(View.GONE);
				}
				
				// set TM rating
				f = new DecimalFormat("0.0");
				// One decimal place, e.g. 4 shows as "4.0" and 3.86 as "3.9".
				textRating.setText(f.format(venue.getRating()));
				
				// check for Snob experience and link
				if(venue.getSnobLink().equals("")) {
					// A missing Snob link hides only the link row; the review is checked
					// separately.
					layoutSnobUrl.setVisibility(View.GONE);
				} 
				if(!venue.getSnobReview().equals("")) {
					textSnob.setText(venue.getSnobReview());
					hasSnob = true;
				} else {
					layoutSnob.setVisibility(View.GONE);
				}
				
				// set TM header info if available
				if(venue.getHeader().equals("")) {
					textTMHeader.setVisibility(View.GONE);
				} else {
					textTMHeader.setText(venue.getHeader());
				}
				
				// set TM description html if available
				if(!venue.getDescription().equals("")) 
				{
					textTM.setText(venue.getDescription());

					// show TM description by default.  if a Snob experience is
					// also available, hide the Snob experience.
					if(hasSnob) {
						// The Snob review shows only when there is no TM description.
						layoutSnob.setVisibility(View.GONE);
					}
				} 
				else 
				{
					layoutTM.setVisibility(View.GONE);
				}
			}
			
			// set name and location (city, state)
			textName.setText(venue.getName());
			textLocation.setText(venue.getCityState());
			
			// url view
			// if we have a url available start the browser activity
			// and load the url
			if(!venue.getUrl().equals("")) 
			{
				Log.i(TAG, venue.getVenueId() + ": " + venue.getUrl());
				
				layoutUrl.setOnClickListener(new View.OnClickListener() {	
					public void onClick(View v) 
					{
						Intent i = new Intent(VenueActivity.this, BrowserActivity.class);
						i.putExtra("title", venue.getName());
						i.putExtra("url", venue.getUrl());
						VenueActivity.this.startActivity(i);
					}
				});
			}
			else 
			{
				// The row stays visible but has no click handler; only the link icon is hidden.
				imageUrl.setVisibility(View.GONE);
			}
			
			// phone number view
			// if number available, display and add click handler to execute
			// call action for this number
			if(!venue.getPhone().equals("")) 
			{
				textPhone.setText(venue.getPhone());
				layoutPhone.setOnClickListener(new View.OnClickListener() {	
					public void onClick(View v) 
					{
						// ACTION_CALL places the call at once rather than opening the dialer,
						// which needs the CALL_PHONE permission.
						Intent i = new Intent(Intent.ACTION_CALL);
						i.setData(Uri.parse("tel:" + venue.getPhone()));
						VenueActivity.this.startActivity(i);
					}
				});
			}
			else 
			{
				layoutPhone.setVisibility(View.GONE);
			}
				
			// address view
			// if address available, display and add click handler to 
			// show location in Google Maps
			if(!venue.getAddress().equals("")) 
			{
				textAddress.setText(venue.getAddress());
				
				// A coordinate of exactly 0.0 counts as no location, so the address is shown
				// without a map link.
				if(0.0 != venue.getLatitude() && 0.0 != venue.getLongitude()) 
				{
					layoutAddress.setOnClickListener(new View.OnClickListener() {	
						public void onClick(View v) 
						{
							Intent i = new Intent(VenueActivity.this, BrowserActivity.class);
							i.putExtra("title", venue.getName());
							// e.g. latitude 30.2672 and longitude -97.7431 append
							// "q=30.2672,-97.7431" to the maps prefix.
							i.putExtra("url", 
									getString(R.string.uri_google_maps) + 
									"q=" + 
									venue.getLatitude() + "," + venue.getLongitude()
							);
							VenueActivity.this.startActivity(i);
						}
					});
				} 
				else 
				{
					imageAddress.setVisibility(View.GONE);
				}
			}
			else 
			{
				layoutAddress.setVisibility(View.GONE);
			}
			
			// hours/status view
			// if hours/status string is available, display it.
			if(!venue.getHours().equals("")) 
			{
				textHours.setText(venue.getHours());
			}
			else 
			{
				layoutHours.setVisibility(View.GONE);
			}
			
			// venue buzz view
			// add click handler to launch buzz activity
			layoutBuzz.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) 
				{
					// Taps before the buzz fetch finishes, or after it was cancelled while
					// offline, do nothing.
					if(null != buzz) 
					{
						Intent i = new Intent(VenueActivity.this, VenueBuzzActivity.class);
						i.putExtra("buzz", buzz);
						i.putExtra("venue", venue);
						VenueActivity.this.startActivity(i);
					}
				}
			});
			
			// venue directions view.
			// open Google Maps directions to the venue from the user's
			// current location in the browser activity.
			if(0.0 != venue.getLatitude() && 0.0 != venue.getLongitude()) 
			{
				layoutDirections.setOnClickListener(new View.OnClickListener() {	
					public void onClick(View v) 
					{
						// The user's location is read at click time, giving "saddr=<user
						// lat>,<user lng>&daddr=<venue lat>,<venue lng>".
						Intent i = new Intent(VenueActivity.this, BrowserActivity.class);
						i.putExtra("url",
								getString(R.string.uri_google_maps) + 
								"saddr=" + 
								TabsActivity.getLocation().getLatitude() + "," + 
								TabsActivity.getLocation().getLongitude() + 
								"&daddr=" + 
								venue.getLatitude() + "," +
								venue.getLongitude()
						);
						i.putExtra("title", "Directions");
						VenueActivity.this.startActivity(i);
					}
				});
			}
			else 
			{
				layoutDirections.setVisibility(View.GONE);
			}
			
			// venue share view
			// launch share activity and pass in the venue object
			layoutShare.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) 
				{
					Intent i = new Intent(VenueActivity.this, ShareActivity.class);
					i.putExtra("venue", venue);
					VenueActivity.this.startActivity(i);
				}
			});
		}
	}
	
	/**
	 * Fetch the venue data
	 * 
	 * If venue is saved locally, this is retrieved.
	 * Otherwise, web service is checked.
	 */
	private class FetchBuzzVenueTask extends AsyncTask<Void, Void, BuzzVenue>
	{
		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
			
			// onPostExecute is not called after a cancel, so the progress started in onPreExecute
			// is stopped here.
			TabsActivity.stopProgress();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			TabsActivity.startProgress();
		}
		
		@Override
		protected BuzzVenue doInBackground(Void... params) 
		{
			// This local shadows the field; the field is set only on the UI thread in
			// onPostExecute.
			BuzzVenue venue;
			DBAdapter db;
			
			db = null;
			venue = null;
			
			try 
			{
				// attempt to fetch local record
				db = new DBAdapter();
				db.open();
				venue = db.fetchVenue(venueId);
			} 
			catch(Exception e) 
			{
				// A local database failure is logged and treated as no local record, so the web
				// service is tried next.
				e.printStackTrace();
			}
			finally 
			{
				// Closes the database even when open or the lookup throws.
				if(null != db) { db.close(); }
			}
			
			// local record not found, attempt to fetch
			// from web service
			if(null == venue) {
				// May still return null, which makes setupView show only the header buttons.
				venue = WebServiceAdapter.getFoursquareVenue(TabsActivity.getLocation(), venueId);
			}
			
			return(venue);
		}
		
		@Override
		protected void onPostExecute(BuzzVenue r) 
		{
			super.onPostExecute(r);
			
			// r may be null; setupView handles a null venue.
			venue = r;
			
			// display the venue data
			setupView();
			
			TabsActivity.stopProgress();
		}
	}
	
	/**
	 * Fetch a list of all buzz items for this venue
	 */
	private class FetchBuzzItemsTask extends AsyncTask<Void, Void, ArrayList<BuzzItem>>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			if(!BuzzApp.isOnline()) {
				BuzzApp.displayOfflineMessage();
				// After cancel, onPostExecute is not called, so the buzz field stays null.
				cancel(true);
			}
		}
		
		@Override
		protected ArrayList<BuzzItem> doInBackground(Void... params) 
		{
			ArrayList<BuzzItem> buzz;
			
			buzz = new ArrayList<BuzzItem>();
			
			// fetch foursquare buzz and app buzz items.
			// add them all to a single buzz list.
			buzz.addAll(WebServiceAdapter.getFoursquareBuzzForVenue(venue.getFoursquareId()));
			buzz.addAll(WebServiceAdapter.getBuzzForVenue(venue.getVenueId(), venue.getFoursquareId()));	
			
			return(buzz);
		}
		
		@Override
		protected void onPostExecute(ArrayList<BuzzItem> buzz) 
		{
			super.onPostExecute(buzz);
			
			// sort buzz items by date
			VenueActivity.this.buzz = buzz;
			// Sorted on the UI thread after the list is assigned, so the buzz screen always gets
			// the sorted order.
			Collections.sort(VenueActivity.this.buzz, new BuzzItem.DateComparator());
			
			// update Buzz section header
			TextView textBuzz = (TextView)findViewById(R.id.textBuzz);
			// The header is updated only if the current layout has a buzz title view.
			if(null != textBuzz) {
				textBuzz.setText("Buzz" + " (" + buzz.size() + ")");
			}			
		}
	}
	
	/**
	 * Fetch the user's rating for the venue, if it exists
	 */
	private class FetchVenueRatingTask extends AsyncTask<Void, Void, BuzzVenueRating>
	{
		@Override
		protected BuzzVenueRating doInBackground(Void... params) 
		{
			DBAdapter db = null;
			BuzzVenueRating result = null;
			
			try 
			{
				// fetch user's rating from local db
				db = new DBAdapter();
				db.open();
				// The empty-string argument is passed the same way in UpdateVenueRatingTask, so
				// reads and writes use the same key.
				result = db.fetchVenueRating(venue.getVenueId(), "");
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
			} 
			finally 
			{
				if(null != db) { db.close(); }
			}
			
			return(result);
		}
		
		@Override
		protected void onPostExecute(BuzzVenueRating r) 
		{
			super.onPostExecute(r);
			
			// update UI
			RatingBar rater = (RatingBar)findViewById(R.id.ratingBar);
			// No saved rating shows as zero stars; this call triggers the rating listener with
			// fromUser false.
			rater.setRating(null == r ? 0.0f : r.getRating());
		}
	}
	
	/**
	 * Save the rating for this user and venue to the local db.
	 */
	private class UpdateVenueRatingTask extends AsyncTask<Float, Void, Void>
	{
		@Override
		protected Void doInBackground(Float... params) 
		{
			DBAdapter db = null;
			
			try 
			{
				// save rating for this user and venue to local db
				db = new DBAdapter();
				db.open();
				// params[0] is the single rating passed to execute; a database error is only
				// logged, so the rating is lost without notice.
				db.updateVenueRating(venue.getVenueId(), "", venue.getName(), venue.getSource(), params[0]);
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
			} 
			finally 
			{
				if(null != db) { db.close(); }
			}
			
			return(null);
		}
	}	
}
