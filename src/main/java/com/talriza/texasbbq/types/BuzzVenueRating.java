/*
 * Immutable record of one user's rating of one venue, carrying the venue name and its source code.
 * The rating is a float, unlike BuzzVenue's double rating.
 */
package com.talriza.texasbbq.types;

public class BuzzVenueRating {
	private String venueId;
	private String userId;
	private String name;
	private int source;
	private float rating;
	
	public BuzzVenueRating(String venueId, String userId, String name, int source, float rating) {
		this.venueId = venueId;
		this.userId = userId;
		this.name = name;
		this.source = source;
		this.rating = rating;
	}
	
	public String getVenueId() {
		return venueId;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getName() {
		return name;
	}
	
	public int getSource() {
		return source;
	}

	public float getRating() {
		return rating;
	}
}
