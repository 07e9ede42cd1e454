package com.talriza.texasbbq.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talriza.texasbbq.BuzzApp;

/**
 * Opens the app's database on BuzzApp's context and creates the venue and rating tables that
 * DBAdapter reads and writes.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "texasbbq.db";
	private static final int DB_VERSION = 1;

	public DBHelper() {
		super(BuzzApp.getContext(), DB_NAME, null, DB_VERSION);
	}

	/**
	 * Creates the database when it doesn't exist yet; an existing one is left as it is.
	 */
	public void createDataBase() {
		if (!BuzzApp.getContext().getDatabasePath(DB_NAME).exists()) {
			getWritableDatabase();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE bbqvenue (id TEXT PRIMARY KEY, name TEXT, address TEXT, city TEXT, "
				+ "state TEXT, phone TEXT, hours TEXT, header TEXT, description TEXT, tm_rating REAL, "
				+ "url TEXT, other_url TEXT, longitude REAL, latitude REAL, foursquare_id TEXT, "
				+ "source INTEGER, snob TEXT, snob_url TEXT)");
		db.execSQL("CREATE TABLE bbqvenue_ratings (id TEXT, user_id TEXT, name TEXT, source INTEGER, rating REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
