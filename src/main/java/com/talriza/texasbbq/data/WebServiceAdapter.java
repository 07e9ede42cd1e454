/*
 * Static HTTP client for the app's own JSON web service and for the Foursquare venue API. Each
 * network method first checks BuzzApp.isOnline(), builds its URL from string resources, opens a
 * fresh DefaultHttpClient, sends a JSON body, a multipart form or a plain GET, and turns the JSON
 * reply into BuzzUser, BuzzItem, BuzzLeaderboardItem, BuzzUserInfo or BuzzVenue objects. Errors
 * never reach the caller: they are printed and the method returns its default, which is an empty
 * or partly filled list, false or null. No state is shared between calls apart from the log tag,
 * and every client's connection manager is shut down in a finally block, so the calls may run in
 * any order.
 */
package com.talriza.texasbbq.data;

import android.location.Location;
import android.util.Log;

import com.talriza.texasbbq.BuzzApp;
import com.talriza.texasbbq.R;
import com.talriza.texasbbq.types.BuzzAd;
import com.talriza.texasbbq.types.BuzzItem;
import com.talriza.texasbbq.types.BuzzLeaderboardItem;
import com.talriza.texasbbq.types.BuzzUser;
import com.talriza.texasbbq.types.BuzzUserInfo;
import com.talriza.texasbbq.types.BuzzVenue;

import java.io.File;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The methods block until the server answers, so Android callers have to run them off the UI
 * thread. They hold no state of their own.
 */
public class WebServiceAdapter {

	private final static String TAG = "WebServiceAdapter";
	/**
	 * No request is made; the interval is the constant 10000, in whatever unit the caller applies.
	 */
	public static int getBannerAdInterval() {
		return 10000;
	}
	
	/**
	 * Returns an empty array rather than null, so callers can loop over it with no null check.
	 */
	public static BuzzAd[] getBannerAds() {
		return new BuzzAd[0];
	}
	
