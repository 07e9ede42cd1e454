/*
 * Tracks the device location from both the GPS and network providers for a limited time.
 * Construction starts tracking at once: the last known location, GPS preferred, is handed to the
 * receiver, and updates are requested from each enabled provider. GPS updates come to this object
 * and network updates go to the inner listener, which forwards them here, so both providers share
 * one timing window. Once an update arrives more than duration after the first one, both
 * registrations are removed. restartListening opens a new window.
 */
package com.talriza.texasbbq.types;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

public class TimedLocationListener implements LocationListener {
	private static final String TAG = "TimedLocationListener";
	
	private LocationManager manager;
	private InternalLocationListener networkListener;
	private LocationReceiver receiver;
	/**
	 * Both values are in milliseconds. interval is the minimum time between updates requested from
	 * each provider, and duration is the length of the tracking window.
	 */
	private int interval;
	private int duration;
	/**
	 * 0 means no update has arrived yet in the current window.
	 */
	private long firstTime;
	private long recentTime;
	/**
	 * Keeps startListening and stopListening from registering or removing the listeners twice.
	 */
	private boolean isListening = false;
	
	public interface LocationReceiver {
		void setLocation(Location location);
	}
	
	public TimedLocationListener(Context context, LocationReceiver receiver) {
		this.receiver = receiver;
		this.manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		this.interval = 10000;
		this.duration = 120000;
		this.networkListener = new InternalLocationListener();
		// Uses the defaults of 10 seconds between updates and 2 minutes of tracking.
		startListening();
	}
	
	/*
	 * constructor
	 * 
	 * Context context - context to bind to Android LocationManager
	 * int interval - in milliseconds, how often location updates should be provided, default 10000(10 seconds)
	 * int duration - in milliseconds, how long to track with receiver, default 120000(2 minutes)
	 */
	public TimedLocationListener(Context context, LocationReceiver receiver, int interval, int duration) {
		this.receiver = receiver;
		this.manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		this.interval = interval;
		this.duration = duration;
		this.networkListener = new InternalLocationListener();
		startListening();
	}
	
	public void restartListening() {
		// Clearing firstTime makes the next update restart the clock. Clearing isListening forces
		// startListening to query last known locations and request updates again.
		firstTime = 0;
		isListening = false;
		startListening();
	}
	
	public void startListening() {
		if(!isListening) {
			Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(location == null) {
				location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			// Can pass null when neither provider has a last known location.
			receiver.setLocation(location);
			// Disabled providers are skipped. If both are disabled no update arrives, so the
			// window never closes, yet isListening still becomes true.
			if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// A minimum distance of 0 means updates are limited by time only.
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0.0f, this);
			}
			if(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0.0f, networkListener);
			}
			isListening = true;
		}
	}
	
	public void stopListening() {
		if(isListening) {
			manager.removeUpdates(this);
			manager.removeUpdates(networkListener);
			isListening = false;
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		Date now = new Date();
		// The first update only starts the clock. Stopping is checked only when a later update
		// arrives, so tracking can run past duration by up to about one interval. For example,
		// with a 120000 window, an update 125000 after the first stops listening.
		boolean isFirst = 0 == firstTime;
		if(0 == firstTime) firstTime = now.getTime();
		recentTime = now.getTime();
		if(location != null) {
			Log.i(TAG, location.getProvider());
			receiver.setLocation(location);
		}
		if(!isFirst && recentTime - firstTime > duration) {
			stopListening();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	/*
	 * internally used to listen for network updates and pass location to parent
	 */
	private class InternalLocationListener implements LocationListener {
		
		@Override
		public void onLocationChanged(Location location) {
			// Forwarding here makes network updates share firstTime and recentTime with GPS
			// updates.
			TimedLocationListener.this.onLocationChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Provider events are forwarded to the outer handlers, which do nothing.
			TimedLocationListener.this.onProviderDisabled(provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			TimedLocationListener.this.onProviderEnabled(provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			TimedLocationListener.this.onStatusChanged(provider, status, extras);
		}
		
	}
}
