/*
 * Holds a user's id, email, name and home city and state, and builds the address of that user's
 * photo from string resources and the id. The static builder lets callers that have only an id get
 * the same address.
 */
package com.talriza.texasbbq.types;

import com.talriza.texasbbq.BuzzApp;
import com.talriza.texasbbq.R;

import java.net.URI;

public class BuzzUser {
	private String userId;
	private String email;
	private String name;
	private String city;
	private String state;
	private int score = 0;
	private int placeCount = 0;
	private int checkinCount = 0;
	
	public BuzzUser(String _userId, String _email, String _name, String _city, String _state) {
		userId = _userId;
		email = _email;
		name = _name;
		city = _city;
		state = _state;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getName() {
		return name;
	}
	
	public String getCity() {
		return city;
	}
	
	public String getState() {
		return state;
	}
	
	public String getPhotoUrl() {
		return getPhotoUrlForUserId(userId);
	}
	
	public static String getPhotoUrlForUserId(String userId) {
		String photoUrl = "";
		try {
			// The scheme, authority and path come from string resources, and the path ends in
			// userId plus ".jpg". The multi-argument URI constructor quotes characters that are
			// illegal in a path, and toASCIIString percent-encodes non-ASCII ones. On any
			// exception the stack trace is printed and the empty string is returned.
			photoUrl = new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_assets_root), BuzzApp.getContext().getString(R.string.uri_assets_user_image) + userId + ".jpg", null, null).toASCIIString();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return photoUrl;
	}
}
