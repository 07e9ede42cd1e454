package com.talriza.texasbbq.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Host glue: Robolectric's own tab shadows never start a tab's activity. These let the real
 * TabHost, TabSpec, TabActivity and ActivityGroup code run, and start each tab's activity as a
 * child of the tab activity, as the device's LocalActivityManager does.
 */
public class TabShadows {

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		@RealObject
		private LocalActivityManager realObject;
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
		private ActivityController<? extends Activity> current = null;
		private boolean resumed = false;

		/**
		 * Starts the child once per id, or resumes the one started before; the child shown before
		 * is paused. As on a device, a child is resumed only while the group is resumed (one
		 * started during the group's onCreate is resumed by the group's onResume). The child's
		 * window is not made visible: the TabHost shows its content.
		 */
		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> next = started.get(id);
			if (resumed && current != null && current != next) {
				current.pause();
			}
			if (next == null) {
				Activity parent = ReflectionHelpers.getField(realObject, "mParent");
				Class<? extends Activity> type = (Class<? extends Activity>) parent.getClassLoader().loadClass(intent.getComponent().getClassName());
				next = Robolectric.buildActivity(type, intent);
				shadowOf(next.get()).setParent(parent);
				started.put(id, next);
				next.create().start().postCreate(null);
				if (resumed) {
					next.resume();
				}
			} else if (resumed && next != current) {
				next.resume();
			}
			current = next;
			return next.get().getWindow();
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (current != null) {
				current.resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			if (current != null) {
				current.pause();
			}
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = started.get(id);
			return controller == null ? null : controller.get();
		}
	}
}
