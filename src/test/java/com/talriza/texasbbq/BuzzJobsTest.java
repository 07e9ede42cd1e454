/*
 * Exercises the Buzz tab and the screens it leads to as a user would, under HostRunner: the feed
 * with search and posting, swipe-to-delete with confirmation, the leaderboard, comments,
 * check-ins, adding a venue, failure paths, and the swipe and age rules. Rows are mostly built
 * through the adapter's getView rather than by laying out the list, and are found by the text they
 * show. login signs up a fresh user and keeps its name in `me`, which tests put into posted text
 * so their rows stand apart from those of other tests and runs.
 */
package com.talriza.texasbbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;

import com.talriza.texasbbq.host.Host;
import com.talriza.texasbbq.host.HostRunner;
import com.talriza.texasbbq.types.BuzzItem;
import com.talriza.texasbbq.types.BuzzVenue;
import com.talriza.texasbbq.types.FlingGestureDetector;
import com.talriza.texasbbq.types.OnFlingListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The Buzz jobs run as a user runs them: feed, delete, leaderboard, comments, check-in, add venue. */
@RunWith(HostRunner.class)
public class BuzzJobsTest {
	/**
	 * Messages of two existing feed items, found by text.
	 */
	private static final String PETE = "Brisket bark was perfect today.", MARISOL = "Anyone tried the new trailer off Cesar Chavez?";
	// Other tests count the buzz of the other picks, so check-ins go to this one.
	private static final String PIT = "Pecan Pit Smokehouse", CALICHE = "Caliche Road BBQ";
	/**
	 * Set by login; stays null in tests that never log in.
	 */
	private String me;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void feedShowsTheSiteBuzzFiltersAndPostsByButtonOrDoneKey() throws Exception {
		TabsActivity tabs = Host.start();
		BuzzActivity buzz = buzz(tabs);
		ListView feed = buzz.getListView();
		// The row is found by message rather than position, since other tests add items to the
		// feed.
		View pete = row(feed, at(feed, R.id.textMessage, PETE));
		assertEquals("Pete Alvarado", Host.text(pete, R.id.textName));
		assertEquals("Enthusiast", Host.text(pete, R.id.textRank));
		assertEquals(PIT, Host.text(pete, R.id.textVenue));
		// Only the unit is checked, since the item's age grows with the date the suite runs.
		assertTrue(Host.text(pete, R.id.textPostedDate).matches("\\d+ days ago"));
		assertEquals("2", Host.text(row(feed, at(feed, R.id.textMessage, MARISOL)), R.id.textResponseCount));
		int all = feed.getAdapter().getCount();
		// Search ignores case: an upper-case query still finds the one message holding that
		// phrase.
		type(buzz, R.id.editSearch, "CESAR chavez");
		assertEquals(1, feed.getAdapter().getCount());
		((Filterable) feed.getAdapter()).getFilter().filter(null);
		// Filtering with null straight through the adapter, then idling, brings back the full
		// count.
		Host.idle();
		assertEquals(all, feed.getAdapter().getCount());
		// Clearing the search first puts the new post at position 0 of the unfiltered feed.
		type(buzz, R.id.editSearch, "");
		Host.click(buzz, R.id.buttonPost);
		// While logged out, Post opens the login flow instead of posting.
		assertEquals("login", Host.started().getStringExtra("action"));

		login(tabs);
		// Switches back to the Buzz tab after login; the earlier `buzz` reference keeps being
		// used.
		buzz(tabs);
		type(buzz, R.id.editBuzz, "Smoke ring " + me);
		Host.click(buzz, R.id.buttonPost);
		// A successful post empties the input.
		assertEquals("", Host.text(buzz.getWindow().getDecorView(), R.id.editBuzz));
		assertEquals("Smoke ring " + me, Host.text(row(feed, 0), R.id.textMessage));
		type(buzz, R.id.editBuzz, "Done key " + me);
		((EditText) buzz.findViewById(R.id.editBuzz)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The Done key on the input posts the same way as the button.
		Host.idle();
		assertEquals("Done key " + me, Host.text(row(feed, 0), R.id.textMessage));
		// After a refresh the newest post leads the feed.
		Host.click(buzz, R.id.textRefresh);
		// The user's own rows hide the rank line.
		View mine = row(feed, 0);
		assertEquals("Done key " + me, Host.text(mine, R.id.textMessage));
		assertEquals(View.GONE, mine.findViewById(R.id.textRank).getVisibility());
		assertEquals(me, Host.text(row(feed, 1), R.id.textName));
		// The older existing item now sits below both of this user's posts.
		assertTrue(at(feed, R.id.textMessage, PETE) > 1);
	}

	@Test
	public void swipeDeletesOnlyYourOwnItemAfterYes() throws Exception {
		TabsActivity tabs = Host.start();
		login(tabs);
		BuzzActivity buzz = buzz(tabs);
		ListView feed = buzz.getListView();
		String message = "Gone soon " + me;
		type(buzz, R.id.editBuzz, message);
		Host.click(buzz, R.id.buttonPost);
		// Refreshes so the feed reflects the site before swiping.
		Host.click(buzz, R.id.buttonRefresh);
		type(buzz, R.id.editSearch, me);
		// Filtered to this user's name, row 1 is not the user's post, so the swipe opens nothing.
		Host.swipe(feed, 1);
		// This query matches another user's item regardless of case, and swiping it opens nothing
		// either.
		type(buzz, R.id.editSearch, "bark WAS");
		Host.swipe(feed, 0);
		// No dialog appeared from either swipe.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		type(buzz, R.id.editSearch, "");
		assertEquals(message, Host.text(row(feed, 0), R.id.textMessage));
		Host.swipe(feed, 0);
		yes();
		// The item is gone at once and still gone after a refresh, while other users' items
		// remain.
		assertEquals(-1, at(feed, R.id.textMessage, message));
		Host.click(buzz, R.id.buttonRefresh);
		assertEquals(-1, at(feed, R.id.textMessage, message));
		assertTrue(at(feed, R.id.textMessage, PETE) >= 0);
	}

	@Test
	public void leaderboardShowsCheckInsPlacesScoreAndPhotoAndTogglesBack() {
		TabsActivity tabs = Host.start();
		BuzzActivity buzz = buzz(tabs);
		Host.click(buzz, R.id.buttonLeaders);
		ListView leaders = buzz.getListView();
		View pete = row(leaders, at(leaders, R.id.textName, "Pete Alvarado"));
		// Idles after the row is built so any background image load has run before the photo is
		// read.
		Host.idle();
		assertEquals("1 checkins, 1 places", Host.text(pete, R.id.textDetails));
		// One check-in at one place gives a score of 8, the same as for a fresh user in the
		// check-in test.
		assertEquals("8", Host.text(pete, R.id.textScore));
		Drawable photo = ((ImageView) pete.findViewById(R.id.imageProfile)).getDrawable();
		// This user has no uploaded photo, so the default avatar shows.
		assertEquals(R.drawable.avatar, shadowOf(photo).getCreatedFromResId());

		// Buzz switches the same ListView back from the leaderboard to the feed.
		Host.click(buzz, R.id.buttonBuzz);
		ListView feed = buzz.getListView();
		type(buzz, R.id.editSearch, "trailer");
		assertEquals(MARISOL, Host.text(row(feed, 0), R.id.textMessage));
		assertEquals(1, feed.getAdapter().getCount());
		// Tapping a feed item starts the comments screen with the whole item passed as a
		// serializable extra.
		feed.performItemClick(null, 0, 0);
		assertEquals(MARISOL, ((BuzzItem) Host.started().getSerializableExtra("item")).getMessage());
	}

	@Test
	public void commentIsPostedThroughTheMessageScreenAndDeletedBySwipe() throws Exception {
		TabsActivity tabs = Host.start();
		login(tabs);
		BuzzActivity buzz = buzz(tabs);
		type(buzz, R.id.editBuzz, "Pit report " + me);
		Host.click(buzz, R.id.buttonPost);
		Host.click(buzz, R.id.buttonRefresh);
		ListView feed = buzz.getListView();
		// After the refresh, row 0 is this user's new post.
		feed.performItemClick(null, 0, 0);
		BuzzCommentsActivity comments = Host.open(BuzzCommentsActivity.class);
		ListView list = comments.getListView();
		// The comments list opens with the message itself at row 0, its comments after it.
		assertEquals("Pit report " + me, Host.text(row(list, 0), R.id.textMessage));

		// An empty comment shows a toast and keeps the share screen open.
		ShareMessageActivity share = comment(comments, "");
		assertEquals("Message cannot be empty", ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());
		type(share, R.id.editMessage, "Nice one " + me);
		Host.click(share, R.id.buttonShare);
		// Robolectric doesn't deliver the share screen's result, so it is handed to the comments
		// screen by hand, which then lists the new comment.
		shadowOf(comments).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		Host.idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Nice one " + me, Host.text(row(list, 1), R.id.textMessage));
		// Row 0, the message itself, opens no dialog on a swipe; only the comment row is offered
		// for deletion.
		Host.swipe(list, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Host.swipe(list, 1);
		yes();
		assertEquals(1, list.getAdapter().getCount());
		// Tapping the message row of a post with no venue starts nothing; below, the same tap on
		// an item tied to a venue starts a screen carrying the venue's id.
		list.performItemClick(null, 0, 0);
		assertNull(Host.started());

		feed.performItemClick(null, at(feed, R.id.textMessage, PETE), 0);
		Host.open(BuzzCommentsActivity.class).getListView().performItemClick(null, 0, 0);
		assertEquals("4e5b1f0a1d41c8f0a0000001", Host.started().getStringExtra("id"));
	}

	@Test
	public void checkInShowsInVenueBuzzFeedHistoryLeaderboardAndRank() throws Exception {
		TabsActivity tabs = Host.start();
		login(tabs);
		// venue() finds the pick in Find by name and opens its screen.
		Host.click(venue(tabs, CALICHE), R.id.buttonCheckin);
		CheckInActivity checkIn = Host.open(CheckInActivity.class);
		String message = "Burnt ends on the deck " + me;
		type(checkIn, R.id.editComment, message);
		Host.click(checkIn, R.id.buttonCheckin);
		// A successful check-in closes its screen.
		assertTrue(checkIn.isFinishing());

		// The venue's own buzz list shows the check-in comment first.
		Host.click(venue(tabs, CALICHE), R.id.layoutBuzz);
		assertEquals(message, Host.text(row(Host.open(VenueBuzzActivity.class).getListView(), 0), R.id.textMessage));
		BuzzActivity buzz = buzz(tabs);
		Host.click(buzz, R.id.buttonRefresh);
		View item = row(buzz.getListView(), 0);
		assertEquals(message, Host.text(item, R.id.textMessage));
		assertEquals(CALICHE, Host.text(item, R.id.textVenue));
		Host.click(buzz, R.id.buttonLeaders);
		ListView leaders = buzz.getListView();
		// A fresh user's single check-in shows on the leaderboard as one check-in at one place,
		// scoring 8.
		View leader = row(leaders, at(leaders, R.id.textName, me));
		assertEquals("1 checkins, 1 places", Host.text(leader, R.id.textDetails));
		assertEquals("8", Host.text(leader, R.id.textScore));
		YouActivity you = (YouActivity) Host.tab(tabs, 2);
		// The profile line carries the same figures.
		assertEquals("1 places, 1 checkins = 8 total score", Host.text(you.getCurrentActivity().getWindow().getDecorView(), R.id.textRank));
		ListView history = Host.tab(you, 1).findViewById(android.R.id.list);
		assertEquals(message, Host.text(row(history, 0), R.id.textMessage));
	}

	@Test
	public void addedVenueIsConfirmedAndListedInFindAfterTheNextSync() throws Exception {
		TabsActivity tabs = Host.start();
		login(tabs);
		// The sync asks for venues added after its last run, to the second.
		Thread.sleep(1100);
		// Find's add button opens the add-venue screen once logged in.
		Host.click(Host.tab(tabs, 1), R.id.imageAddVenue);
		VenueAddActivity add = Host.open(VenueAddActivity.class);
		String name = "Ember Lot " + me;
		type(add, R.id.editVenueName, name);
		type(add, R.id.editVenueCity, "Austin");
		Host.click(add, R.id.buttonAddVenue);
		// Success shows the confirmation toast and closes the screen.
		assertEquals(add.getString(R.string.venue_added), ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());

		// The next start syncs it into the database; Find lists the database as read at a start.
		for (int i = 0; i < 2; i++) {
			// Host.setUp runs before each start, as it does before a test.
			Host.setUp();
			tabs = Host.start();
		}
		ListView find = Host.tab(tabs, 1).findViewById(android.R.id.list);
		// venueAt returns -1 when absent and never 0, so a positive position means the new venue
		// is listed.
		assertTrue(venueAt(find, name) > 0);
	}

	@Test
	public void failedPostAddAndCheckInKeepTheScreenAndSaySo() throws Exception {
		TabsActivity tabs = Host.start();
		login(tabs);
		BuzzActivity buzz = buzz(tabs);
		// A whitespace-only post fails with the error toast and leaves the text in the input.
		type(buzz, R.id.editBuzz, "   ");
		Host.click(buzz, R.id.buttonPost);
		assertEquals(buzz.getString(R.string.error_posting_buzz), ShadowToast.getTextOfLatestToast());
		assertEquals("   ", Host.text(buzz.getWindow().getDecorView(), R.id.editBuzz));

		Host.click(Host.tab(tabs, 1), R.id.imageAddVenue);
		VenueAddActivity add = Host.open(VenueAddActivity.class);
		// Adding with an empty name and city fails and keeps the screen.
		Host.click(add, R.id.buttonAddVenue);
		assertEquals(add.getString(R.string.error_adding_venue), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		Host.click(venue(tabs, PIT), R.id.buttonCheckin);
		CheckInActivity checkIn = Host.open(CheckInActivity.class);
		// With no active network the check-in fails and the screen stays.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Host.click(checkIn, R.id.buttonCheckin);
		assertEquals(checkIn.getString(R.string.error_checkin_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(checkIn.isFinishing());
	}

	@Test
	public void loggedOutCommentsShowInOrderAskForLoginAndIgnoreSwipes() {
		TabsActivity tabs = Host.start();
		BuzzActivity buzz = buzz(tabs);
		ListView feed = buzz.getListView();
		// A logged-out swipe on the feed opens no dialog; the check after the comment swipes
		// covers it too.
		Host.swipe(feed, 0);
		feed.performItemClick(null, at(feed, R.id.textMessage, MARISOL), 0);
		BuzzCommentsActivity comments = Host.open(BuzzCommentsActivity.class);
		ListView list = comments.getListView();
		// The message and its two comments, in posting order.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Yes, get the beef rib.", Host.text(row(list, 1), R.id.textMessage));
		assertEquals("Thanks, heading there Saturday.", Host.text(row(list, 2), R.id.textMessage));
		// Position 3 is past the last row; neither swipe opens a dialog while logged out.
		Host.swipe(list, 2);
		Host.swipe(list, 3);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Tapping a comment row starts nothing.
		list.performItemClick(null, 1, 0);
		assertNull(Host.started());
		Host.click(comments, R.id.buttonComment);
		assertEquals("login", Host.started().getStringExtra("action"));
	}

	@Test
	public void swipeNeedsMoreThan100PixelsAndAgeCountsWholeUnits() {
		List<String> seen = new ArrayList<>();
		FlingGestureDetector detector = new FlingGestureDetector(new OnFlingListener() {
			public void onLeftToRightFling(int x, int y) { seen.add("right " + x + "," + y); }
			public void onRightToLeftFling(int x, int y) { seen.add("left"); }
			public void onTopToBottomFling(int x, int y) { seen.add("down"); }
			public void onBottomToTopFling(int x, int y) { seen.add("up"); }
		});
		// Each pass moves by dx on both axes: 100 pixels is no fling, 101 is a left-to-right fling
		// reporting the down point, and -101 is right-to-left; with equal moves only the
		// horizontal fling is reported.
		for (int dx : new int[] {100, 101, -101}) {
			detector.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
			detector.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + dx, 20 + dx, 0));
		}
		assertEquals(List.of("right 10,20", "left"), seen);

		// Ages round down to whole units: 5 minutes 1 second reads 5 minutes, 90 minutes reads 1
		// hour, just over 24 hours still reads in hours, and 49 hours reads 2 days.
		long minute = 60_000, now = System.currentTimeMillis();
		assertEquals("5 minutes ago", age(now - 5 * minute - 1000));
		assertEquals("1 hour ago", age(now - 90 * minute));
		assertEquals("24 hours ago", age(now - 24 * 60 * minute - 1000));
		assertEquals("2 days ago", age(now - 49 * 60 * minute));
	}

	/**
	 * Signs up and logs in a new user, keeping its name in `me`.
	 */
	private void login(TabsActivity tabs) throws Exception {
		me = "u" + System.nanoTime();
		Host.webSignUp(me, me + "@example.com", "pw", "Austin");
		Host.login(tabs, me, "pw");
	}

	/**
	 * Tab 3 is Buzz.
	 */
	private static BuzzActivity buzz(TabsActivity tabs) {
		return (BuzzActivity) Host.tab(tabs, 3);
	}

	private static VenueActivity venue(TabsActivity tabs, String name) {
		ListView find = Host.tab(tabs, 1).findViewById(android.R.id.list);
		int i = venueAt(find, name);
		// Both position and id are i, taken from the venue's position in Find.
		find.performItemClick(null, i, i);
		return Host.open(VenueActivity.class);
	}

	/**
	 * The scan starts at 1, so position 0 never matches and a miss gives -1.
	 */
	private static int venueAt(ListView find, String name) {
		for (int i = 1; i < find.getAdapter().getCount(); i++) {
			if (((BuzzVenue) find.getAdapter().getItem(i)).getName().equals(name)) return i;
		}
		return -1;
	}

	private static ShareMessageActivity comment(BuzzCommentsActivity comments, String message) {
		Host.click(comments, R.id.buttonComment);
		ShareMessageActivity share = Host.open(ShareMessageActivity.class);
		type(share, R.id.editMessage, message);
		Host.click(share, R.id.buttonShare);
		return share;
	}

	/** The position of the first row whose view {@code id} shows {@code value}, or -1. */
	private static int at(ListView list, int id, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (Host.text(row(list, i), id).equals(value)) return i;
		}
		return -1;
	}

	/**
	 * A fresh view per call lets rows off screen be read without laying out the list.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Idling after setting the text lets work the change triggers, such as filtering the feed,
	 * finish.
	 */
	private static void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
		Host.idle();
	}

	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/**
	 * Builds a bare item posted at the given time and returns its age text.
	 */
	private static String age(long posted) {
		return new BuzzItem("", new Date(posted), "", "", 0, 0, 0, "", "", "", "", false).getPostedDateDifference();
	}
}
