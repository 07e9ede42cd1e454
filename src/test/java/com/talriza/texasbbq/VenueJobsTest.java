/*
 * Tests the tabbed app end to end under HostRunner: the tabs and which ad each screen shows,
 * Home's picks by rating, Find's list of database and Foursquare venues by distance, search
 * filtering, venue pages for each kind of source, buzz lists, ratings sorted into the Starred
 * bands, the in-app browser, and BuzzVenue's hours, url and equality rules. Screens are driven
 * through Host's start, tab, click, open and idle, and read back through rows, which lays out a
 * list and joins chosen texts per row. In these lists, tapping row 0 starts a new fetch, and
 * venues begin at row 1. Actions are checked through the intent that Host.started returns.
 */
package com.talriza.texasbbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import com.talriza.texasbbq.data.DBProcess;
import com.talriza.texasbbq.host.Host;
import com.talriza.texasbbq.host.HostRunner;
import com.talriza.texasbbq.types.BuzzItem;
import com.talriza.texasbbq.types.BuzzVenue;

import drupal.interaction.DrupalInteractionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(HostRunner.class)
public class VenueJobsTest {
	/**
	 * Venue names as the screens show them; SHACK_ID is the Shack's Foursquare id, used to open it
	 * by id and to test equality.
	 */
	private static final String PIT = "Pecan Pit Smokehouse", OAK = "Lone Oak Barbecue", CALICHE = "Caliche Road BBQ",
			SHACK = "Hill Country Smoke Shack", SHACK_ID = "4e5b1f0a1d41c8f0a0000005";

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void tabsShowIndicatorsBannerAdsPerScreenAndProgress() {
		TabsActivity tabs = Host.start();
		String[] labels = {"Home", "Find", "You", "Buzz"};
		for (int i = 0; i < 4; i++) {
			View tab = tabs.getTabWidget().getChildTabViewAt(i);
			assertEquals(labels[i], Host.text(tab, R.id.title));
			assertNotNull(((ImageView) tab.findViewById(R.id.icon)).getDrawable());
		}
		// Home shows only the banner, Home's list only the other ad, and Find both; You and Buzz
		// show the banner alone.
		assertAds(tabs, true, false);
		Host.click(tabs.getCurrentActivity(), R.id.buttonList);
		assertAds(tabs, false, true);
		Activity find = Host.tab(tabs, 1);
		assertAds(tabs, true, true);
		ListView list = find.findViewById(android.R.id.list);
		Host.layOut(list);
		// Tapping row 0 shows the progress bar until the fetch completes on idle.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.progressBar).getVisibility());
		Host.idle();
		assertEquals(View.GONE, tabs.findViewById(R.id.progressBar).getVisibility());
		Host.tab(tabs, 2);
		assertAds(tabs, true, false);
		Host.tab(tabs, 3);
		assertAds(tabs, true, false);

		// The banner opens the portal in the in-app browser.
		Host.click(tabs, R.id.imageAd);
		assertEquals("http://www.smokehouse-portal.example/bbq/", Host.open(BrowserActivity.class).<WebView>findViewById(R.id.webViewExt).getUrl());
	}

	@Test
	public void homeSwitchesTabsOpensInfoAndListsPicksBestRatedFirst() throws Exception {
		// Placed beside Caliche Road, the lowest rated pick, so nearest first would put it first.
		moveTo(30.1950, -97.8120);
		TabsActivity tabs = Host.start();
		Activity home = tabs.getCurrentActivity();
		Host.click(home, R.id.buttonFind);
		assertEquals(1, tabs.getTabHost().getCurrentTab());
		Host.tab(tabs, 0);
		Host.click(home, R.id.buttonBuzz);
		assertEquals(3, tabs.getTabHost().getCurrentTab());
		Host.tab(tabs, 0);
		Host.click(home, R.id.buttonInfo);
		InfoActivity info = Host.open(InfoActivity.class);
		assertTrue(Host.texts(info.getWindow().getDecorView()).contains(info.getString(R.string.info_text)));
		Host.click(info, R.id.buttonBack);
		assertTrue(info.isFinishing());

		Host.click(home, R.id.buttonList);
		// Ratings are shown with two decimals, best first, though the device stands beside the
		// lowest-rated pick.
		List<String> picks = List.of(PIT + " 5.00", OAK + " 4.50", CALICHE + " 4.00");
		assertEquals(picks, rows(home, R.id.textName, R.id.textRatingValue));
		// A fetch started from row 0 keeps the same order.
		tap(home, 0);
		assertEquals(picks, rows(home, R.id.textName, R.id.textRatingValue));
		// Matching ignores case; after filtering, position 1 is the only venue left.
		filter(home, "OAK");
		assertEquals(List.of(OAK), rows(home, R.id.textName));
		tap(home, 1);
		assertEquals(OAK, venueOf(Host.started()).getName());

		Host.tab(tabs, 0);
		assertNotNull(home.findViewById(R.id.buttonFind));
		assertEquals(0, tabs.getTabHost().getCurrentTab());
	}

