/*
 * Shows one buzz item followed by its comments, and lets the logged-in user add comments or delete
 * their own. Three AsyncTask subclasses do the network work off the UI thread and share the buzz
 * list, its adapter and one progress bar. Downloading rebuilds the list with the item at row 0,
 * posting a comment triggers a fresh download on success, and deleting removes a single row. A
 * left-to-right fling on a comment row asks for confirmation before deleting, and the other fling
 * directions do nothing. onDestroy cancels whichever tasks were started.
 */
package com.talriza.texasbbq;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talriza.texasbbq.data.WebServiceAdapter;
import com.talriza.texasbbq.types.BuzzItem;
import com.talriza.texasbbq.types.BuzzItemAdapter;
import com.talriza.texasbbq.types.FlingGestureDetector;
import com.talriza.texasbbq.types.OnFlingListener;

import drupal.interaction.DrupalInteractionActivity;

import java.util.ArrayList;

public class BuzzCommentsActivity extends ListActivity implements OnFlingListener {

	private static final String TAG = "BuzzCommentsActivity";
	
	private static final int ACTIVITY_SHARE_MESSAGE = 1;
		
	private ListView list = null;
	private BuzzItemAdapter adapter;
	
	private PostCommentTask postCommentTask = null;
	private DeleteCommentTask deleteCommentTask = null;
	private DownloadCommentsTask downloadCommentsTask = null;
	
