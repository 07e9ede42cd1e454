/*
 * Tests, under HostRunner, the three ways the share screen sends a venue on: a mail chooser, a
 * tweet page opened in BrowserActivity, and a Facebook post written in ShareMessageActivity. Each
 * test reaches ShareActivity through a venue list and that venue's Share row. It then clicks an
 * outlet and checks the intent that Host.started returns. Results from the chooser or the editor
 * are fed back with Robolectric's receiveResult, and the test then checks the toasts and the
 * progress bar. shareFromHome stores the tabs activity in a field, which the failure test reads
 * for its progress bar.
 */
package com.talriza.texasbbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.talriza.texasbbq.host.Host;
import com.talriza.texasbbq.host.HostRunner;
import com.talriza.texasbbq.types.BuzzVenue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class ShareJobsTest {
	/**
	 * Body expected for Lone Oak Barbecue in both the mail and the Facebook editor; unlike the
	 * tweet text it opens with a lead-in line and has no State or Rating line.
	 */
	private static final String MESSAGE = "Check out this barbecue joint:\n\nName: Lone Oak Barbecue\nAddress: 4410 Burnet Rd\n"
			+ "City: Austin\nPhone: (512) 555-0177\nHours: Tue-Sat 11-6\nSun 11-3";

	/**
	 * Set only by shareFromHome; stays null in tests that reach the share screen another way.
	 */
	private TabsActivity tabs;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void mailOpensAChooserForTheVenueDetails() {
		ShareActivity share = shareFromHome();
		Host.click(share, R.id.buttonMail);
		Intent chooser = Host.started();

		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send e-mail with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals("A barbecue joint worth a visit", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(MESSAGE, mail.getStringExtra(Intent.EXTRA_TEXT));
		// Handing RESULT_OK back as the chooser's answer is what makes the share screen show its
		// confirmation toast.
		shadowOf(share).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tweetOpensTheTweetPageWithThePicksDetailsAndRating() {
		Host.click(shareFromHome(), R.id.buttonTwitter);
		// The browser is built from the intent the tweet button started, so its "url" extra is the
		// one the share screen produced.
		BrowserActivity browser = Host.open(BrowserActivity.class, Host.started());

		// The text is form-encoded: spaces become +, newlines %0A, colons %3A and parentheses %28
		// and %29; the pick's rating 4.5 closes it.
		assertEquals("http://twitter.com/intent/tweet?text=Name%3A+Lone+Oak+Barbecue%0AAddress%3A+4410+Burnet+Rd"
				+ "%0ACity%3A+Austin%0AState%3A+TX%0APhone%3A+%28512%29+555-0177%0AHours%3A+Tue-Sat+11-6%0ASun+11-3"
				+ "%0ARating%3A+4.5", browser.getIntent().getStringExtra("url"));
		assertEquals("Tweet", ((TextView) browser.findViewById(R.id.textTitle)).getText().toString());
	}

	@Test
	public void tweetOfAVenueThatIsNoPickHasNoRating() {
		Activity find = Host.tab(Host.start(), 1);
		ListView list = find.findViewById(android.R.id.list);
		// Row 0 of Find is no venue; tapping it starts a new fetch, and idling lets that finish
		// before the venue rows are searched by name.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.idle();
		Host.click(share(find, "Back Porch Brisket"), R.id.buttonTwitter);
		String url = Host.started().getStringExtra("url");

		assertTrue(url, url.contains("?text=Name%3A+Back+Porch+Brisket%0A"));
		assertFalse(url, url.contains("Rating"));
	}

	@Test
	public void tweetKeepsAnAmpersandOfTheVenuesName() {
		// A suggestion built directly, with empty phone, hours and rating, so that its name can
		// carry an ampersand.
		BuzzVenue venue = new BuzzVenue("9", "", "Ribs & Links", "1 Main St", "Lockhart", "TX", 0, 0, "", "", BuzzVenue.SOURCE_TM_SUGGESTION, 0, "", "", "", "", "", "");
		ShareActivity share = Host.open(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("venue", venue));
		Host.click(share, R.id.buttonTwitter);

		// getQueryParameter decodes the url, so the whole name coming back shows the & was encoded
		// rather than splitting the query; empty phone and hours keep their labels, and no Rating
		// line is added.
		assertEquals("Name: Ribs & Links\nAddress: 1 Main St\nCity: Lockhart\nState: TX\nPhone: \nHours: \n",
				Uri.parse(Host.started().getStringExtra("url")).getQueryParameter("text"));
	}

	@Test
	public void facebookSignsInThenPostsTheEditedMessage() {
		ShareActivity share = shareFromHome();
		Host.click(share, R.id.buttonFacebook);
		Intent edit = Host.started();
		// The Facebook button first gets a session, as the token check below shows, then starts
		// the editor filled with MESSAGE.
		ShareMessageActivity editor = Host.open(ShareMessageActivity.class, edit);

		assertNotNull(Session.getAccessToken());
		EditText text = editor.findViewById(R.id.editMessage);
		assertEquals(MESSAGE, text.getText().toString());
		text.setText("Ribs on Burnet Rd");
		Host.click(editor, R.id.buttonShare);
		// The editor returns its text in the "message" extra; deliver hands that result to the
		// share screen, which posts it.
		assertEquals("Ribs on Burnet Rd", shadowOf(editor).getResultIntent().getStringExtra("message"));
		deliver(share, edit, editor);
		assertEquals("Message posted to Facebook.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookEditorRefusesAnEmptyMessageBackPostsNothingAndASessionSkipsSignIn() {
		ShareActivity share = shareFromHome();
		Host.click(share, R.id.buttonFacebook);
		// Token taken after the first sign-in; the second Facebook tap must leave it unchanged,
		// showing sign-in was skipped.
		String token = Session.getAccessToken();
		Intent edit = Host.started();
		ShareMessageActivity editor = Host.open(ShareMessageActivity.class, edit);
		((EditText) editor.findViewById(R.id.editMessage)).setText(" \n ");
		Host.click(editor, R.id.buttonShare);

		assertEquals("Message cannot be empty", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		Host.click(editor, R.id.buttonBack);
		deliver(share, edit, editor);
		// The single toast is the empty-message one: leaving with Back posts nothing.
		assertEquals(1, ShadowToast.shownToastCount());
		Host.click(share, R.id.buttonFacebook);
		Host.open(ShareMessageActivity.class, Host.started());
		assertEquals(token, Session.getAccessToken());
	}

	@Test
	public void facebookPostThatCannotGoThroughSaysSoAndStopsTheProgress() {
		ShareActivity share = shareFromHome();
		Host.click(share, R.id.buttonFacebook);
		Intent edit = Host.started();
		ShareMessageActivity editor = Host.open(ShareMessageActivity.class, edit);
		// The unedited message is shared, so the result carries text that would post.
		Host.click(editor, R.id.buttonShare);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The network is dropped only after the editor finished, so the failure comes at posting
		// time.
		shadowOf(cm).setActiveNetworkInfo(null);
		deliver(share, edit, editor);

		assertEquals(share.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(View.GONE, tabs.findViewById(R.id.progressBar).getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		// Clearing Session's static token makes an online post fail, giving the second, generic
		// message; both failures must hide the progress bar.
		ReflectionHelpers.setStaticField(Session.class, "accessToken", null);
		deliver(share, edit, editor);
		assertEquals("Unable to post to facebook.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, tabs.findViewById(R.id.progressBar).getVisibility());
	}

	private ShareActivity shareFromHome() {
		// Kept in the field so tests can read the tabs' progress bar.
		tabs = Host.start();
		HomeActivity home = (HomeActivity) tabs.getCurrentActivity();
		Host.click(home, R.id.buttonList);
		return share(home, "Lone Oak Barbecue");
	}

	/** Taps the venue's row in the screen's list, then the venue's Share row. */
	private static ShareActivity share(Activity screen, String name) {
		// Laying the list out gives it child views for getChildAt to return.
		ListView list = screen.findViewById(android.R.id.list);
		Host.layOut(list);
		// Starts at 1 because position 0 holds no BuzzVenue and the cast would fail; every
		// matching row is clicked, as the loop does not stop at a match.
		for (int i = 1; i < list.getCount(); i++) {
			if (name.equals(((BuzzVenue) list.getItemAtPosition(i)).getName())) {
				list.performItemClick(list.getChildAt(i), i, 0);
			}
		}
		Host.idle();
		// Clicking a row opens VenueActivity; its Share row then opens ShareActivity, which is
		// returned.
		Host.click(Host.open(VenueActivity.class), R.id.layoutShare);
		return Host.open(ShareActivity.class);
	}

	/**
	 * Passes the finished screen's result code and intent to the caller as its activity result,
	 * then idles so work started by that result completes.
	 */
	private static void deliver(Activity caller, Intent started, Activity finished) {
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		Host.idle();
	}
}