	/**
	 * Returns null when offline, when the reply body is empty, when the reply has no "id" or on
	 * any error. Otherwise the user is built from the reply, using the email passed in rather than
	 * one from the server.
	 */
	public static BuzzUser loginUser(String email, String pw) {
		BuzzUser result = null;
		if(BuzzApp.isOnline()) {
			URI uri = null;
			HttpClient httpclient = null;
			try {
				// The five-argument URI constructor takes scheme, authority, path, query and
				// fragment and quotes illegal characters. Because an authority is given, the path
				// resource must be empty or start with a slash, or a URISyntaxException ends the
				// call with a null result.
				uri =  new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_root), BuzzApp.getContext().getString(R.string.uri_login_user), null, null);
				HttpPost post = new HttpPost(uri.toASCIIString()); 
				httpclient = new DefaultHttpClient();
				
				JSONObject jsonData =  new JSONObject();
				jsonData.put("email", email);
				jsonData.put("pw", pw);
				post.setEntity(new StringEntity(jsonData.toString()));
				// The explicit header sets the request's content type for the JSON body. Every
				// JSON POST in this class sends the same value.
				post.addHeader("Content-type", "application/json-rpc");
				
				HttpResponse response = httpclient.execute(post);		
				String jsonResult = EntityUtils.toString(response.getEntity());
				Log.i(TAG, uri.toASCIIString());
				Log.i(TAG, jsonResult);
				// An empty body means the login was rejected. A non-empty body without "id" makes
				// getString throw, and the exception handler leaves the result null.
				if(jsonResult != null && !jsonResult.equals("")) {	
					JSONObject obj = new JSONObject(jsonResult);
					result = new BuzzUser(obj.getString("id"), email, obj.optString("name",""), obj.optString("city",""), obj.optString("state",""));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return result;
	}
	
	/**
	 * Each array entry must carry userId, name and the three integer counts. If an entry is
	 * missing one, the exception ends the loop, and the entries already added are still returned.
	 */
	public static ArrayList<BuzzLeaderboardItem> getLeaderboard() {
		ArrayList<BuzzLeaderboardItem> leaders = new ArrayList<BuzzLeaderboardItem>();
		if(BuzzApp.isOnline()) {
			HttpClient httpclient = null;
			URI baseUri = null;
			try {
				baseUri =  new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_root), BuzzApp.getContext().getString(R.string.uri_get_leaderboard), null, null);
				
				httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(baseUri.toASCIIString()); 
				httpget.addHeader("Accept", "application/json");
				HttpResponse response = httpclient.execute(httpget);	
				String jsonResult = EntityUtils.toString(response.getEntity());
				JSONArray arr = new JSONArray(jsonResult);
				for(int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					// Each leaderboard item gets an empty string as its last argument; the server
					// reply does not supply that value.
					BuzzLeaderboardItem leaderItem = new BuzzLeaderboardItem(obj.getString("userId"), obj.getString("name"), obj.getInt("checkinCount"), obj.getInt("placesCount"), obj.getInt("score"), "");
					leaders.add(leaderItem);	
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return leaders;
	}
	
	/**
	 * Fetches the general feed. It builds each poster's image URL as the assets path plus the
	 * userId plus ".jpg", drops entries with an empty message and sorts what remains.
	 */
	public static ArrayList<BuzzItem> getBuzz() {
		ArrayList<BuzzItem> buzz = new ArrayList<BuzzItem>();
		if(BuzzApp.isOnline()) {
			HttpClient httpclient = null;
			URI buzzUri = null;
			try {
				// Single H, m and s letters parse times written with or without leading zeros, so
				// 7:4:9 and 07:04:09 both work. Locale.ENGLISH keeps parsing the same under any
				// device locale, but the time zone is the device default.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.ENGLISH);
				buzzUri =  new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_root), BuzzApp.getContext().getString(R.string.uri_get_buzz_list), null, null);
				// Image URLs use their own authority resource, uri_assets_root, not the API root.
				URI userImageUri = new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_assets_root), BuzzApp.getContext().getString(R.string.uri_assets_user_image), null, null);
				String userImagePath = userImageUri.toASCIIString();
				
				httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(buzzUri.toASCIIString()); 
				httpget.addHeader("Accept", "application/json");
				String jsonResult = EntityUtils.toString(httpclient.execute(httpget).getEntity());
				JSONArray arr = new JSONArray(jsonResult);
				for(int i =  0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);

					// only add buzz items that carry a message
					String msg = obj.getString("message");
					// This is true exactly when the message is non-empty. Unlike the venue and
					// comment readers, it does not trim, so a message of only spaces is kept. A
					// missing "message" key throws and ends the loop.
					if(msg.compareToIgnoreCase("")!=0) {
						// The fifth argument is 0 here, while the Foursquare tip reader passes
						// BuzzVenue.SOURCE_FOURSQUARE in that position. The last argument is false
						// here and true for comments.
						BuzzItem item = new BuzzItem(obj.getString("name"), format.parse(obj.getString("postedDate")), msg, obj.getString("userId"), 0, obj.getInt("id"), obj.getInt("responseCount"), obj.getString("venueId"), obj.getString("venueName"), obj.getString("rank"), userImagePath + obj.getString("userId") + ".jpg", false);
						buzz.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
			
			// The sort runs after the finally block, so a list that was only partly parsed before
			// an error is still ordered by BuzzItem.DateComparator.
			Collections.sort(buzz, new BuzzItem.DateComparator());
		}
		return buzz;
	}
	
