/*
 * Touch listener that turns a press and release into a swipe direction. It stores the down
 * position on ACTION_DOWN, and on ACTION_UP compares the displacement with MIN_DISTANCE. It then
 * calls one of the four direction methods, which pass the rounded down position to the
 * OnFlingListener. The horizontal test runs first, so a diagonal swipe that passes on both axes is
 * reported only as horizontal.
 */
package com.talriza.texasbbq.types;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class FlingGestureDetector implements View.OnTouchListener {
	/**
	 * Distance in the view's touch coordinates that the displacement must strictly exceed, so a
	 * move of exactly 100 does not count.
	 */
	static final int MIN_DISTANCE = 100;
	static final String logTag = "FlingGestureDetector";
	private float downX, downY, upX, upY;
	private OnFlingListener listener;

	public FlingGestureDetector(OnFlingListener listener) {
		this.listener = listener;
	}

	public void onRightToLeftFling() {
		Log.i(logTag, "RightToLeftFling!");
		// Passes where the swipe started, not where it ended.
		listener.onRightToLeftFling(Math.round(downX), Math.round(downY));
	}

	public void onLeftToRightFling() {
		Log.i(logTag, "LeftToRightFling!");
		listener.onLeftToRightFling(Math.round(downX), Math.round(downY));
	}
	
	public void onTopToBottomFling() {
		Log.i(logTag, "onTopToBottomFling!");
		listener.onTopToBottomFling(Math.round(downX), Math.round(downY));
	}
	
	public void onBottomToTopFling() {
		Log.i(logTag, "onBottomToTopFling!");
		listener.onBottomToTopFling(Math.round(downX), Math.round(downY));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				downY = event.getY();
				// Consuming ACTION_DOWN is what makes Android deliver the matching ACTION_UP to
				// this listener.
				return true;
			}
			case MotionEvent.ACTION_UP: {
				upX = event.getX();
				upY = event.getY();
	
				// Down minus up, so a positive deltaX means the finger moved left. For example,
				// down at x 300 and up at x 150 gives 150, which exceeds 100 and is reported as
				// right-to-left.
				float deltaX = downX - upX;
				float deltaY = downY - upY;
	
				// swipe horizontal?
				if(Math.abs(deltaX) > MIN_DISTANCE) {
					// left or right
					if(deltaX < 0) {
						this.onLeftToRightFling();
						return true;
					}
					if(deltaX > 0) {
						this.onRightToLeftFling();
						return true;
					}
				} else {
					Log.i(logTag, "Fling was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
				}
				
				// swipe vertical?
				if(Math.abs(deltaY) > MIN_DISTANCE) {
					// up or down
					if(deltaY < 0) {
						this.onTopToBottomFling();
						return true;
					}
					if(deltaY > 0) {
						this.onBottomToTopFling();
						return true;
					}
				} else {
					Log.i(logTag, "Fling was only " + Math.abs(deltaY) + " long, need at least " + MIN_DISTANCE);
				}
				
				// no movement was detected
				return false;
			}
		}
		// Other actions such as ACTION_MOVE and ACTION_CANCEL are not consumed.
		return false;
	}

}