	private BuzzItem item = null;
	/**
	 * Backing list of the adapter. Row 0 is always the item passed in, and its comments follow in
	 * the order the web service returns them.
	 */
	private ArrayList<BuzzItem> buzz = new ArrayList<BuzzItem>();
	private ProgressBar progress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buzz_comments);
		
		// The launching intent must carry a serializable BuzzItem under "item". It is shown at
		// once as the only row until the comments arrive.
		item = (BuzzItem) getIntent().getExtras().getSerializable("item");
		buzz.add(item);
		
		Button back = (Button) findViewById(R.id.buttonBack);
		Button comment = (Button) findViewById(R.id.buttonComment);
		
		list = getListView();
		progress = (ProgressBar) findViewById(R.id.progressBar);
		
		// Touches on the list go to the fling detector, which calls back into the OnFlingListener
		// methods below with the touch coordinates.
		list.setOnTouchListener(new FlingGestureDetector(this));
		
		adapter = new BuzzItemAdapter(this, R.layout.buzz_list_row, buzz);
		setListAdapter(adapter);
		
		comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logged-out users are sent to the login screen rather than the message editor.
				if (BuzzApp.isUserLoggedIn()) {
					Intent i = new Intent(BuzzCommentsActivity.this, ShareMessageActivity.class);
					startActivityForResult(i, ACTIVITY_SHARE_MESSAGE);
				} else {				
					Intent intent = new Intent(BuzzCommentsActivity.this, DrupalInteractionActivity.class);
					intent.putExtra("action", "login");
					startActivity(intent);	
				}
			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Every row, comment rows included, opens the venue of the item passed in, not of
				// the tapped row. An empty venue id means there is no venue, and the tap does
				// nothing.
				if (!BuzzCommentsActivity.this.item.getVenueId().equals("")) {
					Intent i = new Intent(BuzzCommentsActivity.this, VenueActivity.class);
					i.putExtra("id", BuzzCommentsActivity.this.item.getVenueId());
					startActivity(i);
				}
			}
		});
		
		downloadCommentsTask = new DownloadCommentsTask();
		// The item id is sent as a decimal string, so 42 becomes "42".
		downloadCommentsTask.execute(Integer.toString(item.getItemId()));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The extra defaults to true, so a result without a "cancelled" flag is treated as
		// cancelled and nothing is posted.
		if (ACTIVITY_SHARE_MESSAGE == requestCode && RESULT_OK == resultCode && !intent.getBooleanExtra("cancelled", true)) {
			postCommentTask = new PostCommentTask();
			postCommentTask.execute(intent.getStringExtra("message"));								
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Once a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute. The list
		// and adapter of a destroyed activity are then not touched.
		if (downloadCommentsTask != null) { downloadCommentsTask.cancel(true); }
		if (deleteCommentTask != null) { deleteCommentTask.cancel(true); }
		if (postCommentTask != null) { postCommentTask.cancel(true); }
	}
	
	private class DownloadCommentsTask extends AsyncTask<String, Void, ArrayList<BuzzItem>> {
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			progress.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!BuzzApp.isOnline()) {
				BuzzApp.displayOfflineMessage();
				// Cancelling here makes AsyncTask finish through onCancelled, which hides the
				// progress bar shown just below. The post and delete tasks use the same pattern.
				cancel(true);
			}
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<BuzzItem> doInBackground(String... params) {
			return WebServiceAdapter.getBuzzComments(params[0]);
		}
		
		@Override
		protected void onPostExecute(ArrayList<BuzzItem> result) {
			super.onPostExecute(result);
			// The list is rebuilt rather than appended to, so repeated downloads after posting
			// never duplicate comments. The item is put back at row 0.
			buzz.clear();
			buzz.add(BuzzCommentsActivity.this.item);
			buzz.addAll(result);
			adapter.notifyDataSetChanged();
			progress.setVisibility(View.GONE);
		}
	}
	
	private class PostCommentTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			progress.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!BuzzApp.isOnline()) {
				BuzzApp.displayOfflineMessage();
				cancel(true);
			}
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The comment is attributed to the logged-in user and attached to the item shown at
			// row 0.
			return WebServiceAdapter.setComment(BuzzApp.getLoggedInUser().getUserId(), item.getItemId(), params[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// On success the whole comment list is fetched again, so the new comment appears
				// as the web service returns it.
				downloadCommentsTask = new DownloadCommentsTask();
				downloadCommentsTask.execute(Integer.toString(item.getItemId()));
			} else {
				Toast.makeText(BuzzCommentsActivity.this, getString(R.string.error_posting_comment), Toast.LENGTH_LONG).show();	
			}
			progress.setVisibility(View.GONE);
		}
	}
	
	private class DeleteCommentTask extends AsyncTask<BuzzItem, Void, BuzzItem> {
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			progress.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!BuzzApp.isOnline()) {
				BuzzApp.displayOfflineMessage();
				cancel(true);
			}
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected BuzzItem doInBackground(BuzzItem... params) {
			BuzzItem buzz = params[0];
			// The task returns the same item on success and null on failure. This tells
			// onPostExecute which row to drop without another lookup.
			if (!WebServiceAdapter.deleteComment(buzz.getUserId(), buzz.getItemId())) {
				buzz = null;
			}
			return buzz;
		}
		
		@Override
		protected void onPostExecute(BuzzItem result) {
			super.onPostExecute(result);
			if (result != null) {
				// Only the deleted row goes away; the rest of the list is not reloaded.
				adapter.remove(result);
			}
			progress.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onLeftToRightFling(int x, int y) {
		int position = list.pointToPosition(x, y);
		
	    // Row 0 is the parent item and can't be deleted this way, and a fling outside the rows
	    // has no position. Only comments written by the logged-in user can be deleted.
	    if (position > 0) {
	    	// This local shadows the item field: it is the flung comment, and the dialog's Yes
	    	// handler captures it.
	    	final BuzzItem item = adapter.getItem(position);
	    	if (list != null && BuzzApp.isUserLoggedIn()) {
	        	// Only the user's own comments can be deleted: the comment's user id must equal
	        	// the logged-in user's.
	        	if (item.getUserId().equals(BuzzApp.getLoggedInUser().getUserId())) {    			
	    			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
	    			alertBuilder.setMessage("Are you sure you want to delete this item?");
	    			alertBuilder.setCancelable(false);
	    			alertBuilder.setPositiveButton("Yes",
	    					new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int id) {
	    							// The field is overwritten on each confirmation, so onDestroy
	    							// cancels only the most recent delete.
	    							deleteCommentTask = new DeleteCommentTask();
	    							deleteCommentTask.execute(item);
	    						}
	    					});
	    			alertBuilder.setNegativeButton("No",
	    					new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int id) {
	    							dialog.cancel();
	    						}
	    					});
	    			AlertDialog alert = alertBuilder.create();
	    			alert.setTitle("Confirm Delete");
	    			alert.setIcon(R.drawable.icon);
	    			alert.show();
	    		}
	        } 
	    }
	}
	
	/**
	 * Other fling directions are ignored.
	 */
	@Override
	public void onRightToLeftFling(int x, int y) {}
	
	@Override
	public void onTopToBottomFling(int x, int y) {}
	
	@Override
	public void onBottomToTopFling(int x, int y) {}
}
