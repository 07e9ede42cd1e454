/*
 * Builds a tab host with four tabs (profile, history, starred, rank), each showing an activity
 * started from an intent, and hides ads and stops their rotation through TabsActivity each time it
 * resumes. Tab activities start other activities through startChildActivity, which records the
 * calling tab under its request code. onActivityResult then hands the result to that tab's
 * childActivityCompleted and drops the record.
 */
package com.talriza.texasbbq;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

public class YouActivity extends TabActivity {

	private static final String TAG = "YouActivity";
	
	/**
	 * Holds the pending request codes, each mapped to the tab activity that asked for it; a new
	 * start with a code already present replaces the earlier caller, so only the latest caller for
	 * a code gets its result.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, IChildActivityInvokingActivity> runningActivities = new HashMap<>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        setContentView(R.layout.you);
        
        TabHost tabs = getTabHost();
        TabHost.TabSpec tabProfile = tabs.newTabSpec(getString(R.string.profile));
        tabProfile.setContent(new Intent(this, YouProfileActivity.class));
        tabProfile.setIndicator(getString(R.string.profile));
        tabs.addTab(tabProfile);
        
        TabHost.TabSpec tabHistory = tabs.newTabSpec(getString(R.string.history));
        tabHistory.setContent(new Intent(this, YouHistoryActivity.class));
        tabHistory.setIndicator(getString(R.string.history));
        tabs.addTab(tabHistory);

        TabHost.TabSpec tabStarred = tabs.newTabSpec(getString(R.string.starred));
        tabStarred.setContent(new Intent(this, YouStarredActivity.class));
        tabStarred.setIndicator(getString(R.string.starred));
        tabs.addTab(tabStarred);

        TabHost.TabSpec tabRank = tabs.newTabSpec(getString(R.string.rank));
        tabRank.setContent(new Intent(this, YouRankActivity.class));
        tabRank.setIndicator(getString(R.string.rank));
        tabs.addTab(tabRank);
    
        // Index 0 is the first tab added, so the profile tab is shown first.
        tabs.setCurrentTab(0);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	TabsActivity.hideAdMob();
    	TabsActivity.stopAdRotation();
    }

    
    public void startChildActivity(Intent intent, int requestCode, IChildActivityInvokingActivity invokingActivity) {
    	// Runtime check: Are we already running a child activity?
    	if (this.runningActivities.containsKey(Integer.valueOf(requestCode))) {
    		this.runningActivities.remove(requestCode);
    	}
    	
    	// The caller is recorded before startActivityForResult, so the record exists when the
    	// result arrives; if no activity matches the intent, the catch branch removes it so a
    	// later result with this code is not sent to this caller.
    	try {
    		// Attempt starting the process
    		this.runningActivities.put(requestCode, invokingActivity);
    		startActivityForResult(intent, requestCode);
    		
    	} catch (ActivityNotFoundException e) {
    		// Rollback
    		this.runningActivities.remove(requestCode);
    	}
    }

    
 	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		super.onActivityResult(requestCode, resultCode, data);
 		
 		// Results for codes not recorded here stop after the super call; the entry is removed
 		// before the callback, so a callback that starts a new child with the same code keeps that
 		// new record.
 		if (this.runningActivities.containsKey(requestCode)) {
 			IChildActivityInvokingActivity invokingActivity = this.runningActivities.get(requestCode);
 			this.runningActivities.remove(requestCode);
 			invokingActivity.childActivityCompleted(requestCode, resultCode, data);
 		}
 	}

}
