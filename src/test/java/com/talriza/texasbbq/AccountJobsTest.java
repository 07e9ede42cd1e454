/*
 * Runs account flows through the app's own activities under HostRunner, with Host starting the
 * app, logging in, driving the site's web pages and idling background work. The tests cover site
 * login and sign-up, the profile figures and logout, photo upload and its failure paths, deleting
 * history by swipe, rank badges, refused login tokens, actions that need a login, and the Facebook
 * logout button. Tests that change data sign up a fresh user whose name comes from
 * System.nanoTime, so they don't clash with the site's existing accounts or with each other.
 */
package com.talriza.texasbbq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.Session;
import com.talriza.texasbbq.data.WebServiceAdapter;
import com.talriza.texasbbq.host.Host;
import com.talriza.texasbbq.host.HostRunner;
import com.talriza.texasbbq.types.BuzzRanker;

import drupal.interaction.DrupalInteractionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

@RunWith(HostRunner.class)
public class AccountJobsTest {
	// A 3 x 2 PNG.
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGM4YSQHQQxwFgBFsAaRPJvyMgAAAABJRU5ErkJggg==");

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void loginThroughTheSitesPageShowsTheProfile() throws Exception {
		// Host.login hands back the You tab, whose current child activity is the profile screen
		// after a successful login.
		Activity profile = Host.login(Host.start(), "pitpete", "brisket1").getCurrentActivity();

		assertEquals("Pete Alvarado", Host.text(profile, R.id.textName));
		assertTrue(BuzzApp.isUserLoggedIn());
	}

	@Test
	public void anAccountMadeOnTheSignUpPageLogsIn() throws Exception {
		TabsActivity tabs = Host.start();
		// Tab 2 is the You tab; while logged out its current child holds the sign-up and login
		// buttons.
		YouActivity you = (YouActivity) Host.tab(tabs, 2);
		Host.click(you.getCurrentActivity(), R.id.buttonSignup);
		// The sign-up page is started through the You activity, so its shadow holds the intent
		// that is replayed into DrupalInteractionActivity.
		ShadowActivity host = Shadow.extract(you);
		Intent intent = host.getNextStartedActivity();
		Activity page = Host.open(DrupalInteractionActivity.class, intent);
		assertEquals(Host.SITE + "/wp-login.php?action=register", shadowOf(Host.webPage(page)).getLastLoadedUrl());

		// The nanoTime suffix keeps each new account distinct from those made by earlier runs
		// against the same site.
		String user = "u" + System.nanoTime();
		Host.webSignUp(user, user + "@example.com", "pw1", "Lockhart");
		page.onBackPressed();
		// Robolectric doesn't route a finished page's result back to its starter, so receiveResult
		// hands it to the You tab as the system would.
		host.receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		Activity profile = Host.login(tabs, user, "pw1").getCurrentActivity();

		assertEquals(user, Host.text(profile, R.id.textName));
		// The city typed at sign-up comes back on the profile.
		assertEquals("Lockhart", Host.text(profile, R.id.textCity));
	}

	@Test
	public void profileShowsTheSitesFiguresAndLogsOut() throws Exception {
		TabsActivity tabs = Host.start();
		Activity profile = Host.login(tabs, "pitpete", "brisket1").getCurrentActivity();

		assertEquals("Austin", Host.text(profile, R.id.textCity));
		// Figures of an existing account; a fresh user who checks in once gets the same line in
		// BuzzJobsTest, so one check-in at one place scores 8.
		assertEquals("1 places, 1 checkins = 8 total score", Host.text(profile, R.id.textRank));
		// With no uploaded photo, the avatar is still the bundled default resource.
		assertEquals(R.drawable.avatar, shadowOf(((ImageView) profile.findViewById(R.id.imageAvatar)).getDrawable()).getCreatedFromResId());
		// Without an open Facebook session the Facebook logout button stays hidden; the session
		// test below shows the other case.
		assertEquals(View.GONE, profile.findViewById(R.id.buttonLogoutFacebook).getVisibility());
		Host.click(profile, R.id.buttonLogout);

		assertFalse(BuzzApp.isUserLoggedIn());
		// Logout also drops the web login token, not only the app's user.
		assertNull(DrupalInteractionActivity.getLoginToken(profile));
		assertTrue(profile.findViewById(R.id.buttonLogin).isShown());
	}

