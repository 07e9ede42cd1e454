package com.talriza.texasbbq;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talriza.texasbbq.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher in Robolectric, with the server replacement, and
 * prints what the user sees. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.setUp();
		TabsActivity tabs = Host.start();
		TabWidget widget = tabs.getTabWidget();
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < widget.getTabCount(); i++) {
			labels.append(texts(widget.getChildTabViewAt(i)));
		}
		System.out.println("Tabs:" + labels);
		Activity home = tabs.getCurrentActivity();
		System.out.println("Home (" + home.getClass().getSimpleName() + "):" + texts(home.getWindow().getDecorView()));
		System.out.println("Banner shown: " + (tabs.findViewById(R.id.imageAd).getVisibility() == View.VISIBLE));

		Host.click(home, R.id.buttonList);
		System.out.println("Home list, the picks, best rated first:");
		rows(home);
		Activity find = Host.tab(tabs, 1);
		ListView list = find.findViewById(android.R.id.list);
		Host.layOut(list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.idle();
		System.out.println("Find, after tapping its refresh row: the synced venues and Foursquare's, nearest first:");
		rows(find);
	}

	private static void rows(Activity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		Host.layOut(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  " + texts(list.getChildAt(i)));
		}
	}

	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return " [" + ((TextView) view).getText() + "]";
		}
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
