/*
 * Prints, rather than asserts, what a user sees after launch: the tab labels, the home screen's
 * text and whether the ad banner is visible, then the rows of the home picks list and of the Find
 * list.
 */
package com.talriza.texasbbq;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;

import com.talriza.texasbbq.host.Host;
import com.talriza.texasbbq.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start: runs the app from its launcher in Robolectric, with the server replacement, and
 * prints what the user sees. Run it with the README's start command.
 */
@RunWith(HostRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.setUp();
		TabsActivity tabs = Host.start();
		TabWidget widget = tabs.getTabWidget();
		StringBuilder labels = new StringBuilder();
		// Labels are gathered from each tab view in tab order.
		for (int i = 0; i < widget.getTabCount(); i++) {
			labels.append(Host.texts(widget.getChildTabViewAt(i)));
		}
		System.out.println("Tabs:" + labels);
		Activity home = tabs.getCurrentActivity();
		System.out.println("Home (" + home.getClass().getSimpleName() + "):" + Host.texts(home.getWindow().getDecorView()));
		System.out.println("Banner shown: " + (tabs.findViewById(R.id.imageAd).getVisibility() == View.VISIBLE));

		// The list button switches home to its list view of the picks.
		Host.click(home, R.id.buttonList);
		System.out.println("Home list, the picks, best rated first:");
		rows(home);
		Activity find = Host.tab(tabs, 1);
		System.out.println("Find, the synced venues and Foursquare's, nearest first:");
		rows(find);
	}

	private static void rows(Activity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		Host.layOut(list);
		// getChildCount counts only the laid-out rows, so a long list prints just what fits on
		// screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  " + Host.texts(list.getChildAt(i)));
		}
	}
}
