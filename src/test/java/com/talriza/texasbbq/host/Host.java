package com.talriza.texasbbq.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.talriza.texasbbq.FindActivity;
import com.talriza.texasbbq.SplashActivity;
import com.talriza.texasbbq.TabsActivity;
import com.talriza.texasbbq.YouActivity;
import com.talriza.texasbbq.data.DBAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import stubserver.SiteServer;

/**
 * Plays the device's and the user's part around the app under Robolectric: sound, location,
 * AsyncTasks, starting the activities the app asks for, and the web page of the login.
 */
public final class Host {
	public static final String SITE = "https://www.smokehouse-portal.example";
	/** The sample location the server replacement's venues lie around. */
	public static final double LATITUDE = 30.2672, LONGITUDE = -97.7431;

	private Host() {
	}

	/**
	 * A fresh device: the server replacement runs, AsyncTasks run in place, the sound has media
	 * info, location is allowed and fixed at the sample location, and the app's statics are as in
	 * a new process.
	 */
	public static void setUp() throws Exception {
		SiteServer.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = app.getSystemService(LocationManager.class);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LATITUDE);
		fix.setLongitude(LONGITUDE);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);

		ReflectionHelpers.setStaticField(DBAdapter.class, "allVenues", new ArrayList<>());
		ReflectionHelpers.setStaticField(DBAdapter.class, "tmVenues", new ArrayList<>());
		ReflectionHelpers.setStaticField(FindActivity.class, "venues", new ArrayList<>());
		ReflectionHelpers.setStaticField(TabsActivity.class, "progressCount", 0);
		ReflectionHelpers.setStaticField(TabsActivity.class, "location", null);
		ReflectionHelpers.setStaticField(Session.class, "accessToken", null);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app from its launcher: the splash plays, then the tabs open with Home in them. */
	public static TabsActivity start() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		splash.pause().stop().destroy();
		return open(TabsActivity.class, next);
	}

	/** Shows the activity the app started last, as the device does. */
	public static <T extends Activity> T open(Class<T> type) {
		return open(type, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
		}
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Taps a tab and returns the activity it shows. */
	public static Activity tab(android.app.TabActivity tabs, int index) {
		tabs.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
		idle();
		return tabs.getCurrentActivity();
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Lays a view out on a phone-sized screen, so that its rows have positions. */
	public static void layOut(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	/** The intent of the activity the app started last. */
	public static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A left-to-right swipe across the middle of the row at {@code position} (or below the last row). */
	public static void swipe(ListView list, int position) {
		layOut(list);
		int y = position < list.getChildCount() ? (list.getChildAt(position).getTop() + list.getChildAt(position).getBottom()) / 2 : 790;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, y, 0));
		idle();
	}

	/** The web page that the login and sign-up screen shows. */
	public static WebView webPage(Activity page) {
		return (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/** The texts that a view shows, in order, each in brackets. */
	public static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return " [" + ((TextView) view).getText() + "]";
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	/**
	 * The browser's part of the web login: posts the form to the site, keeps the cookie it sets
	 * and tells the login page that it finished loading.
	 */
	public static void webLogin(Activity login, String user, String password) throws Exception {
		String cookie = post("/wp-login.php", "log=" + encode(user) + "&pwd=" + encode(password));
		loginPageFinished(login, cookie == null ? null : cookie.split(";")[0]);
	}

	/** The browser keeps the site's cookie (none when null) and the login page finishes loading. */
	public static void loginPageFinished(Activity login, String cookie) {
		if (cookie != null) {
			CookieManager.getInstance().setCookie(SITE, cookie);
		}
		WebView page = webPage(login);
		shadowOf(page).getWebViewClient().onPageFinished(page, SITE + "/wp-login.php");
		idle();
	}

	/** The browser's part of the sign-up page: posts the form to the site. */
	public static void webSignUp(String user, String email, String password, String city) throws Exception {
		post("/wp-login.php?action=register", "user_login=" + encode(user) + "&user_email=" + encode(email)
				+ "&user_pass=" + encode(password) + "&city=" + encode(city) + "&state=TX");
	}

	/**
	 * Logs in from the You tab's profile screen, as a user does through the site's login page,
	 * and delivers the login screen's result back to the tab.
	 */
	public static YouActivity login(TabsActivity tabs, String user, String password) throws Exception {
		YouActivity you = (YouActivity) tab(tabs, 2);
		click(you.getCurrentActivity(), com.talriza.texasbbq.R.id.buttonLogin);
		ShadowActivity host = Shadow.extract(you);
		Intent intent = host.getNextStartedActivity();
		Activity login = open(drupal.interaction.DrupalInteractionActivity.class, intent);
		webLogin(login, user, password);
		if (!login.isFinishing()) {
			login.onBackPressed();
		}
		host.receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		idle();
		return you;
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static String post(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(SITE + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		connection.getInputStream().readAllBytes();
		return connection.getHeaderField("Set-Cookie");
	}
}
