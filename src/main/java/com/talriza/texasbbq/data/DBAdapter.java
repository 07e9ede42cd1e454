/*
 * Wraps the app's SQLite database, which keeps venue rows in one table and the user's own venue
 * ratings in another. Callers create an adapter, call open, run their queries, then close it.
 * Venue reads go through two static lists shared by every instance: one holds picks only and the
 * other holds picks plus suggestions. Each list is loaded from the database on first use; after
 * that, calls only refresh its distances and sort it again. Ratings are read and written directly
 * against the table on every call, and updateVenueRating chooses between update and insert.
 */
package com.talriza.texasbbq.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.talriza.texasbbq.TabsActivity;
import com.talriza.texasbbq.types.BuzzVenue;
import com.talriza.texasbbq.types.BuzzVenueRating;

import java.util.ArrayList;
import java.util.Collections;

public class DBAdapter {
	private static final String TAG = "DBAdapter";
	private static final String TABLE_VENUE = "bbqvenue";
	private static final String TABLE_RATING = "bbqvenue_ratings";
	
    private static final String COL_ID = "id";
    private static final String COL_NAME = "name";
    private static final String COL_ADDRESS = "address";
    private static final String COL_CITY = "city";
    private static final String COL_STATE = "state";
    private static final String COL_PHONE = "phone";
    private static final String COL_HOURS = "hours";
    private static final String COL_HEADER = "header";
    private static final String COL_DESC = "description";
    private static final String COL_RATING = "tm_rating";
    private static final String COL_URL = "url";
    private static final String COL_OTHER_URL = "other_url";
    private static final String COL_LON = "longitude";
    private static final String COL_LAT = "latitude";
    private static final String COL_FS_ID = "foursquare_id";
    private static final String COL_SOURCE = "source";
    private static final String COL_SNOB = "snob";
    private static final String COL_SNOB_URL = "snob_url";
    private static final String COL_USER_ID = "user_id";
    private static final String COL_USER_RATING = "rating";
    
	/**
	 * Shared by all adapter instances and loaded on the first fetchVenues call for each mode. Once
	 * a list is non-empty it is reused as is, so writes through createVenue, updateVenue or
	 * deleteVenue do not change it.
	 */
	private static ArrayList<BuzzVenue> allVenues = new ArrayList<BuzzVenue>();
	private static ArrayList<BuzzVenue> tmVenues = new ArrayList<BuzzVenue>();

	/**
	 * This order only sets the cursor layout; fetchVenues looks up every column by name, so
	 * entries can be reordered freely.
	 */
	private static final String[] ALL_VENUE_COLS = { COL_ID, COL_NAME, COL_ADDRESS, COL_CITY, 
    	COL_STATE, COL_PHONE, COL_HOURS, COL_HEADER, COL_DESC, COL_RATING, COL_URL, COL_OTHER_URL,
    	COL_LON, COL_LAT, COL_FS_ID, COL_SOURCE, COL_SNOB, COL_SNOB_URL };
	
	/**
	 * fetchVenueRatings and fetchVenueRating read cursor columns by position, so this order (id,
	 * user id, name, source, rating) must stay matched to indexes 0 to 4 there.
	 */
	private static final String[] ALL_RATING_COLS = { COL_ID, COL_USER_ID, COL_NAME, COL_SOURCE, COL_USER_RATING };

	private DBHelper helper;
	private SQLiteDatabase db;

	/**
	 * Must run before any query method, because db is set only here; it returns this so
	 * construction and open can be chained.
	 */
	public DBAdapter open() throws SQLException {
		helper = new DBHelper();
		db = helper.getWritableDatabase();
		return this;
	}

	/**
	 * Does nothing if open was never called.
	 */
	public void close() {
		if (db != null)
			db.close();
	}

	public ArrayList<BuzzVenue> fetchVenues(Location l) {
		return fetchVenues(l, false);
	}
	
