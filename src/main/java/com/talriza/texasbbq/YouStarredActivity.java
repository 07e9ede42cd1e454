/*
 * Shows the venues the user has rated on this device, grouped into five star sections. An
 * AsyncTask reads the stored ratings through DBAdapter off the main thread. Its onPostExecute then
 * clears the five layouts and adds one clickable row per rating to the section its score falls in,
 * and tapping a row opens VenueActivity. The task is started again on each resume and cancelled
 * when the activity is destroyed.
 */
package com.talriza.texasbbq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talriza.texasbbq.data.DBAdapter;
import com.talriza.texasbbq.types.BuzzVenueRating;

import java.util.ArrayList;

public class YouStarredActivity extends Activity {
	/**
	 * Holds only the most recently started task, which is the one onDestroy cancels.
	 */
	private FetchBuzzVenueRatingsTask fetchBuzzVenueRatingsTask = null;
	private LinearLayout layout5Stars;
	private LinearLayout layout4Stars;
	private LinearLayout layout3Stars;
	private LinearLayout layout2Stars;
	private LinearLayout layout1Star;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.you_starred);

		layout5Stars = (LinearLayout) findViewById(R.id.layout5Stars);
		layout4Stars = (LinearLayout) findViewById(R.id.layout4Stars);
		layout3Stars = (LinearLayout) findViewById(R.id.layout3Stars);
		layout2Stars = (LinearLayout) findViewById(R.id.layout2Stars);
		layout1Star = (LinearLayout) findViewById(R.id.layout1Star);

		fetchBuzzVenueRatingsTask = new FetchBuzzVenueRatingsTask();
		fetchBuzzVenueRatingsTask.execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fetchBuzzVenueRatingsTask != null) {
			// Passing true interrupts the background read; a cancelled task runs onCancelled
			// instead of onPostExecute, so its results never reach the layouts.
			fetchBuzzVenueRatingsTask.cancel(true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilds the sections each time the activity comes back into view, so ratings saved
		// while another screen was open show up on return.
		fetchBuzzVenueRatingsTask = new FetchBuzzVenueRatingsTask();
		fetchBuzzVenueRatingsTask.execute();
	}


	private void addItemToLayout(final BuzzVenueRating rating, LinearLayout layout) {
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each row is a fresh view from find_list_simple_row that shows only the venue name.
		View view = inflater.inflate(R.layout.find_list_simple_row, null);
		TextView t = (TextView)view.findViewById(R.id.textName);
		t.setText(rating.getName());
		
		// rating is final so the listener can read it when the row is tapped; the venue id and
		// source go to VenueActivity as extras.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//	go to details page
				Intent intent = new Intent(getApplicationContext(), VenueActivity.class);
		  		intent.putExtra("id", rating.getVenueId());
		  		intent.putExtra("source", rating.getSource());
		  		startActivity(intent);
			 }
		});
			
		layout.addView(view);
	}
	
	private class FetchBuzzVenueRatingsTask extends AsyncTask<Void, Void, ArrayList<BuzzVenueRating>> {
		
		@Override
	    protected void onCancelled() {
			super.onCancelled();
			// The progress indicator is turned off here as well, because onPostExecute does not
			// run after a cancel.
			TabsActivity.stopProgress();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			TabsActivity.startProgress();
		}
		
		@Override
		protected ArrayList<BuzzVenueRating> doInBackground(Void... params) {
			ArrayList<BuzzVenueRating> d = new ArrayList<BuzzVenueRating>();
			DBAdapter db = null;
			try { 
				db = new DBAdapter();
				db.open();
				
				//	fetch the locally stored ratings
				d = db.fetchVenueRatings("");
				
			} catch(Exception e) {
				// On any failure the empty list built above is returned, so the screen just shows
				// empty sections.
				e.printStackTrace();
			} finally {
				// db is null only when the constructor threw, so close runs whenever an adapter
				// exists.
				if (db != null)
					db.close();
			}
			
			return d;
		}
		
		@Override
		protected void onPostExecute(ArrayList<BuzzVenueRating> r) {
			super.onPostExecute(r);
			
			// Clearing first keeps rows from piling up, since the task runs again on every resume.
			layout5Stars.removeAllViews();
			layout4Stars.removeAllViews();
			layout3Stars.removeAllViews();
			layout2Stars.removeAllViews();
			layout1Star.removeAllViews();
			
	  		// Sections are chosen by lower bound. Only a score of exactly 5 goes to the five-star
	  		// section, 4.5 goes to four stars, 1.0 to one star, and a score below 1 matches no
	  		// branch and is not shown.
	  		for (int a=0; a<r.size(); a++) { 
	  			BuzzVenueRating rating = r.get(a);
	  			
	  			//	add them to the appropriate layout
	  			if (rating.getRating() == 5) {
	  				addItemToLayout(rating, layout5Stars);
	  			}
	  			else if (rating.getRating() >= 4) {
	  				addItemToLayout(rating, layout4Stars);
	  			}
	  			else if (rating.getRating() >= 3) {
	  				addItemToLayout(rating, layout3Stars);
	  			}
	  			else if (rating.getRating() >= 2) {
	  				addItemToLayout(rating, layout2Stars);
	  			}
	  			else if (rating.getRating() >= 1) {
	  				addItemToLayout(rating, layout1Star);
	  			}	
	  		}

			// Pairs with startProgress in onPreExecute.
			TabsActivity.stopProgress();
		}
	}
}
