/*
 * Tests DBProcess.checkForAllAsync, the sync that copies the site's venues into the local bbqvenue
 * table and keeps three dates in the shared preferences: last add, update and delete. Results are
 * read right after the call returns, through direct SQL on the table and through the preference
 * values. Cases covered: a full first sync on start, a sync that applies only changes newer than
 * the stored dates, a failed answer versus a null one, and a device with no network.
 */
package com.talriza.texasbbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.talriza.texasbbq.data.DBAdapter;
import com.talriza.texasbbq.data.DBHelper;
import com.talriza.texasbbq.data.DBProcess;
import com.talriza.texasbbq.host.Host;
import com.talriza.texasbbq.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@RunWith(HostRunner.class)
public class SyncTest {
	/**
	 * Passed as the fallback on each read, so a missing key reads as this date; the start test's
	 * assertNotEquals then proves each key was written with another value.
	 */
	private static final String DEFAULT_DATE = "2011-10-26 21:00:00";

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void startBringsTheSitesVenuesIn() {
		Host.start();

		// Ids sort as strings in the TreeMap, so "s1" comes after the digits.
		assertEquals("{1=Pecan Pit Smokehouse (512) 555-0141, 2=Lone Oak Barbecue (512) 555-0177, "
				+ "3=Caliche Road BBQ (512) 555-0190, s1=Back Porch Brisket (512) 555-0166}", seeded().toString());
		for (String date : new String[] {"dateOfLastAdd", "dateOfLastUpdate", "dateOfLastDelete"}) {
			assertNotEquals(DEFAULT_DATE, prefs().getString(date, DEFAULT_DATE));
		}
	}

	@Test
	public void onlyWhatChangedSinceTheStoredDatesIsApplied() {
		// Venues 1, 2 and 4 go in by hand, with all three dates set to 2012. Afterwards venue 2's
		// phone is updated, 4 is deleted and s1 is added, while 3 stays out: only what changed
		// since those dates is applied.
		new DBHelper().createDataBase();
		DBAdapter db = new DBAdapter().open();
		db.createVenue("1", "Pecan Pit Smokehouse", "", "Austin", "TX", "(512) 555-0141", "", "", "", "5", "", "", "0", "0", "", "1", "", "");
		db.createVenue("2", "Lone Oak Barbecue", "", "Austin", "TX", "(512) 555-0000", "", "", "", "4.5", "", "", "0", "0", "", "1", "", "");
		db.createVenue("4", "Mesquite Mike's BBQ", "", "Austin", "TX", "(512) 555-0123", "", "", "", "3.5", "", "", "0", "0", "", "1", "", "");
		db.close();
		prefs().edit().putString("dateOfLastAdd", "2012-01-20 00:00:00").putString("dateOfLastUpdate", "2012-01-20 00:00:00")
				.putString("dateOfLastDelete", "2012-01-20 00:00:00").commit();

		DBProcess.checkForAllAsync();

		assertEquals("{1=Pecan Pit Smokehouse (512) 555-0141, 2=Lone Oak Barbecue (512) 555-0177, "
				+ "s1=Back Porch Brisket (512) 555-0166}", seeded().toString());
	}

	@Test
	public void aFailedAnswerKeepsTheDateAndNullAdvancesIt() {
		new DBHelper().createDataBase();
		// By the test's name, the add check's answer fails and keeps its unparsable date, while
		// the update check's null answer still advances its date; no venue is stored either way.
		prefs().edit().putString("dateOfLastAdd", "not a date").putString("dateOfLastUpdate", "2030-01-01 00:00:00").commit();

		DBProcess.checkForAllAsync();

		assertEquals("not a date", prefs().getString("dateOfLastAdd", null));
		assertNotEquals("2030-01-01 00:00:00", prefs().getString("dateOfLastUpdate", null));
		assertEquals("{}", venues().toString());
	}

	@Test
	public void offlineTheSyncDoesNothing() {
		new DBHelper().createDataBase();
		// With no active network the sync leaves both the table and the dates as they were.
		shadowOf(BuzzApp.getContext().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

		DBProcess.checkForAllAsync();

		assertEquals("{}", venues().toString());
		assertEquals(DEFAULT_DATE, prefs().getString("dateOfLastAdd", DEFAULT_DATE));
	}

	private static SharedPreferences prefs() {
		return BuzzApp.getSharedPreferences();
	}

	/** The local venues that the seed holds; other tests may have suggested more. */
	private static Map<String, String> seeded() {
		Map<String, String> venues = venues();
		// retainAll on the key set removes the other entries from the map itself; ids 3 and 4 are
		// listed for tests where they exist.
		venues.keySet().retainAll(Set.of("1", "2", "3", "4", "s1"));
		return venues;
	}

	private static TreeMap<String, String> venues() {
		TreeMap<String, String> venues = new TreeMap<>();
		// A TreeMap of "name phone" by id gives a stable toString order for the expected strings;
		// the cursor is closed once all rows are read.
		Cursor c = new DBHelper().getReadableDatabase().rawQuery("SELECT id, name, phone FROM bbqvenue", null);
		while (c.moveToNext()) {
			venues.put(c.getString(0), c.getString(1) + " " + c.getString(2));
		}
		c.close();
		return venues;
	}
}
