package com.talriza.texasbbq;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.talriza.texasbbq.data.DBAdapter;
import com.talriza.texasbbq.types.BuzzVenue;
import com.talriza.texasbbq.types.BuzzVenueAdapter;
import com.markupartist.android.widget.PullToRefreshListView;
import com.markupartist.android.widget.PullToRefreshListView.OnRefreshListener;

import java.util.ArrayList;

/**
 * The "Home" Activity.
 * <br><br>
 * Contains what should be a top level list of venues.
 * We are calling it the "Find Venue" screen.
 * 
 *
 */
public class HomeActivity extends ListActivity {
	private static final String TAG = "ListActivity";
	
	private EditText editSearch = null;
	/**
	 * Shared backing list for every adapter built in setTMListLayout; GetVenuesTask clears and
	 * refills this same instance, so it must never be reassigned.
	 */
	private ArrayList<BuzzVenue> places = new ArrayList<BuzzVenue>();
	private BuzzVenueAdapter adapter = null;
	private TextWatcher filterText;
	
	private AnimationDrawable animation = null;
	private ImageView background = null;
	/**
	 * Records which layout is showing so the tab click handler knows whether to switch back from
	 * the find list to the home layout.
	 */
	private int currentLayout;
	
	private PullToRefreshListView list;
	
