package com.talriza.texasbbq.types;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

/**
 * Copies another animation's frames and calls onAnimationFinish once their summed durations have
 * passed after start.
 */
public abstract class FinishableAnimationDrawable extends AnimationDrawable {

	Handler handler;

	public FinishableAnimationDrawable(AnimationDrawable aniDrawable) {
		/* Add each frame to our animation drawable */
		for (int i = 0; i < aniDrawable.getNumberOfFrames(); i++) {
			this.addFrame(aniDrawable.getFrame(i), aniDrawable.getDuration(i));
		}
	}

	@Override
	public void start() {
		super.start();
		// The Handler binds to the calling thread's looper, so start needs a looper thread. The
		// callback is timed, not tied to frames, and is scheduled anew on each start, replacing
		// the one an earlier start scheduled.
		if (handler != null) handler.removeCallbacksAndMessages(null);
		handler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				onAnimationFinish();
			}
		};
		handler.postDelayed(r, getTotalFrameDuration());
	}

	/**
	 * A stopped animation does not finish: its callback is dropped, and the next start schedules
	 * it again.
	 */
	@Override
	public void stop() {
		super.stop();
		if (handler != null) handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Total in milliseconds, e.g. three 100 ms frames give 300.
	 */
	public int getTotalFrameDuration() {
		int iDuration = 0;
		for (int i = 0; i < this.getNumberOfFrames(); i++) {
			iDuration += this.getDuration(i);
		}
		return iDuration;
	}

	/* This method will be called on animation Finish */
	public abstract void onAnimationFinish();
}