	/**
	 * Unlike getBuzz, this method keeps entries with empty messages, defaults a missing message to
	 * "", and does not sort. The userId goes into the query as "id=" plus the value, and the URI
	 * constructor quotes characters such as spaces (a space becomes %20).
	 */
	public static ArrayList<BuzzItem> getBuzzForUser(String userId) {
		ArrayList<BuzzItem> buzz = new ArrayList<BuzzItem>();
		if(BuzzApp.isOnline()) {
			HttpClient httpclient = null;
			URI buzzUri = null;
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.ENGLISH);
				buzzUri =  new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_root), BuzzApp.getContext().getString(R.string.uri_get_user_buzz_list), "id=" + userId, null);
				URI userImageUri = new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_assets_root), BuzzApp.getContext().getString(R.string.uri_assets_user_image), null, null);
				String userImagePath = userImageUri.toASCIIString();
				
				httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(buzzUri.toASCIIString()); 
				httpget.addHeader("Accept", "application/json");
				String jsonResult = EntityUtils.toString(httpclient.execute(httpget).getEntity());
				// A reply of null, the literal text "null" or an empty body means no items.
				// Returning from inside the try still runs the finally block, so the client is
				// shut down.
				if(jsonResult == null || jsonResult.equals("null") || jsonResult.equals("")) {
					return buzz;
				} 
				JSONArray arr = new JSONArray(jsonResult);
				for(int i =  0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					BuzzItem item = new BuzzItem(obj.getString("name"), format.parse(obj.getString("postedDate")), obj.optString("message", ""), obj.getString("userId"), 0, obj.getInt("id"), obj.getInt("responseCount"), obj.getString("venueId"), obj.getString("venueName"), obj.getString("rank"), userImagePath + obj.getString("userId") + ".jpg", false);
					buzz.add(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return buzz;
	}	
	
	/**
	 * The server is queried by rawVenueId, but each item stores the venueId argument instead of
	 * the reply's own venue id.
	 */
	public static ArrayList<BuzzItem> getBuzzForVenue(String venueId, String rawVenueId) {
		ArrayList<BuzzItem> buzz = new ArrayList<BuzzItem>();
		if(BuzzApp.isOnline()) {
			HttpClient httpclient = null;
			URI buzzUri = null;
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.ENGLISH);
				buzzUri =  new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_root), BuzzApp.getContext().getString(R.string.uri_get_place_buzz_list), "id=" + rawVenueId, null);
				URI userImageUri = new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_assets_root), BuzzApp.getContext().getString(R.string.uri_assets_user_image), null, null);
				String userImagePath = userImageUri.toASCIIString();
				
				httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(buzzUri.toASCIIString()); 
				httpget.addHeader("Accept", "application/json");
				String jsonResult = EntityUtils.toString(httpclient.execute(httpget).getEntity());
				if(jsonResult == null || jsonResult.equals("null") || jsonResult.equals("")) {
					return buzz;
				} 
				JSONArray arr = new JSONArray(jsonResult);
				for(int i =  0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					// The message is trimmed before the empty check, so "   " is skipped and
					// stored messages carry no outer spaces.
					String message = obj.optString("message", "").trim();
					if(!message.equals("")) {
						BuzzItem item = new BuzzItem(obj.getString("name"), format.parse(obj.getString("postedDate")), message, obj.getString("userId"), 0, obj.getInt("id"), obj.getInt("responseCount"), venueId, obj.getString("venueName"), obj.getString("rank"), userImagePath + obj.getString("userId") + ".jpg", false);
						buzz.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return buzz;
	}	

	/**
	 * The venue fields are optional: an empty venueId or venueName leaves that key out of the
	 * JSON. A null for either makes equals throw, and the method returns false.
	 */
	public static boolean setBuzz(String userId, String message, String venueId, String venueName) {
		boolean result = false;
		if(BuzzApp.isOnline()) {

			URI uri = null;
			HttpClient httpclient = null;
			try {
				uri =  new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_root), BuzzApp.getContext().getString(R.string.uri_set_buzz), null, null);
				
				HttpPost post = new HttpPost(uri.toASCIIString()); 
				httpclient = new DefaultHttpClient();
				
				JSONObject jsonData =  new JSONObject();
				jsonData.put("id", userId);
				jsonData.put("text", message);
				if(!venueId.equals("")) {
					jsonData.put("venueId", venueId);
				}
				if(!venueName.equals("")) {
					jsonData.put("venueName", venueName);
				}
				post.setEntity(new StringEntity(jsonData.toString()));
				post.addHeader("Content-type", "application/json-rpc");
				HttpResponse response = httpclient.execute(post);		
				String jsonResult = EntityUtils.toString(response.getEntity());	
				// Success requires the body to be exactly "1". Nothing is trimmed, so "1" followed
				// by a newline counts as failure.
				result = jsonResult.equals("1");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return result;
	}
	
	/**
	 * Posts the user id and buzz id (as a JSON number) to the delete-buzz endpoint. It returns
	 * true only when the body is exactly "1".
	 */
	public static boolean deleteBuzz(String userId, int buzzId) {
		boolean result = false;
		if(BuzzApp.isOnline()) {

			URI uri = null;
			HttpClient httpclient = null;
			try {
				uri =  new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_root), BuzzApp.getContext().getString(R.string.uri_delete_buzz), null, null);
				HttpPost post = new HttpPost(uri.toASCIIString()); 
				httpclient = new DefaultHttpClient();

				JSONObject jsonData =  new JSONObject();
				jsonData.put("userId", userId);
				jsonData.put("itemId", buzzId);
				post.setEntity(new StringEntity(jsonData.toString()));
				post.addHeader("Content-type", "application/json-rpc");
				HttpResponse response = httpclient.execute(post);		
				String jsonResult = EntityUtils.toString(response.getEntity());	
				result = jsonResult.equals("1");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return result;
	}
	
	/**
	 * Same request as deleteBuzz with the same JSON keys; only the endpoint resource differs.
	 */
	public static boolean deleteComment(String userId, int commentId) {
		boolean result = false;
		if(BuzzApp.isOnline()) {

			URI uri = null;
			HttpClient httpclient = null;
			try {
				uri =  new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_root), BuzzApp.getContext().getString(R.string.uri_delete_comment), null, null);
				HttpPost post = new HttpPost(uri.toASCIIString()); 
				httpclient = new DefaultHttpClient();

				JSONObject jsonData =  new JSONObject();
				jsonData.put("userId", userId);
				jsonData.put("itemId", commentId);
				post.setEntity(new StringEntity(jsonData.toString()));
				post.addHeader("Content-type", "application/json-rpc");
				HttpResponse response = httpclient.execute(post);		
				String jsonResult = EntityUtils.toString(response.getEntity());	
				result = jsonResult.equals("1");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return result;
	}

	/**
	 * The buzz id goes in as a JSON number under "itemId". The comment text goes under "text".
	 */
	public static boolean setComment(String userId, int buzzId, String message) {
		boolean result = false;
		if(BuzzApp.isOnline()) {

			URI uri = null;
			HttpClient httpclient = null;
			try {
				uri =  new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_root), BuzzApp.getContext().getString(R.string.uri_set_comment), null, null);
				
				HttpPost post = new HttpPost(uri.toASCIIString()); 
				httpclient = new DefaultHttpClient();
				
				JSONObject jsonData =  new JSONObject();
				jsonData.put("userId", userId);
				jsonData.put("itemId", buzzId);
				jsonData.put("text", message);

				post.setEntity(new StringEntity(jsonData.toString()));
				post.addHeader("Content-type", "application/json-rpc");
				HttpResponse response = httpclient.execute(post);		
				String jsonResult = EntityUtils.toString(response.getEntity());	
				result = jsonResult.equals("1");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return result;
	}
	
	/**
	 * The buzz id is a String here, put into the query as "id=" plus the value, while setComment
	 * takes it as an int. Items are built with the last flag set to true, as in no other reader
	 * here.
	 */
	public static ArrayList<BuzzItem> getBuzzComments(String buzzId) {
		ArrayList<BuzzItem> buzz = new ArrayList<BuzzItem>();
		if(BuzzApp.isOnline()) {
			HttpClient httpclient = null;
			URI buzzUri = null;
			try {
				buzzUri =  new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_root), BuzzApp.getContext().getString(R.string.uri_get_comment_list), "id=" + buzzId, null);
				URI userImageUri = new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_assets_root), BuzzApp.getContext().getString(R.string.uri_assets_user_image), null, null);
				String userImagePath = userImageUri.toASCIIString();
				
				httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(buzzUri.toASCIIString()); 
				httpget.addHeader("Accept", "application/json");
				String jsonResult = EntityUtils.toString(httpclient.execute(httpget).getEntity());
				Log.i(TAG, buzzUri.toASCIIString());
				if(jsonResult == null || jsonResult.equals("null") || jsonResult.equals("")) {
					return buzz;
				} 
				// The date format is created only after the empty-reply check, so that early
				// return skips creating it.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.ENGLISH);
				JSONArray arr = new JSONArray(jsonResult);
				for(int i =  0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					String message = obj.optString("message", "").trim();
					if(!message.equals("")) {
						// Only postedDate, userId and id are required here; the other fields fall
						// back to "" or 0. A missing required field ends the loop, and earlier
						// comments are still returned.
						BuzzItem item = new BuzzItem(obj.optString("name", ""), format.parse(obj.getString("postedDate")), message, obj.getString("userId"), 0, obj.getInt("id"), obj.optInt("responseCount", 0), obj.optString("venueId", ""), obj.optString("venueName", ""), obj.optString("rank", ""), userImagePath + obj.getString("userId") + ".jpg", true);
						buzz.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return buzz;
	}	
	
		
	/**
	 * Coordinates are sent as JSON numbers under "lat" and "long". org.json rejects NaN and
	 * infinite doubles with a JSONException, which leads to a false result.
	 */
	public static boolean addVenue(String userId, String venueName, String venueAddress, String venueCity, String venuePhone, double lat, double lng) {
		boolean result = false;
		if(BuzzApp.isOnline()) {

			URI uri = null;
			HttpClient httpclient = null;
			try {
				uri =  new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_root), BuzzApp.getContext().getString(R.string.uri_add_venue), null, null);	
				HttpPost post = new HttpPost(uri.toASCIIString()); 
				httpclient = new DefaultHttpClient();

				JSONObject jsonData =  new JSONObject();
				jsonData.put("userId", userId);
				jsonData.put("name", venueName);
				jsonData.put("address", venueAddress);
				jsonData.put("city", venueCity);
				jsonData.put("phone", venuePhone);
				jsonData.put("lat", lat);
				jsonData.put("long", lng);
				post.setEntity(new StringEntity(jsonData.toString()));
				post.addHeader("Content-type", "application/json-rpc");
				HttpResponse response = httpclient.execute(post);		
				String jsonResult = EntityUtils.toString(response.getEntity());	
				result = jsonResult.equals("1");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return result;
	}	
	
	
	/**
	 * There are three outcomes: null when offline or when the body is blank after trimming; a
	 * BuzzUserInfo of zeros on any exception; otherwise the reply's score, checkinCount and
	 * placesCount, each defaulting to 0.
	 */
	public static BuzzUserInfo getUserInfo(String userId) {
		BuzzUserInfo result = null;
		if(BuzzApp.isOnline()) {
			URI uri = null;
			HttpClient httpclient = null;
			try {
				uri =  new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_root), BuzzApp.getContext().getString(R.string.uri_get_user_rank), "id=" + userId, null);
				Log.i(TAG, uri.toASCIIString());
				httpclient = new DefaultHttpClient();

				HttpGet httpget = new HttpGet(uri.toASCIIString());
				httpget.addHeader("Accept", "application/json");
				HttpResponse response = httpclient.execute(httpget);		
				String jsonResult = EntityUtils.toString(response.getEntity());
				if(jsonResult != null && !jsonResult.trim().equals("")) {					
					JSONObject obj = new JSONObject(jsonResult);
					result = new BuzzUserInfo(obj.optInt("score", 0), obj.optInt("checkinCount", 0), obj.optInt("placesCount", 0));
				}
			} catch (Exception e) {
				// A failed request or unparsable reply gives zero counts instead of null, so the
				// caller cannot tell an error from a user with no activity.
				result = new BuzzUserInfo(0, 0, 0);
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return result;
	}
	
	/**
	 * Sends a multipart form with a text part for the user id and a file part for the photo. The
	 * multipart entity supplies its own content type with the boundary, so no header is added by
	 * hand.
	 */
	public static boolean uploadUserImage(String userId, String filePath) {
		boolean result = false;
		if(BuzzApp.isOnline()) {
			URI uri = null;
			HttpClient httpclient = null;
			try {
				uri =  new URI(BuzzApp.getContext().getString(R.string.uri_type), BuzzApp.getContext().getString(R.string.uri_root), BuzzApp.getContext().getString(R.string.uri_set_user_image), null, null);
				HttpPost post = new HttpPost(uri.toASCIIString()); 
				httpclient = new DefaultHttpClient();
				
				MultipartEntity entity = new MultipartEntity();
				File imageFile = new File(filePath);
				entity.addPart("userId", new StringBody(userId));  
				// The file is read while the request is written, so a missing or unreadable path
				// fails inside execute and the method returns false.
				entity.addPart("photo", new FileBody(imageFile));  
				post.setEntity(entity);
				
				HttpResponse response = httpclient.execute(post);		
				String jsonResult = EntityUtils.toString(response.getEntity());	
				result = jsonResult.equals("1");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return result;
	}
	
	/**
	 * A null location returns null at once, because the location is needed for updateDistance. The
	 * query is the OAuth parameters joined to the version parameter with "&", and the venue id is
	 * appended to the venue path.
	 */
	public static BuzzVenue getFoursquareVenue(Location location, String foursquareId) {
		BuzzVenue venue = null;
		if(BuzzApp.isOnline() && location != null) {
			HttpClient httpclient = null;
			try {	
				String oauth = BuzzApp.getContext().getString(R.string.foursquare_oauth);
				oauth += "&" + BuzzApp.getContext().getString(R.string.foursquare_v);
				URI uri =  new URI(BuzzApp.getContext().getString(R.string.uri_foursquare_type), BuzzApp.getContext().getString(R.string.uri_foursquare_root), BuzzApp.getContext().getString(R.string.uri_foursquare_venue) + foursquareId, oauth, null);
				
				httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(uri.toASCIIString());
				httpget.addHeader("Accept", "application/json");
				String jsonResult = EntityUtils.toString(httpclient.execute(httpget).getEntity());
				JSONObject json = new JSONObject(jsonResult);
				JSONObject response = json.getJSONObject("response");	
				JSONObject obj = response.getJSONObject("venue");
				
				JSONObject venueLocation = obj.optJSONObject("location");
				JSONObject contact = obj.optJSONObject("contact");		
				// A missing location or contact object is replaced by an empty one, so the optX
				// defaults below apply instead of a NullPointerException.
				if(venueLocation == null) {
					venueLocation = new JSONObject();
				}
				if(contact == null) {
					contact = new JSONObject();
				}
				// The venue type is always "unknown"; the reply's categories are not read here.
				String type = "unknown";				
				
				String name = obj.getString("name");
				
				// Address and city default to "unknown", state to "" and coordinates to 0.0. The
				// phone prefers formattedPhone, then phone, then "". The reply id fills both id
				// arguments.
				venue = new BuzzVenue(obj.getString("id"), obj.getString("id"), name, venueLocation.optString("address","unknown"), venueLocation.optString("city", "unknown"), venueLocation.optString("state",""), venueLocation.optDouble("lat", 0.0), venueLocation.optDouble("lng", 0.0), contact.optString("formattedPhone",contact.optString("phone","")), type, BuzzVenue.SOURCE_FOURSQUARE, 0.0, "", "", contact.optString("url", ""), "", "", "");		
				venue.updateDistance(location);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return venue;
	}
	
	
	/**
	 * Searches Foursquare near the device and keeps only well-visited venues whose primary
	 * category matches the configured barbecue category. Distances are computed from the same
	 * location, and results keep the API's order.
	 */
	public static ArrayList<BuzzVenue> getFoursquareVenuesNearLocation(Location location) {
		ArrayList<BuzzVenue> venues = new ArrayList<BuzzVenue>();
		if(BuzzApp.isOnline() && location != null) {
			HttpClient httpclient = null;
			URI uri = null;
			try {	
				// A decimal point whatever the device's locale: the comma separates the two values.
				DecimalFormat df = new DecimalFormat("#0.000", new DecimalFormatSymbols(Locale.ENGLISH));
				String param = BuzzApp.getContext().getString(R.string.foursquare_oauth);
				// With "#0.000", each coordinate has exactly three decimals and at least one
				// integer digit, so 12.3456 becomes "12.346" and -7.1 becomes "-7.100".
				param += "&ll=" + df.format(location.getLatitude()) + "," + df.format(location.getLongitude());
				// The query asks for at most 50 "BBQ" matches, and the version parameter goes
				// last.
				param  += "&query=BBQ&limit=50&" + BuzzApp.getContext().getString(R.string.foursquare_v);

				uri =  new URI(BuzzApp.getContext().getString(R.string.uri_foursquare_type), BuzzApp.getContext().getString(R.string.uri_foursquare_root), BuzzApp.getContext().getString(R.string.uri_foursquare_venue_search), param, null);
				httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(uri.toASCIIString());
				httpget.addHeader("Accept", "application/json");
				String jsonResult = EntityUtils.toString(httpclient.execute(httpget).getEntity());
				JSONObject json = new JSONObject(jsonResult);
				JSONObject response = json.getJSONObject("response");	
				JSONArray arr = response.getJSONArray("venues");
				for(int i =  0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					JSONObject venueLocation = obj.optJSONObject("location");
					JSONObject contact = obj.optJSONObject("contact");		
					JSONObject stats = obj.optJSONObject("stats");
					if(venueLocation == null) {
						venueLocation = new JSONObject();
					}
					if(contact == null) {
						contact = new JSONObject();
					}
					String type = "unknown";				
					// Venues without a stats object are skipped. For the rest, "categories" and
					// "checkinsCount" are required, and a missing one ends the loop with the
					// venues already added.
					if(stats != null) {
						JSONArray cats = obj.getJSONArray("categories");
						int checkins = stats.getInt("checkinsCount");
						// The threshold includes 10: a venue with 10 check-ins passes and one with
						// 9 does not.
						if(checkins >= 10) {
							String name = obj.getString("name").trim();
							// The trimmed name is lowercased before the check, so "Korean" and
							// "MONGOLIAN" are caught, and a blank name is dropped. The trimmed
							// name is also what gets stored.
							if(!name.toLowerCase().contains("korea") && !name.toLowerCase().contains("mongolian") && !name.equals("")) {
								String primaryCatId = "";
								// Only the first category flagged "primary" is compared, and a
								// category without the flag counts as not primary.
								for(int j = 0; j < cats.length(); j++) {
									JSONObject cat = cats.getJSONObject(j);
									if(cat.optBoolean("primary", false)) {
										primaryCatId = cat.getString("id");
										break;
									}
								}
								if(primaryCatId.equals(BuzzApp.getContext().getString(R.string.foursquare_bbq_category_id))) {
									BuzzVenue venue = new BuzzVenue(obj.getString("id"), obj.getString("id"), name, venueLocation.optString("address","unknown"), venueLocation.optString("city", "unknown"), venueLocation.optString("state",""), venueLocation.optDouble("lat", 0.0), venueLocation.optDouble("lng", 0.0), contact.optString("formattedPhone",contact.optString("phone","")), type, BuzzVenue.SOURCE_FOURSQUARE, 0.0, "", "", contact.optString("url", ""), "", "", "");		
									venue.updateDistance(location);
									venues.add(venue);
								}
							}
						}
					} 
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return venues;
	}
	
	/**
	 * Collects every tip across all tip groups of one venue as a BuzzItem. Unlike the other two
	 * Foursquare calls, its query carries only the OAuth parameters and no version parameter.
	 */
	public static ArrayList<BuzzItem> getFoursquareBuzzForVenue(String venueId) {
		ArrayList<BuzzItem> buzz = new ArrayList<BuzzItem>();
		if(BuzzApp.isOnline()) {
			HttpClient httpclient = null;
			URI uri = null;
			try {	
				uri =  new URI(BuzzApp.getContext().getString(R.string.uri_foursquare_type), BuzzApp.getContext().getString(R.string.uri_foursquare_root), BuzzApp.getContext().getString(R.string.uri_foursquare_venue) + venueId, BuzzApp.getContext().getString(R.string.foursquare_oauth), null);
				
				httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(uri.toASCIIString());
				httpget.addHeader("Accept", "application/json");
				String jsonResult = EntityUtils.toString(httpclient.execute(httpget).getEntity());
				JSONObject json = new JSONObject(jsonResult);
				JSONObject response = json.getJSONObject("response");	
				JSONObject venue = response.getJSONObject("venue");
			
				JSONObject tips = venue.getJSONObject("tips");
				JSONArray groups = tips.getJSONArray("groups");
				for(int i = 0; i < groups.length(); i++) {
					JSONObject item = groups.getJSONObject(i);
					JSONArray arr = item.getJSONArray("items");
					for(int j = 0; j < arr.length(); j++) {
						JSONObject obj = arr.getJSONObject(j);
						// Each tip must have a "user" object; if one lacks it, the loop ends and
						// the tips already added are kept.
						JSONObject user = obj.getJSONObject("user");
						
						String message = obj.optString("text", "").trim();
						// The emptiness test uses the trimmed text, but the item stores the
						// untrimmed text.
						if(!message.equals("")) {
							// The display name is firstName, a space and lastName; optString
							// without a default gives "" for a missing last name, which leaves a
							// trailing space. createdAt is in seconds and is multiplied by 1000
							// for Date. A missing value gives 0, the epoch.
							BuzzItem buzzItem = new BuzzItem(user.optString("firstName", "") + " " + user.optString("lastName"), new Date(obj.optLong("createdAt", 0)*1000), obj.optString("text", ""), user.optString("id", ""), BuzzVenue.SOURCE_FOURSQUARE, 0, 0, venueId, BuzzApp.getContext().getString(R.string.foursquare_buzz), "", user.optString("photo", ""), false);	
							buzz.add(buzzItem);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}	
		}
		return buzz;
	}	
}
