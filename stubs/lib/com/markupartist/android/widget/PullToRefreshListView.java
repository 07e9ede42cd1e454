/*
 * Stand-in for the pull-to-refresh list widget, which no registry serves. It is a ListView whose
 * row at position 0 is a refresh header: tapping the header, or pulling the list down past it from
 * the top, calls the OnRefreshListener once, and onRefreshComplete resets the header. A tap on the
 * header is not passed on as an item click.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {
	private static final String TAP_TO_REFRESH = "Tap or pull down to refresh";

	private final TextView header;
	private OnRefreshListener onRefreshListener = null;
	private boolean refreshing = false;
	private float downY = -1;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, 24, 0, 24);
		header.setTextColor(0xFF333333);
		header.setText(TAP_TO_REFRESH);
		addHeaderView(header, null, true);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setText(TAP_TO_REFRESH);
	}

	private void refresh() {
		if (!refreshing && onRefreshListener != null) {
			refreshing = true;
			header.setText("Loading…");
			onRefreshListener.onRefresh();
		}
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (position == 0) {
			refresh();
			return true;
		}
		return super.performItemClick(view, position, id);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (downY >= 0 && event.getY() - downY > header.getHeight()) {
				refresh();
			}
			downY = -1;
		}
		return super.onTouchEvent(event);
	}
}