	@Test
	public void findListsDatabaseAndFoursquareVenuesNearestFirst() throws Exception {
		TabsActivity tabs = Host.start();
		Activity find = Host.tab(tabs, 1);
		// Mesquite Mike's was removed from the site, so Foursquare's entry stands; the trailer
		// (4 check-ins), the burger joint, the Korean place and Tyler's are left out.
		List<String> all = List.of(PIT + " 0.86 miles", "Mesquite Mike's BBQ 1.67 miles", OAK + " 3.31 miles",
				CALICHE + " 6.46 miles", "Back Porch Brisket 7.16 miles", SHACK + " 8.18 miles");
		// Distances are two decimals in miles, nearest first.
		assertEquals(all, rows(find, R.id.textName, R.id.textDistance));
		tap(find, 0);
		assertEquals(all, rows(find, R.id.textName, R.id.textDistance));
		// "bbq" matches "BBQ"; the filtered list keeps distance order, so position 2 is Caliche
		// Road.
		filter(find, "bbq");
		assertEquals(List.of("Mesquite Mike's BBQ", CALICHE), rows(find, R.id.textName));
		tap(find, 2);
		assertEquals(CALICHE, venueOf(Host.started()).getName());
		// Adding a venue without a login leads to the login screen.
		Host.click(find, R.id.imageAddVenue);
		assertLogin(Host.started());
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void findAsksFoursquareWithADecimalPointWhateverTheLocale() throws Exception {
		Activity find = Host.tab(Host.start(), 1);

		// The Shack comes only from Foursquare, so seeing it under a comma-decimal locale shows
		// the request was answered.
		assertTrue(rows(find, R.id.textName).contains(SHACK));
	}

	@Test
	public void anOfflineStartListsTheStoredVenuesFromWhereTheDeviceIsNow() throws Exception {
		// The first start fills the database online. The device then moves and loses its network,
		// so the second start lists only stored venues, measured from the new fix, without
		// Foursquare's Mesquite Mike's or the Shack.
		Host.start();
		moveTo(30.1950, -97.8120);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Activity find = Host.tab(Host.start(), 1);

		assertEquals(List.of(CALICHE + " 0.00 miles", "Back Porch Brisket 1.50 miles", PIT + " 6.90 miles", OAK + " 9.36 miles"),
				rows(find, R.id.textName, R.id.textDistance));
	}

	@Test
	public void refreshedListsChangeOnlyWhenTheirFetchIsDone() throws Exception {
		ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		TabsActivity tabs = Host.start();
		Activity home = tabs.getCurrentActivity();
		Host.click(home, R.id.buttonList);
		assertEquals(List.of(), rows(home, R.id.textName));
		// The start's sync ends after Home loaded its picks.
		shadowOf(network).setActiveNetworkInfo(online);
		DBProcess.checkForAllAsync();
		List<Runnable> background = new ArrayList<>();
		// From here each AsyncTask's background part is collected instead of run, so the test can
		// run it and check that the list changes only once its result is delivered on idle.
		ShadowPausedAsyncTask.overrideExecutor(background::add);

		tap(home, 0);
		background.remove(0).run();
		assertEquals(List.of(), rows(home, R.id.textName));
		Host.idle();
		assertEquals(List.of(PIT, OAK, CALICHE), rows(home, R.id.textName));
		// Opening Find queues its own fetch, the next collected task.
		Activity find = Host.tab(tabs, 1);
		background.remove(0).run();
		assertEquals(List.of(), rows(find, R.id.textName));
		Host.idle();
		// The same six venues the Find test lists.
		assertEquals(6, rows(find, R.id.textName).size());
	}

	@Test
	public void venueShowsItsDetailsKeepsTheRatingAndStartsItsActions() throws Exception {
		TabsActivity tabs = Host.start();
		Activity find = Host.tab(tabs, 1);
		// Position 1 is the first venue, the nearest.
		VenueActivity venue = openRow(find, 1);
		assertEquals(PIT, Host.text(venue, R.id.textName));
		assertEquals("Austin, TX", Host.text(venue, R.id.textLocation));
		assertEquals("(512) 555-0141", Host.text(venue, R.id.textPhone));
		assertEquals("1208 E 6th St", Host.text(venue, R.id.textAddress));
		assertEquals("Wed-Sun 11-until sold out", Host.text(venue, R.id.textHours));
		assertEquals("5.0", Host.text(venue, R.id.textRating));
		assertEquals("Post oak and patience", Host.text(venue, R.id.textTMHeader));
		assertTrue(Host.text(venue, R.id.textTM).startsWith("Peppery brisket"));
		assertEquals(View.GONE, venue.findViewById(R.id.layoutSnob).getVisibility());
		assertEquals("Buzz (3)", Host.text(venue, R.id.textBuzz));
		// rate returns the rating shown before, 0; reopening the venue shows the 4 was kept.
		assertEquals(0f, rate(venue, 4), 0);
		assertEquals(4f, this.<RatingBar>view(openRow(find, 1), R.id.ratingBar).getRating(), 0);

		Host.click(venue, R.id.buttonCheckin);
		assertLogin(Host.started());
		Host.click(venue, R.id.layoutUrl);
		BrowserActivity site = Host.open(BrowserActivity.class);
		assertEquals(PIT, Host.text(site, R.id.textTitle));
		assertEquals("http://pecanpit.example", site.<WebView>findViewById(R.id.webViewExt).getUrl());
		Host.click(venue, R.id.layoutPhone);
		Intent call = Host.started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:(512) 555-0141", call.getDataString());
		Host.click(venue, R.id.layoutAddress);
		// The address opens maps at the venue's coordinates; the directions link gives saddr as
		// the start and the venue as daddr.
		assertEquals("http://maps.google.com/maps?q=30.2645,-97.729", Host.started().getStringExtra("url"));
		Host.click(venue, R.id.layoutDirections);
		assertEquals("http://maps.google.com/maps?saddr=30.2672,-97.7431&daddr=30.2645,-97.729", Host.started().getStringExtra("url"));
		Host.click(venue, R.id.layoutShare);
		Intent share = Host.started();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(PIT, venueOf(share).getName());
	}

	@Test
	public void venueOpenedByIdShowsTheFieldsOfItsSource() throws Exception {
		Host.start();
		// A site pick with hours ending in a period and only a check-in without a message.
		VenueActivity oak = byId("2");
		assertEquals("Tue-Sat 11-6\nSun 11-3", Host.text(oak, R.id.textHours));
		assertEquals("Buzz (0)", Host.text(oak, R.id.textBuzz));
		// A pick with a Snob review and no TM text.
		VenueActivity caliche = byId("3");
		assertEquals(View.GONE, caliche.findViewById(R.id.layoutTM).getVisibility());
		assertEquals(View.VISIBLE, caliche.findViewById(R.id.layoutSnob).getVisibility());
		assertTrue(Host.text(caliche, R.id.textSnob).startsWith("The clod"));
		assertEquals(View.VISIBLE, caliche.findViewById(R.id.layoutSnobUrl).getVisibility());
		assertEquals(View.GONE, caliche.findViewById(R.id.imageUrl).getVisibility());
		// A suggestion: no badge, rating or hours.
		VenueActivity porch = byId("s1");
		assertEquals("Back Porch Brisket", Host.text(porch, R.id.textName));
		// A suggestion hides the badge, rating, TM review and hours.
		for (int id : new int[] {R.id.imageTM, R.id.layoutRating, R.id.layoutTM, R.id.layoutHours}) {
			assertEquals(View.GONE, porch.findViewById(id).getVisibility());
		}
		// Not on the site: fetched from Foursquare, without the site's rows.
		VenueActivity shack = byId(SHACK_ID);
		assertEquals(SHACK, Host.text(shack, R.id.textName));
		assertEquals("(512) 555-0108", Host.text(shack, R.id.textPhone));
		assertEquals("7301 Hwy 71 W", Host.text(shack, R.id.textAddress));
		assertEquals("Buzz (1)", Host.text(shack, R.id.textBuzz));
		for (int id : new int[] {R.id.imageTM, R.id.layoutRating, R.id.layoutTM, R.id.layoutSnob}) {
			assertEquals(View.GONE, shack.findViewById(id).getVisibility());
		}
	}

	@Test
	public void venueBuzzListsSiteBuzzAndTipsNewestFirst() throws Exception {
		TabsActivity tabs = Host.start();
		VenueActivity venue = openRow(Host.tab(tabs, 1), 1);
		Host.click(venue, R.id.layoutBuzz);
		VenueBuzzActivity buzz = Host.open(VenueBuzzActivity.class);
		// Each row is name then message, newest first.
		assertEquals(List.of("Pete Alvarado Brisket bark was perfect today.",
				"Travis K. The jalapeno cheddar sausage is the sleeper hit.",
				"Jolene P. Get there by 10:30 or the brisket is gone."), rows(buzz, R.id.textName, R.id.textMessage));
		// Position 1 opens nothing; position 0 opens the comments for item 1.
		tap(buzz, 1);
		assertNull(Host.started());
		tap(buzz, 0);
		Intent comments = Host.started();
		assertEquals(BuzzCommentsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(1, ((BuzzItem) comments.getSerializableExtra("item")).getItemId());
		Host.click(buzz, R.id.buttonCheckin);
		assertLogin(Host.started());
	}

	@Test
	public void loggedInUsersCheckInAndAddVenues() throws Exception {
		TabsActivity tabs = Host.start();
		// Once logged in, add venue opens VenueAddActivity, and each check-in button opens
		// CheckInActivity for the venue.
		Host.login(tabs, "pitpete", "brisket1");
		Activity find = Host.tab(tabs, 1);
		Host.click(find, R.id.imageAddVenue);
		assertEquals(VenueAddActivity.class.getName(), Host.started().getComponent().getClassName());
		VenueActivity venue = openRow(find, 1);
		Host.click(venue, R.id.buttonCheckin);
		assertEquals(PIT, venueOf(checkIn(Host.started())).getName());
		Host.click(venue, R.id.layoutBuzz);
		Host.click(Host.open(VenueBuzzActivity.class), R.id.buttonCheckin);
		assertEquals(PIT, venueOf(checkIn(Host.started())).getName());
	}

	@Test
	public void starredShowsRatedVenuesInTheirBandsAndOpensThemById() throws Exception {
		TabsActivity tabs = Host.start();
		Activity find = Host.tab(tabs, 1);
		// Rating Pit 2, then 5, must leave it only in the 5-star band; row 6 is the Shack, rated
		// 3.
		rate(openRow(find, 1), 2);
		rate(openRow(find, 1), 5);
		rate(openRow(find, 6), 3);
		// Tab 2 of the tabs is You, and its own tab 2 is Starred.
		Activity starred = Host.tab((YouActivity) Host.tab(tabs, 2), 2);
		int[] bands = {R.id.layout5Stars, R.id.layout4Stars, R.id.layout3Stars, R.id.layout2Stars, R.id.layout1Star};
		String[] expected = {" [" + PIT + "]", "", " [" + SHACK + "]", "", ""};
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], Host.texts(starred.findViewById(bands[i])));
		}
		((LinearLayout) starred.findViewById(R.id.layout3Stars)).getChildAt(0).performClick();
		VenueActivity shack = Host.open(VenueActivity.class);
		assertEquals(SHACK_ID, shack.getIntent().getStringExtra("id"));
		assertEquals(SHACK, Host.text(shack, R.id.textName));
		assertEquals(3f, this.<RatingBar>view(shack, R.id.ratingBar).getRating(), 0);
	}

	@Test
	public void browserLoadsItsUrlUnderItsTitleAndGoesBackAndForward() {
		TabsActivity tabs = Host.start();
		Host.click(tabs, R.id.imageAd);
		BrowserActivity browser = Host.open(BrowserActivity.class);
		assertEquals("Texas BBQ", Host.text(browser, R.id.textTitle));
		WebView web = browser.findViewById(R.id.webViewExt);
		ShadowWebView page = shadowOf(web);
		String first = "http://www.smokehouse-portal.example/bbq/", next = "http://www.smokehouse-portal.example/bbq/picks";
		assertEquals(first, web.getUrl());
		// The device's part: each page that loads enters the history.
		page.pushEntryToHistory(first);
		// The client keeps the next page in the same WebView; Back and Forward then move through
		// the pushed history.
		page.getWebViewClient().shouldOverrideUrlLoading(web, next);
		assertEquals(next, web.getUrl());
		page.pushEntryToHistory(next);
		Host.click(browser, R.id.imageButtonBack);
		assertEquals(first, web.getUrl());
		Host.click(browser, R.id.imageButtonForward);
		assertEquals(next, web.getUrl());
		Host.click(browser, R.id.buttonBack);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void hoursLoseTheirTrailingPeriodWhateverSpacesSurroundThem() {
		// Hours are trimmed, lose one trailing period, and ", " becomes a newline.
		assertEquals("Tue-Sat 11-6\nSun 11-3", venueWithHours("  Tue-Sat 11-6, Sun 11-3.  ").getHours());
		assertEquals("Daily 11-9", venueWithHours("Daily 11-9. ").getHours());
	}

	@Test
	public void venuesKeepASecureWebsiteAndMatchByTheirFoursquareId() {
		assertEquals("https://pit.example", venue("", "https://pit.example", "").getUrl());
		assertEquals("http://pit.example", venue("", "pit.example", "").getUrl());
		assertTrue(List.of(venue(SHACK_ID, "", "")).contains(venue(SHACK_ID, "", "")));
		assertEquals(1, new HashSet<>(List.of(venue(SHACK_ID, "", ""), venue(SHACK_ID, "", ""))).size());
	}

	private static BuzzVenue venueWithHours(String hours) {
		return venue("", "", hours);
	}

	private static BuzzVenue venue(String foursquareId, String url, String hours) {
		// A site pick with only the given Foursquare id, url and hours filled in.
		return new BuzzVenue("9", foursquareId, "Pit", "", "", "", 0, 0, "", hours, BuzzVenue.SOURCE_TM_PICK, 0, "", "", url, "", "", "");
	}

	private static void moveTo(double latitude, double longitude) {
		// A GPS fix stamped with the current time, handed to the shadow LocationManager as the
		// device's location.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
	}

	private static void assertAds(TabsActivity tabs, boolean banner, boolean ad) {
		// imageAd is the banner and adView the other ad; each flag is whether that view is
		// VISIBLE.
		assertEquals(banner, tabs.findViewById(R.id.imageAd).getVisibility() == View.VISIBLE);
		assertEquals(ad, tabs.findViewById(R.id.adView).getVisibility() == View.VISIBLE);
	}

	private static void assertLogin(Intent intent) {
		assertEquals(DrupalInteractionActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("login", intent.getStringExtra("action"));
	}

	private static Intent checkIn(Intent intent) {
		assertEquals(CheckInActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static BuzzVenue venueOf(Intent intent) {
		return (BuzzVenue) intent.getSerializableExtra("venue");
	}

	private static VenueActivity byId(String id) {
		return Host.open(VenueActivity.class, new Intent(RuntimeEnvironment.getApplication(), VenueActivity.class).putExtra("id", id));
	}

	private static VenueActivity openRow(Activity list, int position) {
		tap(list, position);
		return Host.open(VenueActivity.class);
	}

	private static void tap(Activity activity, int position) {
		ListView list = activity.findViewById(android.R.id.list);
		Host.layOut(list);
		list.performItemClick(list.getChildAt(position), position, 0);
		Host.idle();
	}

	/** The user taps the given star; returns the rating shown before. */
	private static float rate(VenueActivity venue, int stars) {
		RatingBar bar = venue.findViewById(R.id.ratingBar);
		float before = bar.getRating();
		Host.layOut(venue.getWindow().getDecorView());
		// Aims three quarters of the way across the chosen star, inside the padding: for 4 stars
		// on a 200 px bar with no padding, x = 200 × 3.75 / 5 = 150. Laying out first gives the
		// bar a width.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.25f) / 5;
		// A down then an up 10 ms later at the same point form the tap; the bar must then show
		// exactly the chosen stars.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
		Host.idle();
		assertEquals(stars, bar.getRating(), 0);
		return before;
	}

	/** Types into the search box and waits for the list's filter, which runs on its own thread. */
	private static void filter(Activity activity, String text) throws InterruptedException {
		ListView list = activity.findViewById(android.R.id.list);
		int count = list.getAdapter().getCount();
		((EditText) activity.findViewById(R.id.editSearch)).setText(text);
		// Polls up to 200 times at 5 ms, about a second, until the row count changes; sleeping
		// lets the filter thread run, and idling delivers its result. A filter that leaves the
		// count unchanged just waits out the second.
		for (int i = 0; i < 200 && list.getAdapter().getCount() == count; i++) {
			Thread.sleep(5);
			Host.idle();
		}
	}

	/** Each row's texts of the given views, from the rows that have the first of them. */
	private static List<String> rows(Activity activity, int... ids) {
		ListView list = activity.findViewById(android.R.id.list);
		Host.layOut(list);
		List<String> out = new ArrayList<>();
		// Only laid-out children are read, so rows outside the visible area are left out.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows without the first view, such as the row-0 entry, are skipped.
			if (row.findViewById(ids[0]) == null) {
				continue;
			}
			StringBuilder line = new StringBuilder(Host.text(row, ids[0]));
			for (int k = 1; k < ids.length; k++) {
				line.append(' ').append(Host.text(row, ids[k]));
			}
			out.add(line.toString());
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(Activity activity, int id) {
		return (T) activity.findViewById(id);
	}

}