	/**
	 * If the requested list is empty, it is first loaded from the venue table. Every entry then
	 * has its distance to l recomputed, and the list is sorted: picks by rating, the full list by
	 * distance. The cached list itself is returned, so a caller's changes to it persist into later
	 * calls.
	 */
	public ArrayList<BuzzVenue> fetchVenues(Location l, boolean tmPicksOnly) {
		// if it's empty, fetch all from the DB
		if ((tmPicksOnly && tmVenues.size() == 0) ||
			!tmPicksOnly && allVenues.size() == 0) {
			String statement = "";
			String[] whereClauseValues;
			
			// Picks only match one source value, while the full list matches picks or suggestions;
			// the values are bound as strings through the ? placeholders.
			if (tmPicksOnly) {
				statement = COL_SOURCE + " = ?";
				whereClauseValues = new String[] {Integer.toString(BuzzVenue.SOURCE_TM_PICK)};
			}
			else {
				statement = COL_SOURCE + " = ? OR " + COL_SOURCE + " = ?";
				whereClauseValues = new String[] {Integer.toString(BuzzVenue.SOURCE_TM_PICK), Integer.toString(BuzzVenue.SOURCE_TM_SUGGESTION)};
			}
				
			Cursor c = db.query(TABLE_VENUE, ALL_VENUE_COLS, statement, whereClauseValues, null, null, null);

			// When the query finds nothing, moveToFirst leaves the cursor after last, so the loop
			// never runs and the list stays empty, to be queried again on the next call.
			c.moveToFirst();
			while(c.isAfterLast() == false)
			{
				BuzzVenue v = new BuzzVenue(c.getString(c.getColumnIndex(COL_ID)), 
						c.getString(c.getColumnIndex(COL_FS_ID)), 
						c.getString(c.getColumnIndex(COL_NAME)), 
						c.getString(c.getColumnIndex(COL_ADDRESS)), 
						c.getString(c.getColumnIndex(COL_CITY)), 
						c.getString(c.getColumnIndex(COL_STATE)),
						c.getDouble(c.getColumnIndex(COL_LAT)), 
						c.getDouble(c.getColumnIndex(COL_LON)), 
						c.getString(c.getColumnIndex(COL_PHONE)), 
						c.getString(c.getColumnIndex(COL_HOURS)),
						c.getInt(c.getColumnIndex(COL_SOURCE)),
						c.getDouble(c.getColumnIndex(COL_RATING)), 
						c.getString(c.getColumnIndex(COL_HEADER)), 
						c.getString(c.getColumnIndex(COL_DESC)), 
						c.getString(c.getColumnIndex(COL_URL)),
						c.getString(c.getColumnIndex(COL_OTHER_URL)),
						c.getString(c.getColumnIndex(COL_SNOB)),
						c.getString(c.getColumnIndex(COL_SNOB_URL))
						);
				
				v.updateDistance(l);
				
				if (tmPicksOnly) {
					tmVenues.add(v);
				}
				else {
					allVenues.add(v);
				}
				
				c.moveToNext();
			}
			c.close();
		}

		//	refresh the distances and sort the cached list
		if (tmPicksOnly && tmVenues.size() > 0) {
			for (int a=0; a<tmVenues.size(); a++) {
				tmVenues.get(a).updateDistance(l);
			}
			Collections.sort(tmVenues, new BuzzVenue.RatingComparator());
		}
		else if (!tmPicksOnly && allVenues.size() > 0) {
			for (int a=0; a<allVenues.size(); a++) {
				allVenues.get(a).updateDistance(l);
			}
			Collections.sort(allVenues, new BuzzVenue.DistanceComparator());
		}
		
		if (tmPicksOnly)
			return tmVenues;
		else
			return allVenues;
	}

	//	fetch all the locally stored ratings
	public ArrayList<BuzzVenueRating> fetchVenueRatings(String userId) {
		// Builds a new list on each call, empty when no row matches, reading cursor positions 0 to
		// 4 in ALL_RATING_COLS order: position 3 is the source (int) and 4 the rating (float).
		ArrayList<BuzzVenueRating> venues = new ArrayList<BuzzVenueRating>();
		Cursor c = db.query(TABLE_RATING, ALL_RATING_COLS, "user_id = " + "'" + "" + "'" , null, null, null, null);
		
		c.moveToFirst();
		while(c.isAfterLast() == false)
		{
			BuzzVenueRating r = new BuzzVenueRating(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getFloat(4));
			venues.add(r);
			c.moveToNext();
		}
		c.close();
		return venues;
	}

	//	fetch the locally stored rating for a venue
	public BuzzVenueRating fetchVenueRating(String id, String userId) {
		// Null means there is no stored rating for this id. When a row is found, the id and userId
		// passed in are used instead of the row's own values, and only name, source and rating
		// come from the cursor.
		BuzzVenueRating r = null;
		Cursor c = db.query(TABLE_RATING, ALL_RATING_COLS, "id = ?" + " AND " + "user_id = " + "'" + "" + "'" , new String[] {String.valueOf(id)}, null, null, null);
		
		c.moveToFirst();
		if (c.isAfterLast() == false) {
			r = new BuzzVenueRating(id, userId, c.getString(2), c.getInt(3), c.getFloat(4));
		}
		c.close();
		return r;
	}
	
	/**
	 * Counts the matching rows first, then updates when one exists and inserts otherwise. The
	 * result is either the update's changed-row count, for example 1 for an existing rating, or
	 * the insert's new row id, which SQLiteDatabase reports as -1 on failure.
	 */
	public long updateVenueRating(String id, String userId, String name, int source, Float rating) {
		Integer count = 0;
		long result = 0;
		
		// does this record exist? update if it does
		Cursor c = db.query(TABLE_RATING, new String[] {"COUNT(*)"}, "id = ?" + " AND " + "user_id = " + "'" + "" + "'" , new String[] {String.valueOf(id)}, null, null, null);
		c.moveToFirst();
		// COUNT(*) without grouping yields exactly one row, so this check only guards the read.
		if (c.isAfterLast() == false) {
			count = c.getInt(0);
		}
		c.close();

		ContentValues args = createRatingContentValues(id, userId, name, source, rating);
		
		// update if the record already exists
		if (count > 0) {
			result = db.update(TABLE_RATING, args, "id = ?" + " AND " + "user_id = " + "'" + "" + "'" , new String[] {String.valueOf(id)});
		}
		else {	// insert if the record doesn't exist
			result = db.insert(TABLE_RATING, null, args);
		}

		return result;
	}
	
