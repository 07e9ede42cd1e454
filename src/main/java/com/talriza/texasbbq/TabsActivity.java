/*
 * Hosts the app's four tabs and loads, in the background, what they share: the venue list, the
 * banner-ad refresh interval and the banner ads with their images. onCreate starts the location
 * listener and the tasks, and builds the tabs and the ad/progress views into static fields. Those
 * statics let other classes read the location, toggle the ad views and drive one shared progress
 * bar. FetchVenuesTask merges local and Foursquare venues before passing them to FindActivity.
 * DownloadBannerAdsTask hands its result to DownloadImagesTask, which fills the static ads list;
 * onDestroy cancels whichever tasks are still held.
 */
package com.talriza.texasbbq;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.talriza.texasbbq.data.DBAdapter;
import com.talriza.texasbbq.data.DBProcess;
import com.talriza.texasbbq.data.WebServiceAdapter;
import com.talriza.texasbbq.types.BuzzAd;
import com.talriza.texasbbq.types.BuzzVenue;
import com.talriza.texasbbq.types.TimedLocationListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;

public class TabsActivity extends TabActivity implements TimedLocationListener.LocationReceiver {

	// Debugging tag for this class.
	private static final String TAG = "TabsActivity";

	// Class member objects accessible to all of the views.

	private static Context defaultAdContext = null;
	/**
	 * Static so other classes can size themselves from it via tabHeight and tabWidth; it stays
	 * null until onCreate runs.
	 */
	public static TabHost tabHost = null;
	private static AdView adMob = null;
	private static ImageButton imageAd = null;
	private static Bitmap defaultAd = null;
	private static Timer adTimer = null;
	private static Handler handler = null;
	private static ProgressBar progress = null;
	/**
	 * Counts the work that has called startProgress but not yet stopProgress; the bar hides only
	 * when this drops below 1.
	 */
	private static int progressCount = 0;
	private static boolean mIsRefreshTaskRunning = false;
	
	// array list of ads to show
	private static ArrayList<BuzzAd> ads = null;
	
	// interval of the ad rotation
	private static int adInterval = 10000;
	
	// Current location of the user; null until a location is received.
	private static Location location = null;
	
	// location listener obj
	private TimedLocationListener locationListener = null;

	// This launches our InitAdIntervalTask
	private InitAdIntervalTask initAdIntervalTask = null;
	
	// This fetches the local and Foursquare venues and then passes them
	// to the FindActivity class
	private FetchVenuesTask fetchVenuesTask = null;
	
	// Here we grab the banner ads and then start downloading their images.
	private DownloadBannerAdsTask downloadBannerAdsTask = null;
	
	// here we actually download the images
	private DownloadImagesTask downloadImagesTask = null;

	// LocationReceiver listener method
	public void setLocation(Location loc) {location = loc;}

	/**
	 * Static so other activities can read the last fix that TimedLocationListener delivered to
	 * setLocation; null until one arrives.
	 */
	public static Location getLocation() {return location;}

	public static void refreshAdMob() {
		if (adMob!=null) { 
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			adMob.loadAd(adRequest);
		}
	}

	/**
	 * Shows the AdMob view without hiding the fallback banner, so both stay visible.
	 */
	public static void showAdMobAndKeepLogo() {
		imageAd.setVisibility(View.VISIBLE);
		if (adMob!=null) { adMob.setVisibility(View.VISIBLE); }
	}

	public static void showAdMob() {
		if (adMob!=null) { adMob.setVisibility(View.VISIBLE); }
		if (imageAd!=null) { imageAd.setVisibility(View.GONE); }
	}

	public static void hideAdMob() {
		if (adMob!=null) { adMob.setVisibility(View.GONE); }
		if (imageAd!=null) { imageAd.setVisibility(View.VISIBLE); }
	}
	
	public static void startAdRotation(Context context) {
	}
	