	/**
	 * Method is invoked when the layout is restored. Performs
	 * tasks to make sure AdMob units are properly displayed.
	 */
	private void setHomeLayout() {
		currentLayout = R.layout.home;
		setContentView(currentLayout);
		
		/*
		 * Hide the ads
		 */
		TabsActivity.hideAdMob();
		TabsActivity.stopAdRotation();
		
		// Created once and reused across layout switches, so onPause, onDestroy and the tab
		// handler all stop or restart the same drawable.
		if(animation == null) {
			animation = (AnimationDrawable)getResources().getDrawable(R.anim.home);
		}
		background = (ImageView)findViewById(R.id.imageHome);
		
		final Button find = (Button)findViewById(R.id.buttonFind);
		// This local shadows the list field, which only holds the pull-to-refresh list view once
		// the find layout is set.
		final Button list = (Button)findViewById(R.id.buttonList);
		final Button buzz = (Button)findViewById(R.id.buttonBuzz);
		Button info = (Button)findViewById(R.id.buttonInfo);
		
		background.setScaleType(ScaleType.FIT_XY);
		background.setImageDrawable(animation);
		background.setBackgroundResource(0);
		
		
		/**
		 * Resize the placement of the buttons for various resolutions.
		 * 
		 * All values for the buttons are relative to the width and height
		 * of the background image as laid out in the RelativeLayout.
		 * 
		 * For example:
		 * 
		 * 		FIND BUTTON:
		 * 			24% of Height Down
		 * 			13% of Width Right
		 * 			Height - 12.5% of the image.
		 * 			Width - 61% of the image.
		 */
		background.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
            public void onGlobalLayout() {
				try {
					WindowManager win = (WindowManager)getBaseContext().getSystemService(Context.WINDOW_SERVICE);
					Display d = win.getDefaultDisplay();
					DisplayMetrics dm = new DisplayMetrics();
					d.getMetrics(dm);
					
					// Uniform scale applied to every fraction below; 1 leaves the fractions as
					// they are.
					float m = 1;
					
					// Sizes are read inside the layout callback because they are only known once
					// the image has been laid out. For a 320x480 image the find button gets top
					// 115, left 42, height 60 and width 195.
					int h = background.getHeight();
					int w = background.getWidth();
					
					RelativeLayout.LayoutParams p_find = (RelativeLayout.LayoutParams)find.getLayoutParams();
					p_find.topMargin = (int)Math.round(0.2396*h*m);
					p_find.leftMargin = (int)Math.round(0.1313*w*m);
					p_find.height = (int)Math.round(0.125*h*m);
					p_find.width = (int)Math.round(0.6094*w*m);
					find.setLayoutParams(p_find);
					
					RelativeLayout.LayoutParams p_list = (RelativeLayout.LayoutParams)list.getLayoutParams();
					p_list.topMargin = (int)Math.round(0.375*h*m);
					p_list.leftMargin = (int)Math.round(0.05*w*m);
					p_list.height = (int)Math.round(0.1979*h*m);
					p_list.width = (int)Math.round(0.8469*w*m);
					list.setLayoutParams(p_list);
					
					RelativeLayout.LayoutParams p_buzz = (RelativeLayout.LayoutParams)buzz.getLayoutParams();
					p_buzz.topMargin = (int)Math.round(0.5958*h*m);
					p_buzz.leftMargin = (int)Math.round(0.2656*w*m);
					p_buzz.height = (int)Math.round(0.125*h*m);
					p_buzz.width = (int)Math.round(0.5219*w*m);
					buzz.setLayoutParams(p_buzz);
				} catch(Exception e) {
					// just in case
				}
				
				// Removed after the first pass so the setLayoutParams calls above, which trigger
				// new layout passes, do not run this again; it is removed even if sizing threw.
				background.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
		
		// Starting is posted to the view's queue so it runs after the drawable has been attached
		// to the image view.
		background.post(new Runnable() {
			public void run() {
				animation.start();
			}
		});
		
		info.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, InfoActivity.class));
			}
		});
		
		find.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TabsActivity.tabHost.setCurrentTab(1);
			}
		});
		
		list.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setTMListLayout();
			}
		});
		
		buzz.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TabsActivity.tabHost.setCurrentTab(3);
			}
		});
	}
	
	/**
	 * Method is invoked when the user wants to view the search results
	 * for the listed places.
	 */
	private void setTMListLayout() {
		// Each switch to the find layout builds a new adapter over the same places list.
		currentLayout = R.layout.find;
		setContentView(R.layout.find);
		TabsActivity.refreshAdMob();
		TabsActivity.showAdMob();
		TabsActivity.startAdRotation(this);
		
		adapter = new BuzzVenueAdapter(this, R.layout.find_list_row, places);
		setListAdapter(adapter);
		
		editSearch = (EditText)findViewById(R.id.editSearch);

		list = (PullToRefreshListView)getListView();
		
		//Open the venue details when an item is tapped (position 0 is the refresh header).
		list.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Taps on positions past the last venue row are ignored.
				if(position-1 < adapter.getCount()) {
					Intent i = new Intent(HomeActivity.this, VenueActivity.class);
					i.putExtra("venue", adapter.getItem(position-1));
					startActivity(i);
				}
			}
		});
		
		list.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				// Do work to refresh the list here.
				new GetVenuesTask().execute();
			}
		});
		
		filterText = new TextWatcher() {
			public void afterTextChanged(Editable s) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Position 0 is the refresh header, so 1 scrolls to the first venue row.
				list.setSelection(1);
				// Filtering runs asynchronously on the adapter's own copy; places itself is not
				// changed.
				adapter.getFilter().filter(s.toString());
			}
		};
		editSearch.addTextChangedListener(filterText);
	}
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /*
		 * Hide the ads
		 */
		TabsActivity.hideAdMob();
		TabsActivity.stopAdRotation();
		
		//Add refresh-on-click listener to tab
		TabsActivity.tabHost.getCurrentTabView().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// True when the home tab was already current at the time of the tap.
				boolean focused = TabsActivity.tabHost.getCurrentTab() == 0;
				if(!focused) {
					TabsActivity.tabHost.setCurrentTab(0);
				}
				// Tapping the home tab while the find list is showing returns to the home layout.
				if(R.layout.find == currentLayout) {
					setHomeLayout();
				}
				// Arriving from another tab restarts the animation, which onPause stopped.
				if(!focused) {
					background.setImageDrawable(animation);
					background.post(new Runnable() {
						public void run() {
							animation.start();
						}
					});
				}
			}
		});
	    
	    // The first load runs on the UI thread; any failure is only printed and leaves places
	    // empty.
	    DBAdapter db = null;
		try {
			db = new DBAdapter();
			db.open();
			places.addAll(db.fetchVenues(TabsActivity.getLocation(), true));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(db != null) db.close();
		}
        
        // The activity always opens on the home layout, with the venues already loaded for a later
        // switch to the list.
        setHomeLayout();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		animation.stop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Nothing in onResume restarts the animation; the tab handler does that.
		animation.stop();
	}

	@Override
    public void onResume() {
    	super.onResume();
    	/*
		 * Hide the ads
		 */
		TabsActivity.hideAdMob();
		TabsActivity.stopAdRotation();
    }

	
	/**
	 * ASyncTask to reload the listed venues
	 * displayed in the Find Venue screen when the list is
	 * pulled to refresh.
	 * 
	 *
	 */
	private class GetVenuesTask extends AsyncTask<Void, Void, ArrayList<BuzzVenue>> {
		protected ArrayList<BuzzVenue> doInBackground(Void... params) {
			ArrayList<BuzzVenue> picks = new ArrayList<BuzzVenue>();
			DBAdapter db = null;
			try {
				db = new DBAdapter();
				db.open();
				// The picks are fetched off the UI thread; places, which the adapter reads, is
				// refilled with them in onPostExecute.
				picks.addAll(db.fetchVenues(TabsActivity.getLocation(), true));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(db != null) db.close();
			}

			return picks;
		}

		@Override
		protected void onPostExecute(ArrayList<BuzzVenue> picks) {
			super.onPostExecute(picks);
			places.clear();
			places.addAll(picks);
			adapter.notifyDataSetChanged();
			// Closes the pull-to-refresh header; onCancelled does the same so the header does not
			// stay open.
			list.onRefreshComplete();
			TabsActivity.stopProgress();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			TabsActivity.startProgress();
		}
		
		@Override
		protected void onCancelled() {
			list.onRefreshComplete();
		}
	}
}