	@Test
	public void aPickedPhotoIsUploadedAndShown() throws Exception {
		TabsActivity tabs = Host.start();
		// A fresh user, so the upload doesn't replace the photo of a shared account.
		String user = freshUser();
		Activity profile = Host.login(tabs, user, "pw1").getCurrentActivity();
		profile.findViewById(R.id.imageAvatar).performClick();
		// The avatar click leads to the gallery screen, whose onCreate at once starts the
		// ACTION_PICK intent checked next.
		Activity gallery = Host.open(YouProfileGalleryActivity.class);
		Intent pick = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		Uri image = Uri.parse("content://media/external/images/media/7");
		shadowOf(gallery.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(PNG));
		// The picker never shows: the content URI is backed by the test PNG through the shadow
		// resolver, and the pick result is delivered directly, which runs onActivityResult and
		// starts the upload task.
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		// Lets the upload's background and post-execute steps run before the checks.
		Host.idle();

		assertTrue(gallery.isFinishing());
		String id = BuzzApp.getLoggedInUser().getUserId();
		// The site stores the upload under the user id with a .jpg name, and the stored bytes
		// equal the picked bytes exactly.
		assertArrayEquals(PNG, new URL(Host.SITE + "/apps/bbq/photos/" + id + ".jpg").openStream().readAllBytes());
		// A width of 3 shows the profile now holds the decoded upload instead of the default
		// avatar.
		assertEquals(3, photoWidth(profile));
		Host.click(profile, R.id.buttonLogout);
		// After logout and a fresh login the width is still 3, so the photo outlives the session.
		assertEquals(3, photoWidth(Host.login(tabs, user, "pw1").getCurrentActivity()));
	}

