/*
 * Immutable summary of a user's score, checkin count and venue count, with a one-line text form
 * for display.
 */
package com.talriza.texasbbq.types;

public class BuzzUserInfo {
	private int score;
	private int checkinCount;
	private int venueCount;
	
	public BuzzUserInfo(int _score, int _checkinCount, int _venueCount) {
		score = _score;
		checkinCount = _checkinCount;
		venueCount = _venueCount;
	}
	
	public int getScore() {
		return score;
	}
	
	public int getCheckinCount() {
		return checkinCount;
	}
	
	public int getVenueCount() {
		return venueCount;
	}
	
	public String getRankDescriptionString() {
		// A zero score gives an empty string. Otherwise 3 venues, 7 checkins and score 40 give "3
		// places, 7 checkins = 40 total score".
		return score == 0 ? "" : venueCount + " places, " + checkinCount + " checkins = " + score + " total score";
		
	}
}
