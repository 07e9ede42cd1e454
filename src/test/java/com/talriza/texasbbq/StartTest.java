/*
 * Tests the start from SplashActivity to TabsActivity. Host.start must leave the tabs open with
 * four tabs and Home current, and no further activity queued. The splash may start the tabs only
 * after 500 ms have passed, and must have done so by 1.5 s. A sound shorter than the splash must
 * not make the later pause, stop and destroy fail once its player ends.
 */
package com.talriza.texasbbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.talriza.texasbbq.host.Host;
import com.talriza.texasbbq.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(HostRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void splashOpensTheTabsOnceWithHomeInThem() {
		TabsActivity tabs = Host.start();

		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertTrue(tabs.getCurrentActivity() instanceof HomeActivity);
		// A null next start shows the tabs were started only once.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aSizzleShorterThanTheSplashEndsQuietly() {
		// Every sound lasts 100 ms with no preparation delay, so it ends long before the two idled
		// seconds are over.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// As on a device, a call to a released player throws.
		shadowOf((MediaPlayer) ReflectionHelpers.getField(splash.get(), "mp")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// After two seconds the sound has ended and the splash has started the tabs; the teardown
		// then runs against a player in that state, where an invalid call would throw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		splash.pause().stop().destroy();

		assertEquals(TabsActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void splashWaitsForItsAnimation() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Half a second is not enough for the animation, so nothing may have started yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertNull(shadowOf(splash).getNextStartedActivity());
		// One more second, 1.5 s in all, must be enough.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(TabsActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