	@Test
	public void historyDeletesASwipedItemOnlyOnYes() throws Exception {
		YouActivity you = Host.login(Host.start(), freshUser(), "pw1");
		String id = BuzzApp.getLoggedInUser().getUserId();
		// Posts go straight through the web service; history lists newest first, so row 0 is the
		// second post.
		WebServiceAdapter.setBuzz(id, "first brisket", "", "");
		WebServiceAdapter.setBuzz(id, "second brisket", "", "");
		ListView list = Host.tab(you, 1).findViewById(android.R.id.list);
		Host.layOut(list);
		assertEquals("second brisket", Host.text(list.getChildAt(0), R.id.textMessage));

		Host.swipe(list, 0);
		// Answering No to the swipe's confirmation leaves both items.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, list.getAdapter().getCount());
		Host.swipe(list, 0);
		answer(DialogInterface.BUTTON_POSITIVE);

		Host.layOut(list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("first brisket", Host.text(list.getChildAt(0), R.id.textMessage));
		// The deletion reached the site too, as the single item read back from the web service
		// shows.
		assertEquals("first brisket", WebServiceAdapter.getBuzzForUser(id).get(0).getMessage());
		assertEquals(1, WebServiceAdapter.getBuzzForUser(id).size());
	}

	@Test
	public void rankShowsTheBadgeOnceTheScoreReachesOne() throws Exception {
		YouActivity you = Host.login(Host.start(), freshUser(), "pw1");
		Activity rank = Host.tab(you, 3);
		// A fresh account scores 0, so only the rank text shows and no badge, matching the 0 case
		// of the threshold test.
		assertTrue(rank.findViewById(R.id.textRank).isShown());
		assertFalse(rank.findViewById(R.id.imageRank).isShown());

		// One check-in lifts the score to 8, as on the profile, which the badge below shows as the
		// enthusiast rank.
		WebServiceAdapter.setBuzz(BuzzApp.getLoggedInUser().getUserId(), "", "4e5b1f0a1d41c8f0a0000001", "Pecan Pit Smokehouse");
		// Leaving the tab and coming back refreshes the rank screen; `rank` still points at the
		// same activity, so the tab reuses it.
		Host.tab(you, 0);
		Host.tab(you, 3);

		ImageView badge = rank.findViewById(R.id.imageRank);
		assertTrue(badge.isShown());
		assertEquals(R.drawable.rank_enthusiast, shadowOf(badge.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aWrongLoginAfterALogoutIsAbandonedAndLeavesTheUserOut() throws Exception {
		TabsActivity tabs = Host.start();
		// Logging in and then out first means the failed attempt starts from a session that has
		// just ended.
		Host.click(Host.login(tabs, "pitpete", "brisket1").getCurrentActivity(), R.id.buttonLogout);
		Activity profile = Host.login(tabs, "pitpete", "wrong").getCurrentActivity();

		// A wrong password surfaces as an abandoned login with this toast, not as a login error.
		assertEquals("User abandoned the login attempt", ShadowToast.getTextOfLatestToast());
		assertFalse(BuzzApp.isUserLoggedIn());
		assertTrue(profile.findViewById(R.id.buttonLogin).isShown());
	}

	@Test
	public void aTokenTheSiteRefusesFailsTheLoginUntilTheUserLogsInAgain() throws Exception {
		YouActivity you = (YouActivity) Host.tab(Host.start(), 2);
		Host.click(you.getCurrentActivity(), R.id.buttonLogin);
		Activity login = Host.open(DrupalInteractionActivity.class, Shadow.<ShadowActivity>extract(you).getNextStartedActivity());
		// Ends the login page with a token the site refuses, without going through the web form.
		Host.loginPageFinished(login, "tm_visitor=expired");

		// The login screen stays open, shows the failure toast and keeps no token, so a later web
		// login on the same screen still succeeds.
		assertFalse(login.isFinishing());
		assertEquals(login.getString(R.string.error_login_failed), ShadowToast.getTextOfLatestToast());
		assertNull(DrupalInteractionActivity.getLoginToken(login));
		assertFalse(BuzzApp.isUserLoggedIn());
		Host.webLogin(login, "pitpete", "brisket1");
		assertTrue(login.isFinishing());
		assertEquals("Pete Alvarado", BuzzApp.getLoggedInUser().getName());
	}

	@Test
	public void everyLoginFirstBranchOpensTheLoginScreen() throws Exception {
		// Four actions need a login: a venue check-in, posting buzz, commenting and adding a
		// venue; each must open the login screen while logged out.
		TabsActivity tabs = Host.start();
		Host.click(tabs.getCurrentActivity(), R.id.buttonList);
		ListView picks = tabs.getCurrentActivity().findViewById(android.R.id.list);
		Host.layOut(picks);
		picks.performItemClick(picks.getChildAt(1), 1, 0);
		Host.click(Host.open(VenueActivity.class), R.id.buttonCheckin);
		openedLogin();
		Activity buzz = Host.tab(tabs, 3);
		Host.click(buzz, R.id.buttonPost);
		openedLogin();
		ListView items = buzz.findViewById(android.R.id.list);
		Host.layOut(items);
		items.performItemClick(items.getChildAt(0), 0, 0);
		Host.click(Host.open(BuzzCommentsActivity.class), R.id.buttonComment);
		openedLogin();
		Activity find = Host.tab(tabs, 1);
		Host.click(find, R.id.imageAddVenue);
		// Only this last login screen is completed; the earlier ones are left open.
		Activity login = openedLogin();

		Host.webLogin(login, "ribqueen", "ribs2012");
		assertTrue(login.isFinishing());
		assertEquals("Marisol Vega", BuzzApp.getLoggedInUser().getName());
		// Once logged in, the same add-venue button leads to VenueAddActivity instead of the login
		// screen.
		Host.click(find, R.id.imageAddVenue);
		Host.open(VenueAddActivity.class);
	}

	@Test
	public void facebookLogoutShowsOnlyWithASessionAndEndsIt() throws Exception {
		// Opening a Facebook session before login makes the profile show the Facebook logout
		// button.
		Session.open();
		Activity profile = Host.login(Host.start(), "pitpete", "brisket1").getCurrentActivity();
		View logout = profile.findViewById(R.id.buttonLogoutFacebook);
		assertTrue(logout.isShown());

		logout.performClick();

		// The click clears the session's token and hides the button again.
		assertNull(Session.getAccessToken());
		assertEquals(View.GONE, logout.getVisibility());
	}

	@Test
	public void aCancelledOrFailedUploadKeepsThePhoto() throws Exception {
		Activity profile = Host.login(Host.start(), freshUser(), "pw1").getCurrentActivity();
		profile.findViewById(R.id.imageAvatar).performClick();
		Activity gallery = Host.open(YouProfileGalleryActivity.class);
		// A cancelled pick with no data ends the gallery screen without starting an upload.
		shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(gallery.isFinishing());
		profile.findViewById(R.id.imageAvatar).performClick();
		gallery = Host.open(YouProfileGalleryActivity.class);
		Uri broken = Uri.parse("content://media/external/images/media/8");
		// This stream throws on its first read, so the copy loop fails inside doInBackground and
		// the task returns null.
		shadowOf(gallery.getContentResolver()).registerInputStream(broken, new InputStream() {
			public int read() throws IOException {
				throw new IOException("unreadable");
			}
		});
		shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(broken));
		Host.idle();

		assertTrue(gallery.isFinishing());
		// The error toast shows and the avatar stays the default resource.
		assertEquals(gallery.getString(R.string.error_uploading_photo), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.avatar, shadowOf(((ImageView) profile.findViewById(R.id.imageAvatar)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void badgesFollowTheScoreThresholds() {
		// Pairs of score and expected resource id, where 0 means no badge; zero and negative
		// scores both give none, and 1 and 4 share a band.
		int[][] cases = {{0, 0}, {-3, 0}, {1, R.drawable.rank_casual_enthusiast}, {4, R.drawable.rank_casual_enthusiast},
				{5, R.drawable.rank_enthusiast}, {72, R.drawable.rank_rib_wizard}, {199, R.drawable.rank_guru}, {250, R.drawable.rank_oracle}};
		for (int[] c : cases) {
			Drawable badge = BuzzRanker.getRankDrawable(c[0]);
			// The score goes into the message so a failing case names itself; a null badge maps to
			// 0 so the no-badge rows compare.
			assertEquals("score " + c[0], c[1], badge == null ? 0 : shadowOf(badge).getCreatedFromResId());
		}
	}

	/**
	 * Opens the DrupalInteractionActivity just started and checks its action extra is login, which
	 * is how each gated action reaches the login flow.
	 */
	private static Activity openedLogin() {
		Activity login = Host.open(DrupalInteractionActivity.class);
		assertEquals("login", login.getIntent().getStringExtra("action"));
		return login;
	}

	/**
	 * Signs up a new web account with password pw1 and city Austin.
	 */
	private static String freshUser() throws Exception {
		String user = "u" + System.nanoTime();
		Host.webSignUp(user, user + "@example.com", "pw1", "Austin");
		return user;
	}

	/**
	 * The cast needs the avatar to hold a BitmapDrawable, which a decoded upload gives.
	 */
	private static int photoWidth(Activity profile) {
		return ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imageAvatar)).getDrawable()).getBitmap().getWidth();
	}

	/**
	 * Presses a button on the newest alert dialog, then idles so the work it starts finishes
	 * before the checks.
	 */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Host.idle();
	}
}
