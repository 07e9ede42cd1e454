/*
 * Lists the logged-in user's buzz items from a static ArrayList and reloads it from
 * WebServiceAdapter each time the activity resumes. A left-to-right fling asks for confirmation,
 * then deletes the item under the fling point on the server, and removes it from the adapter only
 * when the server reports success. YouProfileActivity also fills the same static list through
 * initBuzz. The load and delete run as AsyncTasks that start and stop TabsActivity's progress
 * indicator; onDestroy cancels the ones still referenced.
 */
package com.talriza.texasbbq;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.talriza.texasbbq.data.WebServiceAdapter;
import com.talriza.texasbbq.types.BuzzItem;
import com.talriza.texasbbq.types.BuzzItemAdapter;
import com.talriza.texasbbq.types.FlingGestureDetector;
import com.talriza.texasbbq.types.OnFlingListener;

import java.util.ArrayList;

public class YouHistoryActivity extends ListActivity implements OnFlingListener { 

	/**
	 * Static, so its contents outlive any one instance and are shared with every caller of
	 * initBuzz; the adapter is built on this same list object.
	 */
	private static ArrayList<BuzzItem> buzz = new ArrayList<>();
	
    private InitUserBuzzTask initUserBuzzTask = null;
    private DeleteBuzzItemTask deleteBuzzTask = null;
    private ListView list = null;
    private BuzzItemAdapter adapter = null;

    /**
     * Clears and refills the existing list rather than assigning a new one, so the object passed
     * to the adapter in onCreate keeps holding the data; it does not notify the adapter, so
     * callers that need the list redrawn call notifyDataSetChanged themselves.
     */
    public static void initBuzz(ArrayList<BuzzItem> buzz) {
    	YouHistoryActivity.buzz.clear();
    	YouHistoryActivity.buzz.addAll(buzz);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.you_history);
        
        this.list = getListView();
        this.list.setOnTouchListener(new FlingGestureDetector(this));
        
        this.adapter = new BuzzItemAdapter(this, R.layout.buzz_list_row, buzz);
        
        
        this.list.setAdapter(this.adapter);
        
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// A load still running is cancelled before a new one starts, so an older result cannot
    	// land after the newer one.
    	if (this.initUserBuzzTask != null)
    	{
    		this.initUserBuzzTask.cancel(true);
    	}
    	
    	this.initUserBuzzTask = new InitUserBuzzTask();
    	this.initUserBuzzTask.execute( new Void [] {});
    }


    @Override
    protected void onDestroy() {
    	super.onDestroy();

    	if (this.initUserBuzzTask != null)
    	{
    		this.initUserBuzzTask.cancel(true);
    	}
    	if (this.deleteBuzzTask != null) {
    		this.deleteBuzzTask.cancel(true);
    	}
    }

    
    
    @Override
    public void onLeftToRightFling(final int x, final int y) {
    	// Flings before the list exists or while no user is logged in do nothing.
    	if (this.list == null || !BuzzApp.isUserLoggedIn()) {
    		return;
    	}
    	
    	//Builds the delete confirmation dialog
    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.getParent());
    	alertBuilder.setMessage("Are you sure you want to delete this item?");
    	alertBuilder.setCancelable(false);
    	alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    	@Override
    		public void onClick(DialogInterface dialog, int which) {
	    		// The row is resolved when Yes is pressed, from the x, y the fling detector passed
	    		// in, so it is the row at that point at that moment.
	    		int position = YouHistoryActivity.this.list.pointToPosition(x, y);
	    		BuzzItem item = YouHistoryActivity.this.adapter.getItem(position);
	            YouHistoryActivity.this.deleteBuzzTask = new DeleteBuzzItemTask();
	            YouHistoryActivity.this.deleteBuzzTask.execute(new BuzzItem [] {item});
			}
		});
    	alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

     	AlertDialog alert = alertBuilder.create();
       	alert.setTitle("Confirm Delete");
        alert.setIcon(R.drawable.icon);
		alert.show();
    }

    @Override
    public void onRightToLeftFling(int x, int y) {
    }
    
    @Override
    public void onTopToBottomFling(int x, int y) {
    }
    
    @Override
    public void onBottomToTopFling(int x, int y) {
    }
    
    
    private class InitUserBuzzTask extends AsyncTask<Void, Void, ArrayList<BuzzItem>> {
    	
    	@Override
    	protected void onCancelled() {
    		super.onCancelled();
    		
    		TabsActivity.stopProgress();
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		// Offline: cancel(true) makes onCancelled run in place of onPostExecute; startProgress
    		// below still runs, and the stopProgress in onCancelled balances it.
    		if (!BuzzApp.isOnline())
    		{
    			BuzzApp.displayOfflineMessage();
    			this.cancel(true);
    		}
    		
    		// The list is emptied and redrawn before the fetch, so old items are not shown while
    		// the new ones load.
    		buzz.clear();
    		YouHistoryActivity.this.adapter.notifyDataSetChanged();

    		
    		TabsActivity.startProgress();
    	}

		@Override
		protected ArrayList<BuzzItem> doInBackground(Void... params) {
			// With no logged-in user this returns an empty list, which onPostExecute installs,
			// leaving the list empty.
			return BuzzApp.isUserLoggedIn() ? WebServiceAdapter.getBuzzForUser(BuzzApp.getLoggedInUser().getUserId()) : new ArrayList<BuzzItem> ();
		}
		
		@Override
		protected void onPostExecute(ArrayList<BuzzItem> result) {
			super.onPostExecute(result);
			
			// initBuzz refills the shared list and the next line redraws the adapter built on it.
			initBuzz(result);
			YouHistoryActivity.this.adapter.notifyDataSetChanged();

			TabsActivity.stopProgress();
		}
    }
    
    private class DeleteBuzzItemTask extends AsyncTask<BuzzItem, Void, BuzzItem> {
    	
    	@Override
    	protected void onCancelled() {
    		super.onCancelled();
    		
    		TabsActivity.stopProgress();
    	}

    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		if (!BuzzApp.isOnline())
    		{
    			BuzzApp.displayOfflineMessage();
    			this.cancel(true);
    		}
    		
    		TabsActivity.startProgress();
    	} 

		@Override
		protected BuzzItem doInBackground(BuzzItem... params) {
			BuzzItem buzz = params[0];
			boolean result = WebServiceAdapter.deleteBuzz(buzz.getUserId(), buzz.getItemId());
			// Returns the item only when the server call succeeds; null tells onPostExecute to
			// leave the list as it is.
			return result ? buzz : null;
		}

		@Override
		protected void onPostExecute(BuzzItem result) {
			super.onPostExecute(result);
			if (result != null) {
				YouHistoryActivity.this.adapter.remove(result);
			}
			TabsActivity.stopProgress();
		}
    }
}
