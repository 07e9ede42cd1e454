/*
 * Lists nearby venues with a search filter and pull-to-refresh, offers a way to add a venue, and
 * keeps the shared ad banner rotating while visible. The venue list lives in a static field, so it
 * outlives the activity and is reused when the screen is created again. A fetch runs only when
 * that list is empty or the user pulls to refresh. FetchVenuesTask merges local database venues
 * with Foursquare venues near the current location, skips Foursquare entries whose id is already
 * present, sorts by distance and installs the result through initVenues.
 */
package com.talriza.texasbbq;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.talriza.texasbbq.data.DBAdapter;
import com.talriza.texasbbq.data.WebServiceAdapter;
import com.talriza.texasbbq.types.BuzzVenue;
import com.talriza.texasbbq.types.BuzzVenueAdapter;
import com.markupartist.android.widget.PullToRefreshListView;

import drupal.interaction.DrupalInteractionActivity;

import java.util.ArrayList;
import java.util.Collections;

public class FindActivity extends ListActivity {

	/**
	 * The field is static so loaded venues survive into a new FindActivity instance. The adapter
	 * is built over this same list, so changes here show after notifyDataSetChanged.
	 */
	private static ArrayList<BuzzVenue> venues = new ArrayList<BuzzVenue>();
	
	private PullToRefreshListView list;
	private BuzzVenueAdapter adapter;
	private TextWatcher filterText;
	private ImageView imageAddVenue = null;
	private EditText editSearch = null;
	
	private FetchVenuesTask task = null;

	/**
	 * The contents are replaced in place rather than the reference, so the adapter already holding
	 * this list sees the new data. The method is synchronized so two callers cannot interleave the
	 * clear, add and sort steps.
	 */
	public static synchronized void initVenues(ArrayList<BuzzVenue> venues) {
		FindActivity.venues.clear();
		FindActivity.venues.addAll(venues);
		Collections.sort(FindActivity.venues, new BuzzVenue.DistanceComparator());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find);
		
		TabsActivity.showAdMobAndKeepLogo();
		TabsActivity.startAdRotation(this);
		
		imageAddVenue = (ImageView) findViewById(R.id.imageAddVenue);
		editSearch = (EditText) findViewById(R.id.editSearch);
		list = (PullToRefreshListView) getListView();
		
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// A pull while a fetch is running is ignored, because the task field is cleared
				// only in onPostExecute or onDestroy.
				if (task == null) {
			        task = new FetchVenuesTask();
					task.execute();
				}
			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// List positions run one ahead of adapter indices, so position 3 opens adapter
				// item 2. The check keeps a position past the last item from reaching getItem.
				if (position - 1 < adapter.getCount()) {
					Intent i = new Intent(FindActivity.this, VenueActivity.class);
					i.putExtra("venue", adapter.getItem(position - 1));
					startActivity(i);					
				}
			}
		});
		
		imageAddVenue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i;
				if (BuzzApp.isUserLoggedIn()) {
					i = new Intent(FindActivity.this, VenueAddActivity.class);
				} else {
					i = new Intent(FindActivity.this, DrupalInteractionActivity.class);
					i.putExtra("action", "login");	
				}
				startActivity(i);
			}
		});
		
		adapter = new BuzzVenueAdapter(this, R.layout.find_list_row, venues);
		
		// A non-empty static list left by an earlier instance is shown as it is, without fetching.
		if (venues.isEmpty() && task == null) {
			task = new FetchVenuesTask();
			task.execute();
		}
		
		setListAdapter(adapter);
		
		filterText = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This scrolls to position 1, the first adapter row given the offset above, before
				// filtering.
				list.setSelection(1);
				adapter.getFilter().filter(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		};
		editSearch.addTextChangedListener(filterText);
	}
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	TabsActivity.stopAdRotation();
    	if (task != null) {
    		task.cancel(true);
    		task = null;
    	}
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		TabsActivity.stopAdRotation();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Ad rotation stopped in onPause is restarted here. The shared progress indicator is shown
        // again if a refresh is still running.
        TabsActivity.refreshAdMob();
        TabsActivity.showAdMobAndKeepLogo();
        TabsActivity.startAdRotation(this);
        if (TabsActivity.isRefreshRunning()) {
        	TabsActivity.startProgress();	
        }
    }
	
	private class FetchVenuesTask extends AsyncTask<Void, Void, ArrayList<BuzzVenue>> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!BuzzApp.isOnline()) {
				// Being offline only shows a message: the fetch still runs and returns the
				// database venues.
				BuzzApp.displayOfflineMessage();
			}
			TabsActivity.startProgress();
			// The shown list is emptied right away, so the screen stays blank until onPostExecute
			// installs the new result.
			FindActivity.venues.clear();
			adapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onCancelled() {		
			TabsActivity.stopProgress();
			// The list must be told the refresh is over here too, or it keeps showing the refresh
			// as running.
			FindActivity.this.list.onRefreshComplete();
		}
		
		@Override
		protected ArrayList<BuzzVenue> doInBackground(Void... unused) {
			// Gathered apart from the shown list, which the adapter reads on the UI thread, and
			// handed over in onPostExecute.
			ArrayList<BuzzVenue> venues = new ArrayList<BuzzVenue>();
			DBAdapter db = null;
			try {
				db = new DBAdapter();
				db.open();
				venues.addAll(db.fetchVenues(TabsActivity.getLocation()));
				
				if (BuzzApp.isOnline()) {
					ArrayList<BuzzVenue> fsVenues = WebServiceAdapter.getFoursquareVenuesNearLocation(TabsActivity.getLocation());
					// Foursquare venues whose id matches one already in the list are skipped. For
					// example, database ids A and B plus Foursquare ids B and C give A, B and C.
					for (int i = 0; i < fsVenues.size(); i++) {
						boolean add = true;
						for (int j = 0; j < venues.size(); j++) {
							if (fsVenues.get(i).getFoursquareId().equals(venues.get(j).getFoursquareId())) {
								add = false;
								break;
							}
						}
						
						if (add) {
							venues.add(fsVenues.get(i));
						}
					}
				}
				
				Collections.sort(venues, new BuzzVenue.DistanceComparator());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
			return venues;
		}
		
		@Override
		protected void onPostExecute(ArrayList<BuzzVenue> venues) {
			super.onPostExecute(venues);
			// This runs on the UI thread and replaces the shared list in place before the adapter
			// is notified.
			FindActivity.initVenues(venues);
			adapter.notifyDataSetChanged();
			TabsActivity.stopProgress();
			list.onRefreshComplete();
			// Clearing the field lets the next pull-to-refresh start a fetch.
			task = null;
		}
	}
}
