package com.talriza.texasbbq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.talriza.texasbbq.data.DBAdapter;
import com.talriza.texasbbq.data.DBHelper;
import com.talriza.texasbbq.data.DBProcess;
import com.talriza.texasbbq.types.FinishableAnimationDrawable;
import com.google.android.gms.ads.AdRequest;

public class SplashActivity extends Activity {

	private FinishableAnimationDrawable animation = null;
	private MediaPlayer mp = null;
    private boolean isAnimationFinished = false;
    private boolean isTaskFinished = false;

    /**
     * Opening the tabs needs both the splash animation and ApplicationInitTask to be done. Each
     * one calls this when it ends, so whichever ends second starts TabsActivity. If only the
     * animation is done, the sound stops while the task keeps running.
     */
    private void checkFinished() {
    	if (isAnimationFinished && isTaskFinished) {
            if (mp != null) { mp.stop(); }
	        // The splash is finished so that Back from the tabs does not lead to it.
	        this.finish();
	        startActivity(new Intent(SplashActivity.this, TabsActivity.class));
        } else if (isAnimationFinished) {
        	if (mp != null) { mp.stop(); }
        }
    }
    
    private void setupAnimation() {
    	if (animation == null) {
	    	// Built once. When the last frame is shown, the flag is set and navigation is
	    	// attempted.
	    	animation = new FinishableAnimationDrawable((AnimationDrawable) 
	    			getResources().getDrawable(R.anim.splash)) {
	            @Override
                public void onAnimationFinish() {
                    isAnimationFinished = true;
	            	checkFinished();
                }
	    	};
    	}
    }
    
    private void setupAudio() {
    	// The completion listener releases the player as soon as the sound plays to its end, and
    	// clears the field so that no later stop reaches the released player.
    	if (mp == null) { mp = MediaPlayer.create(this, R.raw.sizzle); }
    	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    		public void onCompletion(MediaPlayer mp) {
    			mp.release();
    			SplashActivity.this.mp = null;
    		}
    	});
    }
    
	/**
	 * Clears the background drawable's callback so the drawable no longer refers to the view.
	 * Children are walked and removed only for views that are both a ViewGroup and an AdapterView.
	 */
	private void unbindDrawables(View view) {
	    if (view != null) {
		    if (view.getBackground() != null) {
		        view.getBackground().setCallback(null);
		    }
	        if (view instanceof ViewGroup && view instanceof AdapterView<?>) {        	    	 
	            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	                unbindDrawables(((ViewGroup) view).getChildAt(i));
	            }
	            ((ViewGroup) view).removeAllViews();
	        }
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mp != null) { mp.stop(); mp.release(); mp = null; }
		System.gc();

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mp != null) { mp.stop(); }
		unbindDrawables(findViewById(R.id.layoutMain));
		System.gc();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Builds a test ad request for the emulator; the request itself is not used.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        setContentView(R.layout.splash);
        setupAnimation();
        ImageView image = (ImageView)findViewById(R.id.imageAnimation);
		image.setBackgroundDrawable(animation);
		
		// code doesn't work inside of onCreate, only after
		image.post(new Runnable() {
            public void run() {
                animation.start();
            }
        });		
        // The data is loaded in the background by an AsyncTask, not here.
        new ApplicationInitTask().execute();

		setupAudio();
		mp.start();
	}

	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
	    // The animation pauses while the window has no focus and starts again when focus returns.
	    if (!hasFocus) {
	    	if (animation != null) {
	    		animation.stop();
	    	}
	    } else {
	    	if (animation != null) {
	    		animation.start();
	    	}
	    }
    }

	/** Initializes our database if not initialized. */
	private class ApplicationInitTask extends AsyncTask<Void, Void, Void> {

		/* Creates the database, then opens it and fetches the venues. */
		protected Void doInBackground(Void... unused) {
			
			DBHelper dbh = new DBHelper();
			try {
				// A failure while creating the database is only printed; the open and fetch below
				// still run.
				dbh.createDataBase();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			dbh.close();
			
			DBAdapter dba = null;
			try {
				// Here is where we open up our DB
					dba = new DBAdapter();
					dba.open();
					// Both flag values of the venue fetch run once here, and the returned values
					// are not kept.
					dba.fetchVenues(null, false);
					dba.fetchVenues(null, true);
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				if (dba != null) { dba.close(); }
			}
			return null;
		}

		/* Marks the task as finished, which opens the Tabs view once the
		 * splash animation has finished too.
		 */
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
        	SplashActivity.this.isTaskFinished = true;
        	// InitDBTask is started even when checkFinished has just finished this activity.
        	checkFinished();
            //database update here
            new InitDBTask().execute();
		}


	}
	
	/** Runs the database checks in the background. */
	private class InitDBTask extends AsyncTask<Void, Void, Void> {

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			DBProcess.checkForAllAsync();
			return null;
		}
		
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
		}


	}
	
	
}