	/**
	 * Cancels the rotation timer and puts the bundled banner back, and clicking it opens
	 * BrowserActivity on the default-ad address. The listener uses the static defaultAdContext
	 * because this method is static and has no activity of its own.
	 */
	public static void stopAdRotation() {
		if (adTimer != null) { adTimer.cancel(); }
		if (imageAd != null) { 
			imageAd.setImageBitmap(defaultAd);
			imageAd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("url", defaultAdContext.getString(R.string.uri_default_ad));
					Intent i = new Intent(defaultAdContext, BrowserActivity.class);
					i.putExtras(b);
					defaultAdContext.startActivity(i);
				}
				
			});
		}
	}
	
	/**
	 * Each start must be matched by one stopProgress. For example, two starts give a count of 2;
	 * the first stop leaves 1 and the bar visible, and the second stop takes it to 0 and hides it.
	 */
	public static void startProgress() {
		progressCount++;
		if (progress != null) { progress.setVisibility(View.VISIBLE); }
	}
	
	public static void stopProgress() {
		progressCount--;
		if (progress != null && 1 > progressCount) { progress.setVisibility(View.GONE); }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the background tasks this instance still holds, plus the database check that the
		// splash screen started through DBProcess, so none of them keeps running after the
		// activity is gone.
		locationListener.stopListening();
		if (fetchVenuesTask != null) { fetchVenuesTask.cancel(true); }
		if (downloadBannerAdsTask != null) { downloadBannerAdsTask.cancel(true); }
		if (downloadImagesTask != null) { downloadImagesTask.cancel(true); }
		if (initAdIntervalTask != null) { initAdIntervalTask.cancel(true); }
		DBProcess.cancelCheckForAllAsync();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		locationListener.stopListening();
	}

	@Override
	protected void onResume() {
		super.onResume();
	    locationListener.restartListening();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here so that onResume can restart it; onPause and onDestroy stop it. It comes
		// before FetchVenuesTask, which reads the location it hands over.
		locationListener = new TimedLocationListener(getApplicationContext(), this);
		initAdIntervalTask = new InitAdIntervalTask();
		initAdIntervalTask.execute();
		fetchVenuesTask = new FetchVenuesTask();
		fetchVenuesTask.execute();
		
		// used by the static click listeners of the default ad
		defaultAdContext = this;
		
		// ads is static, so it survives this activity being recreated in the same process; banners
		// are downloaded only while it is still null.
		if (ads == null) {
			downloadBannerAdsTask = new DownloadBannerAdsTask();
			downloadBannerAdsTask.execute();
		}
		
		// The handler is created once and kept across later instances.
		if (handler == null) { handler = new Handler(); }
		this.setContentView(R.layout.tabs);
		
		tabHost = getTabHost();		
		setupTabs();
		
		adMob = (AdView)findViewById(R.id.adView);
		imageAd = (ImageButton)findViewById(R.id.imageAd);
		progress = (ProgressBar)findViewById(R.id.progressBar);
		progress.setVisibility(View.GONE);

		// Keeps the banner as a bitmap so stopAdRotation can restore it later without this
		// activity's resources.
		defaultAd = ((BitmapDrawable)this.getResources().getDrawable(R.drawable.app_banner)).getBitmap();
		imageAd.setImageBitmap(defaultAd);
		imageAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("url", defaultAdContext.getString(R.string.uri_default_ad));
				Intent i = new Intent(defaultAdContext, BrowserActivity.class);
				i.putExtras(b);
				defaultAdContext.startActivity(i);
			}
			
		});
		
	}
	
	private void setupTabs() {
		addTab("Home", R.drawable.tab_home, HomeActivity.class);
		addTab("Find", R.drawable.tab_find, FindActivity.class);
		addTab("You", R.drawable.tab_you, YouActivity.class);
		addTab("Buzz", R.drawable.tab_buzz, BuzzActivity.class);
	}
	
	/**
	 * Each tab gets the tag "tab" plus its label, a custom indicator and an intent that starts its
	 * activity as content. The indicator is inflated against the tab widget for layout parameters
	 * but not attached, because addTab attaches it.
	 */
	private void addTab(String label, int drawableId, Class<?> c) {
		Intent intent = new Intent(this, c);
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + label);
		
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(label);
		
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(drawableId);

		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);		
	}


	private class InitAdIntervalTask extends AsyncTask<Void, Void, Void> {
		
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// adInterval keeps its default of 10000 when the device is offline; otherwise the web
			// service value replaces it.
			if (BuzzApp.isOnline()) { adInterval = WebServiceAdapter.getBannerAdInterval(); }
			return null;
		}
		
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
		}

	}	

	
	private class DownloadImagesTask extends AsyncTask<BuzzAd, Void, BuzzAd[]> {

		/**
		 * Cancelling here means onCancelled runs instead of onPostExecute, so the static ads list
		 * is left unchanged when offline.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			if (!BuzzApp.isOnline()) {
				BuzzApp.displayOfflineMessage();
				cancel(true);
			}			
		}

		@Override
		protected BuzzAd[] doInBackground(BuzzAd... ads) {
			// Ads are updated in place, and a failed download only clears that ad's bitmap, so one
			// bad URL doesn't stop the rest. Ads with a null or empty URL keep whatever bitmap
			// they had.
			for (int i=0; i < ads.length; i++) {
				BuzzAd ad = ads[i];
				try {
					if (ad.getImageUrl()!=null && !"".equals(ad.getImageUrl())) {
				    	ad.setBitmap(BitmapFactory.decodeStream((InputStream)new URL(ad.getImageUrl()).getContent()));
					}
				} catch (Exception e) {
					ad.setBitmap(null);
					e.printStackTrace();
				}
			}
			return ads;
		}
		
		/**
		 * Replaces the shared list rather than adding to it, keeping the server's order.
		 */
		protected void onPostExecute(BuzzAd[] ads) {
			// parse elements to arraylist
			TabsActivity.ads = new ArrayList<BuzzAd>();
			for (int i=0; i < ads.length; i++) {
				TabsActivity.ads.add(ads[i]);
			}
		}

	}	

	
	private class DownloadBannerAdsTask extends AsyncTask<Void, Void, BuzzAd[]> {

		protected void onPreExecute() {
			super.onPreExecute();
			if (!BuzzApp.isOnline()) {
				BuzzApp.displayOfflineMessage();
				cancel(true);
			}			
		}

		@Override
		protected BuzzAd[] doInBackground(Void... unused) {
			return WebServiceAdapter.getBannerAds();
		}
		
		/**
		 * The images task is kept in a field so onDestroy can cancel it too.
		 */
		protected void onPostExecute(BuzzAd[] ads) {
		    downloadImagesTask = new DownloadImagesTask();
		    downloadImagesTask.execute(ads);
		}

	}

	
	private class FetchVenuesTask extends AsyncTask<Void, Void, ArrayList<BuzzVenue>> {

		@Override
		protected ArrayList<BuzzVenue> doInBackground(Void... unused) {
			// Read by isRefreshRunning, and cleared in the finally block even when the fetch
			// fails.
			mIsRefreshTaskRunning = true;
			ArrayList<BuzzVenue> venues = new ArrayList<BuzzVenue>();
			DBAdapter dba = null;
			try {
				// Here is where we open up our DB
				dba = new DBAdapter();
				dba.open();
				// Local venues go in first, so a Foursquare venue with the same Foursquare id is
				// skipped in favour of the stored one.
				venues.addAll(dba.fetchVenues(getLocation()));
				if (BuzzApp.isOnline()) {
					ArrayList<BuzzVenue> fsVenues = WebServiceAdapter.getFoursquareVenuesNearLocation(getLocation());
					// Foursquare venues that are already stored locally are skipped
					boolean add = true;
					// Venues added here are appended to the list being searched, so a repeat
					// inside the Foursquare results is dropped as well. For example, fetched ids
					// A, B, A with A stored locally add only B.
					for (int i = 0; i < fsVenues.size(); i++) {
						add = true;
						for (int j = 0; j < venues.size(); j++) {
							if (fsVenues.get(i).getFoursquareId().equals(venues.get(j).getFoursquareId())) {
								add = false;
								break;
							}
						}
						if (add) { venues.add(fsVenues.get(i)); }
					}
				}
				// Sorted whether or not the online merge ran. If anything throws first, whatever
				// was collected so far is still returned unsorted.
				Collections.sort(venues, new BuzzVenue.DistanceComparator());
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				if (dba != null) { dba.close(); }
				mIsRefreshTaskRunning = false;
			}
			return venues;
		}
		
		/**
		 * Ends this fetch's progress share before handing the venues to the Find tab.
		 */
		protected void onPostExecute(ArrayList<BuzzVenue> venues) {
			super.onPostExecute(venues);
			stopProgress();
			FindActivity.initVenues(venues);
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			// Offline only shows a message: the fetch still hands the local venues to Find. A
			// cancelled task stops its progress in onCancelled, so the count stays balanced.
			startProgress();
			if (!BuzzApp.isOnline()) {
				BuzzApp.displayOfflineMessage();
			}
		}
		
		protected void onCancelled() { stopProgress(); }

	}

	
	/**
	 * True only while FetchVenuesTask's background work is running.
	 */
	public static boolean isRefreshRunning() { return mIsRefreshTaskRunning; }
	

	public static int tabHeight() { return tabHost.getHeight(); }
	public static int tabWidth() { return tabHost.getWidth(); }
	
}