	/**
	 * Both caches are loaded if empty, using TabsActivity's location, but only the full list is
	 * searched. An id matches either the venue id or the Foursquare id, and null is returned when
	 * no entry matches.
	 */
	public BuzzVenue fetchVenue(String id) {
		
		//	make sure the list is filled up
		if (allVenues.size() == 0) {
			fetchVenues(TabsActivity.getLocation(), false);
		}
		
		if (tmVenues.size() == 0) {
			fetchVenues(TabsActivity.getLocation(), true);
		}
		
		Log.i("fetchVenue", id);
		BuzzVenue v = null;
		
		for (int a=0; a<allVenues.size(); a++) {
			v = allVenues.get(a);
			
			if (v.getVenueId().equals(id) || v.getFoursquareId().equals(id)) {
				return v;
			}
		}
		
		return null;
	}
	
	public long createVenue(String id, String name, String address, String city, 
    		String state, String phone, String hours, String header, String description, 
    		String tmRating, String url, String otherUrl, String longitude, 
    		String latitude, String foursquareId, String source, String snob, String snobUrl) {
		
		ContentValues args = createVenueContentValues(id, name, address, city, 
				state, phone, hours, header, description, tmRating, 
				url, otherUrl, longitude, latitude, 
				foursquareId, source, snob, snobUrl);

		// Returns the new row id, or -1 from SQLiteDatabase if the insert fails.
		return db.insert(TABLE_VENUE, null, args);
	}
	
	public boolean updateVenue(String id, String name, String address, String city, 
    		String state, String phone, String hours, String header, String description, 
    		String tmRating, String url, String otherUrl, String longitude, 
    		String latitude, String foursquareId, String source, String snob, String snobUrl) {

		ContentValues args = createVenueContentValues(id, name, address, city, 
				state, phone, hours, header, description, tmRating, 
				url, otherUrl, longitude, latitude, foursquareId, source, snob, snobUrl);

		// True when at least one row with this id was changed.
		return db.update(TABLE_VENUE, args, COL_ID + "= ?", new String[] {id}) > 0;
	}
	
	public boolean deleteVenue(String id) {
		// True when at least one row with this id was removed.
		return db.delete(TABLE_VENUE, COL_ID + "= ?", new String[] {id}) > 0;
	}

	private ContentValues createRatingContentValues(String id, String userId, String name, int source, Float rating) {
		ContentValues v = new ContentValues();
		v.put(COL_ID, id);
		v.put(COL_USER_ID, userId);
		v.put(COL_NAME, name);
		v.put(COL_SOURCE, source);
		v.put(COL_USER_RATING, rating);
		
		return v;
	}
	
	private ContentValues createVenueContentValues(String id, String name, String address, String city, 
    		String state, String phone, String hours, String header, String description, 
    		String tmRating, String url, String otherUrl, String longitude, 
    		String latitude, String foursquareId, String source, String snob, String snobUrl) {

		// Every null argument becomes an empty string, so no column is written as NULL; all
		// values, coordinates and rating included, are stored as strings.
		ContentValues v = new ContentValues();
		v.put(COL_ID, 		id == null ? "" : id);
		v.put(COL_NAME, 	name == null ? "" : name);
		v.put(COL_ADDRESS, 	address == null ? "" : address);
		v.put(COL_CITY, 	city == null ? "" : city);
		v.put(COL_STATE, 	state == null ? "" : state);
		v.put(COL_PHONE, 	phone == null ? "" : phone);
		v.put(COL_HOURS,  	hours == null ? "" : hours);
		v.put(COL_HEADER, 	header == null ? "" : header);
		v.put(COL_DESC, 	description == null ? "" : description);
		v.put(COL_RATING, 	tmRating == null ? "" : tmRating);
		v.put(COL_URL, 		url == null ? "" : url);
		v.put(COL_OTHER_URL,otherUrl == null ? "" : otherUrl);
		v.put(COL_LON, 		longitude == null ? "" : longitude);
		v.put(COL_LAT, 		latitude == null ? "" : latitude);
		v.put(COL_FS_ID, 	foursquareId == null ? "" : foursquareId);
		v.put(COL_SOURCE, 	source == null ? "" : source);
		v.put(COL_SNOB, 	snob == null ? "" : snob);
		v.put(COL_SNOB_URL, snobUrl == null ? "" : snobUrl);

		return v;
	}
}
