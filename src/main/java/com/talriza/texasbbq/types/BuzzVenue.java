/*
 * Serializable venue record. The constructor trims every string, normalizes the url and the
 * opening hours, and precomputes the merged cityState and fullAddress. distance starts at 0 and is
 * set only by updateDistance, so that must run with the current location before either
 * comparator's distance ordering means anything. equals and hashCode both use foursquareId alone,
 * so two venues with different venueId but the same foursquareId count as one in sets and maps.
 */
package com.talriza.texasbbq.types;

import android.location.Location;

import com.talriza.texasbbq.BuzzApp;

import java.io.Serializable;
import java.util.Comparator;

public class BuzzVenue implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Source codes stored in the source field. BuzzVenueAdapter shows the badge and the rating
	 * only for SOURCE_TM_PICK.
	 */
	public static int SOURCE_DO_NOT_USE = 0;
	public static int SOURCE_TM_PICK = 1;
	public static int SOURCE_TM_SUGGESTION = 2;
	public static int SOURCE_FOURSQUARE = -1;
	
	private String venueId;
	private String foursquareId;
	private String name;
	private String address;
	private String city;
	private String state;
	private double latitude;
	private double longitude;
	private String phone;
	private String hours;
	private int source;
	private double rating;
	private String header;
	private String description;
	private String url;
	private String otherUrl;
	private String snobReview;
	private String snobLink;
	private String cityState;
	private String fullAddress;
	private double distance;
	
	/**
	 * Every String argument is trimmed with trim(), so a null argument throws
	 * NullPointerException.
	 */
	public BuzzVenue(String venueId, String foursquareId, String name, String address, String city, String state, double latitude, double longitude, String phone, String hours, int source, double rating, String header, String description, String url, String otherUrl, String snobReview, String snobLink) {
		this.venueId = venueId.trim();
		this.foursquareId = foursquareId.trim();
		this.name = name.trim();
		this.address = address.trim();
		this.city = city.trim();
		this.state = state.trim();
		this.latitude = latitude;
		this.longitude = longitude;
		this.phone = phone.trim();
		this.hours = hours.trim();
		this.source = source;
		this.rating = rating;
		this.header = header.trim();
		this.description = description.trim();
		this.url = url.trim();
		this.otherUrl = otherUrl.trim();
		this.snobReview = snobReview.trim();
		this.snobLink = snobLink.trim();
		
		if(!this.url.startsWith("http://") && !this.url.startsWith("https://") && this.url.length() > 0) this.url = "http://" + this.url;
		// Drops a trailing period of the trimmed hours, then turns each separator into a line
		// break, e.g. "Mon-Fri 11-9, Sat 11-6." becomes "Mon-Fri 11-9\nSat 11-6". ". " and ", " are
		// replaced before the bare marks so no leading space is left on the next line.
		if(!this.hours.equals("")) {
			if(this.hours.endsWith(".")) {
				this.hours = this.hours.substring(0, this.hours.length() - 1);
			}
			this.hours = this.hours.replace(". ", "\n").replace(", ", "\n").replace(".", "\n").replace(",", "\n");
		}
		
		// generate merged values
		if(!this.city.equals("")) {
			// City and state are joined with ", " when both are present, e.g. "Austin" and "TX"
			// give "Austin, TX". With no city the state alone is used, which may be empty.
			cityState = this.city;
			if(!this.state.equals("")) cityState += ", " + this.state;
		} else {
			cityState = this.state;
		}
		
		if(!this.address.equals("")) {
			// The street address goes on its own line above cityState. With no address,
			// fullAddress is cityState alone.
			fullAddress = this.address + "\n" + cityState;
		} else {
			fullAddress = cityState;
		}
	}
	
	public void updateDistance(Location location) {
		// A null location sets distance to 0. Otherwise distance is whatever
		// BuzzApp.calculateDistance returns from this venue's coordinates and the location's
		// coordinates.
		distance = location == null ? 0 : BuzzApp.calculateDistance(this.latitude, this.longitude, location.getLatitude(), location.getLongitude());
	}
	
	public String getVenueId() {
		return venueId;
	}
	
	public String getFoursquareId() {
		return foursquareId;
	}
	
	public String getName() {
		return name;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getCity() {
		return city;
	}
	
	public String getState() {
		return state;
	}
	
	public String getCityState() {
		return cityState;
	}
	
	public String getFullAddress() {
		return fullAddress;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public String getHours() {
		return hours;
	}
	
	public double getDistance() {
		return distance;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public double getRating() {
		return rating;
	}
	
	public int getSource() {
		return source;
	}
	
	public String getHeader() {
		return header;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getOtherUrl() {
		return otherUrl;
	}
	
	public String getSnobReview() {
		return snobReview;
	}
	
	public String getSnobLink() {
		return snobLink;
	}
	
	public int hashCode() {
		// Matches equals, which also compares only foursquareId, so equal venues always share a
		// hash code.
		return foursquareId.hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		return other instanceof BuzzVenue && foursquareId.equals(((BuzzVenue) other).getFoursquareId());
	}
	
	/**
	 * Orders venues by ascending distance, nearest first.
	 */
	public static class DistanceComparator implements Comparator<BuzzVenue> {
		@Override
		public int compare(BuzzVenue object1, BuzzVenue object2) {
			return Double.compare(object1.getDistance(), object2.getDistance());
		}
	}
	
	public static class RatingComparator implements Comparator<BuzzVenue> {
		@Override
		public int compare(BuzzVenue object1, BuzzVenue object2) {
			// The arguments are swapped, so higher ratings sort first. Ties fall back to nearer
			// first, e.g. two 4.5 venues at distances 3 and 1 order as 1, then 3.
			int compare = Double.compare(object2.getRating(), object1.getRating());
			if(compare != 0) return compare;
			return Double.compare(object1.getDistance(), object2.getDistance());
		}
	}
}
