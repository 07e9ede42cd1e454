/*
 * Callbacks for the four swipe directions, each given the rounded coordinates where the swipe
 * began.
 */
package com.talriza.texasbbq.types;

public interface OnFlingListener {
	public void onRightToLeftFling(int x, int y);
	public void onLeftToRightFling(int x, int y);
	public void onTopToBottomFling(int x, int y);
	public void onBottomToTopFling(int x, int y);
}
