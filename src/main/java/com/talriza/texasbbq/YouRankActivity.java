/*
 * Shows the user's rank as a badge image when BuzzRanker has a drawable for the score in
 * YouProfileActivity.info, and as the text view otherwise. onCreate draws from whatever info is
 * already stored; each resume fetches the user info again, stores it in the shared static field
 * and redraws. The fetch runs as an AsyncTask that starts and stops TabsActivity's progress
 * indicator.
 */
package com.talriza.texasbbq;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talriza.texasbbq.data.WebServiceAdapter;
import com.talriza.texasbbq.types.BuzzRanker;
import com.talriza.texasbbq.types.BuzzUserInfo;

public class YouRankActivity extends Activity {

	
    private ImageView image = null;
    private TextView text = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.you_rank);
        
        this.text = (TextView)findViewById(R.id.textRank);
        
        this.image = (ImageView)findViewById(R.id.imageRank);
        
        // Draws at once from the info stored earlier, possibly by YouProfileActivity, before this
        // tab's own fetch finishes.
        setRankDrawable();
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// A new fetch starts on every resume.
    	InitUserInfoTask task = new InitUserInfoTask();
    	task.execute(new Void [] {});
    }
    
    
    private void setRankDrawable() {
    	
    	Drawable drawable = YouProfileActivity.info == null ? null : BuzzRanker.getRankDrawable(YouProfileActivity.info.getScore());
    	// Null info or a score with no drawable shows the text and hides the image; a badge does the reverse.
    	if (drawable == null) {
    		image.setVisibility(View.GONE);
    		text.setVisibility(View.VISIBLE);
    	} else {
    		text.setVisibility(View.GONE);
    		image.setVisibility(View.VISIBLE);
    		image.setImageDrawable(drawable);
    	}
    }
    
    private class InitUserInfoTask extends AsyncTask<Void, Void, BuzzUserInfo> {
        
    	@Override
    	protected void onCancelled() {
    		super.onCancelled();
    		
    		TabsActivity.stopProgress();
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		// Offline: cancel(true) makes onCancelled run instead of onPostExecute, so the shared
    		// info and the badge keep their previous state; the startProgress below is balanced by
    		// onCancelled's stopProgress.
    		if (!BuzzApp.isOnline()) {
    			BuzzApp.displayOfflineMessage();
    			this.cancel(true);
    		}

    		
    		TabsActivity.startProgress();
    	} 

		@Override
		protected BuzzUserInfo doInBackground(Void... params) {
			return BuzzApp.isUserLoggedIn() ? WebServiceAdapter.getUserInfo(BuzzApp.getLoggedInUser().getUserId()) : null;
		}
		
		@Override
		protected void onPostExecute(BuzzUserInfo result) {
			super.onPostExecute(result);
			
			TabsActivity.stopProgress();

			// Overwrites the shared field that YouProfileActivity also reads, even with null when
			// no user is logged in.
			YouProfileActivity.info = result;
			
			setRankDrawable();
		}
    }    

    
    
    
    
}
