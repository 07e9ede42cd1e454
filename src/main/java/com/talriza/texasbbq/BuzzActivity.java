/*
 * Runs a screen with two lists: a feed of posted items and a leaderboard, switched by a pair of
 * toggle buttons that rebuild the layout. Each list is kept in a field across switches and is only
 * downloaded when empty. Downloads run in background tasks that check connectivity first, drive
 * the tab host's progress indicator and hand their results back on the main thread. currentLayout
 * records which list is on screen, so a finished task only touches the list that is showing. From
 * the feed the user can search, refresh, post, open an item's comments, or fling right on their
 * own item to delete it.
 */
package com.talriza.texasbbq;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talriza.texasbbq.data.WebServiceAdapter;
import com.talriza.texasbbq.types.BuzzItem;
import com.talriza.texasbbq.types.BuzzItemAdapter;
import com.talriza.texasbbq.types.BuzzLeaderboardItem;
import com.talriza.texasbbq.types.BuzzUser;
import com.talriza.texasbbq.types.BuzzVenue;
import com.talriza.texasbbq.types.FlingGestureDetector;
import com.talriza.texasbbq.types.OnFlingListener;

import drupal.interaction.DrupalInteractionActivity;

import java.util.ArrayList;
import java.util.Date;

public class BuzzActivity extends ListActivity implements OnFlingListener {
	private final String TAG = "BuzzActivity";

	/**
	 * Backs buzzAdapter directly, so the download task refills it in place and then only has to
	 * notify the adapter.
	 */
	private ArrayList<BuzzItem> buzz = new ArrayList<BuzzItem>();
	private BuzzItemAdapter buzzAdapter;
	private PostBuzzItemTask postBuzzItemTask = null;
	private DeleteBuzzItemTask deleteBuzzTask = null;
	private DownloadBuzzTask downloadBuzzTask = null;

	/**
	 * Unlike buzz, this list is replaced whole when downloaded, so a new adapter must be set for
	 * it.
	 */
	private ArrayList<BuzzLeaderboardItem> leaders = new ArrayList<BuzzLeaderboardItem>();
	private DownloadLeadersTask downloadLeadersTask = null;

	/**
	 * Kept so the watcher can be detached from the search box, both when the feed is rebuilt and
	 * in onDestroy.
	 */
	private TextWatcher filterText;
	private EditText editSearch = null;

	/**
	 * Either R.layout.buzz or R.layout.buzz_leaders. The tasks compare against it before updating
	 * a list.
	 */
	private int currentLayout;
	private ListView buzzList;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
   		// Ads are hidden and rotation stopped both on create and on every resume.
   		TabsActivity.hideAdMob();
   		TabsActivity.stopAdRotation();
        
        setBuzzLayout();
    }

	@Override
	public void onResume() {
		super.onResume();
		
		TabsActivity.hideAdMob();
		TabsActivity.stopAdRotation();
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();

		// Each running task is cancelled so none delivers results into a destroyed activity.
		if (editSearch != null) {
			editSearch.removeTextChangedListener(filterText);
		}

		if (deleteBuzzTask != null) {
			deleteBuzzTask.cancel(true);
		}

		if (downloadBuzzTask != null) {
			downloadBuzzTask.cancel(true);
		}

		if (downloadLeadersTask != null) {
			downloadLeadersTask.cancel(true);
		}

		if (postBuzzItemTask != null) {
			postBuzzItemTask.cancel(true);
		}
	}

    /**
     * The download starts before setContentView, but its result arrives on the main thread after
     * this method returns, so currentLayout is already set when it is checked.
     */
    private void setLeaderboardLayout() {
    	if (leaders.size() == 0) {
			downloadLeadersTask = new DownloadLeadersTask();
	    	downloadLeadersTask.execute();
		}

		setContentView(R.layout.buzz_leaders);
		currentLayout = R.layout.buzz_leaders;

		Button buttonBuzz = (Button) findViewById(R.id.buttonBuzz);
		Button buttonLeaders = (Button) findViewById(R.id.buttonLeaders);

		// Shows the cached leaders at once; if they are still empty, the download task sets a
		// fresh adapter when it finishes.
		setListAdapter(new BuzzLeaderboardItemAdapter(this, R.layout.buzz_leaders_list_row, leaders));

		buttonBuzz.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.toggle_left_off));
		buttonBuzz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBuzzLayout();
			}
		});

		buttonLeaders.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.toggle_right_on));
		buttonLeaders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// already on Leaderboard screen, do nothing
			}
		});
    }

    /**
     * Builds the feed screen from scratch each time it is shown. Items are fetched only when none
     * are held, so switching back from the leaderboard shows the existing items without a network
     * call.
     */
    private void setBuzzLayout() {
		if (buzz.size() == 0) {
			downloadBuzzTask = new DownloadBuzzTask();
	    	downloadBuzzTask.execute();
		}

	    setContentView(R.layout.buzz);
	    currentLayout = R.layout.buzz;

	    // setContentView above made new views, so both are looked up again each time.
	    editSearch = (EditText) findViewById(R.id.editSearch);
	    buzzList = this.getListView();
	    buzzList.setOnTouchListener(new FlingGestureDetector(this));

		Button buttonBuzz = (Button) findViewById(R.id.buttonBuzz);
		Button buttonLeaders = (Button) findViewById(R.id.buttonLeaders);
		Button refresh = (Button) findViewById(R.id.buttonRefresh);
		TextView textRefresh = (TextView) findViewById(R.id.textRefresh);
		Button post = (Button) findViewById(R.id.buttonPost);
		TextView textPost = (TextView) findViewById(R.id.textPost);
		final EditText edit = (EditText) findViewById(R.id.editBuzz);

		// One listener shared by the button and its label, so both start a fresh download, which
		// empties the list first.
		View.OnClickListener forRefresh = new View.OnClickListener() {
			public void onClick(View v) {
				downloadBuzzTask = new DownloadBuzzTask();
				downloadBuzzTask.execute();
			}
		};

		refresh.setOnClickListener(forRefresh);
		textRefresh.setOnClickListener(forRefresh);

		// Hides the keyboard, then either posts the typed text as the logged-in user or opens the
		// login screen; nothing is posted while logged out.
		View.OnClickListener forPost = new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) BuzzActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

                if (BuzzApp.isUserLoggedIn()) {
					BuzzUser user = BuzzApp.getLoggedInUser();
					// Apart from the name, date, text, user id and photo URL, every argument is a
					// zero, an empty string or false.
					BuzzItem item = new BuzzItem(user.getName(), new Date(), edit.getText().toString(), user.getUserId(), 0, 0, 0, "", "", "", BuzzUser.getPhotoUrlForUserId(user.getUserId()), false);

					postBuzzItemTask = new PostBuzzItemTask();
					postBuzzItemTask.execute(item);
				} else {
					Intent intent = new Intent(BuzzActivity.this, DrupalInteractionActivity.class);
					intent.putExtra("action", "login");
					BuzzActivity.this.startActivity(intent);
				}
			}
		};

		post.setOnClickListener(forPost);
		textPost.setOnClickListener(forPost);

		// Repeats the post action when the keyboard's Done key is pressed. Returning true consumes
		// every editor action, not only Done.
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) BuzzActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

                    if (BuzzApp.isUserLoggedIn()) {
						BuzzUser user = BuzzApp.getLoggedInUser();
						BuzzItem item = new BuzzItem(user.getName(), new Date(), edit.getText().toString(), user.getUserId(), 0, 0, 0, "", "", "", BuzzUser.getPhotoUrlForUserId(user.getUserId()), false);

						postBuzzItemTask = new PostBuzzItemTask();
						postBuzzItemTask.execute(item);
					} else {
						Intent intent = new Intent(BuzzActivity.this, DrupalInteractionActivity.class);
						intent.putExtra("action", "login");
						BuzzActivity.this.startActivity(intent);
					}
				}

				return true;
			}
		});

		// A new adapter is made over the same buzz list each time, because setContentView replaced
		// the ListView the old one was attached to.
		buzzAdapter = new BuzzItemAdapter(this, R.layout.buzz_list_row, buzz);
		setListAdapter(buzzAdapter);

		if (filterText != null) {
			editSearch.removeTextChangedListener(filterText);
		}

		filterText = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke re-filters the feed adapter by the whole current search text.
				buzzAdapter.getFilter().filter(s.toString());
			}
		};

		editSearch.addTextChangedListener(filterText);

		buttonBuzz.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.toggle_left_on));
		buttonBuzz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// already on Buzz screen, do nothing
			}
		});

		buttonLeaders.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.toggle_right_off));
		buttonLeaders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLeaderboardLayout();
			}
		});
		
		buzzList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.i(TAG, "onItemClick");
				
				BuzzItem b = buzzAdapter.getItem(position);
				
				if (BuzzVenue.SOURCE_FOURSQUARE != b.getSource()){
					// only go to the comments view if it's not a foursquare checkin.  
					Intent i = new Intent(parent.getContext(), BuzzCommentsActivity.class);
					i.putExtra("item", b);
					BuzzActivity.this.startActivity(i);
				}
			}
		});		
	}

	/**
	 * Offers deletion only when a logged-in user flings across a row they posted themselves.
	 * Flings on other users' rows, or while logged out, do nothing.
	 */
	@Override
	public void onLeftToRightFling(int x, int y) {
		if (buzzList != null) {
            if (BuzzApp.isUserLoggedIn()) {
				int position = buzzList.pointToPosition(x, y);
				// the fling may start outside of any row
				if (position == ListView.INVALID_POSITION) {
					return;
				}
				final BuzzItem item = buzzAdapter.getItem(position);

				if (item.getUserId().equals(BuzzApp.getLoggedInUser().getUserId())) {
					// The dialog is built with getParent() as its context, so this activity is
					// expected to run hosted inside a parent activity.
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.getParent());

					alertBuilder.setMessage("Are you sure you want to delete this item?");
					alertBuilder.setCancelable(false);
					alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deleteBuzzTask = new DeleteBuzzItemTask();
							deleteBuzzTask.execute(item);
						}
					});

					alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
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

	@Override
	public void onRightToLeftFling(int x, int y) {
	}

	@Override
	public void onTopToBottomFling(int x, int y) {
	}

	@Override
	public void onBottomToTopFling(int x, int y) {
	}

	/**
	 * Renders each leaderboard row from buzz_leaders_list_row, inflating a new row only when the
	 * list offers no convertView to reuse.
	 */
	private class BuzzLeaderboardItemAdapter extends ArrayAdapter<BuzzLeaderboardItem> {
		private ArrayList<BuzzLeaderboardItem> leaders;

		public BuzzLeaderboardItemAdapter(Context context, int viewResourceId, ArrayList<BuzzLeaderboardItem> leaders) {
			super(context, viewResourceId, leaders);

			this.leaders = leaders;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) BuzzActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.buzz_leaders_list_row, null);
			}

			BuzzLeaderboardItem l = leaders.get(position);

			if (l != null) {
				TextView tn = (TextView) v.findViewById(R.id.textName);
				TextView td = (TextView) v.findViewById(R.id.textDetails);
				TextView ts = (TextView) v.findViewById(R.id.textScore);
				ImageView i = (ImageView) v.findViewById(R.id.imageProfile);

				if (tn != null) {
					tn.setText(l.getUserName());
				}

				if (td != null) {
					// For example, 12 check-ins at 5 places reads "12 checkins, 5 places".
					td.setText(Integer.toString(l.getNumberOfCheckIns()) + " checkins, " + Integer.toString(l.getNumberOfPlaces()) + " places");
				}

				if (ts != null) {
					ts.setText(Integer.toString(l.getScore()));
				}
				
				if (i != null) {
					l.setPhotoToImageView(i);
				}
			}

			return v;
		}
	}

	/**
	 * Downloads the leaderboard off the main thread and, if the leaderboard is on screen, shows it
	 * through a new adapter.
	 */
	private class DownloadLeadersTask extends AsyncTask<Void, Void, ArrayList<BuzzLeaderboardItem>> {
		@Override
		protected void onCancelled() {
			super.onCancelled();

			TabsActivity.stopProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// When offline the task cancels itself. startProgress below still runs, and
			// onCancelled is where that progress is stopped.
			if (!BuzzApp.isOnline()) {
				BuzzApp.displayOfflineMessage();
				this.cancel(true);
			}

			TabsActivity.startProgress();
		}

		@Override
		protected ArrayList<BuzzLeaderboardItem> doInBackground(Void... params) {
			return WebServiceAdapter.getLeaderboard();
		}

		@Override
		protected void onPostExecute(ArrayList<BuzzLeaderboardItem> result) {
			super.onPostExecute(result);

			// This replaces the list reference, so an adapter made over the old list would not see
			// the new rows; that is why a new adapter is set below.
			leaders = result;

			if (R.layout.buzz_leaders == currentLayout) {
				BuzzActivity.this.setListAdapter(new BuzzLeaderboardItemAdapter(BuzzActivity.this, R.layout.buzz_leaders_list_row, leaders));
			}

			TabsActivity.stopProgress();
		}
	}

	/**
	 * Reloads the feed. The list is emptied before the request, so the old items disappear while
	 * loading.
	 */
	private class DownloadBuzzTask extends AsyncTask<Void, Void, ArrayList<BuzzItem>> {
		@Override
		protected void onCancelled() {
			super.onCancelled();

			TabsActivity.stopProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!BuzzApp.isOnline()) {
				BuzzApp.displayOfflineMessage();
				this.cancel(true);
			}

			buzz.clear();
			if (R.layout.buzz == currentLayout) {
				buzzAdapter.notifyDataSetChanged();
			}

			TabsActivity.startProgress();
		}

		@Override
		protected ArrayList<BuzzItem> doInBackground(Void... params) {
			return WebServiceAdapter.getBuzz();
		}

		@Override
		protected void onPostExecute(ArrayList<BuzzItem> result) {
			super.onPostExecute(result);

			// Cleared again so that a refresh started before this one ended leaves no item twice.
			buzz.clear();
			buzz.addAll(result);
			
			// While the leaderboard is shown, the filled list is picked up by the adapter that the
			// next setBuzzLayout call creates.
			if (R.layout.buzz == currentLayout) {
				buzzAdapter.notifyDataSetChanged();
			}

			TabsActivity.stopProgress();
		}
	}

	/**
	 * Deletes one item on the server and removes it from the adapter only when the server call
	 * reports success. A failure leaves the list unchanged and shows no message.
	 */
	private class DeleteBuzzItemTask extends AsyncTask<BuzzItem, Void, BuzzItem> {
		@Override
		protected void onCancelled() {
			super.onCancelled();

			TabsActivity.stopProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!BuzzApp.isOnline()) {
				BuzzApp.displayOfflineMessage();
				this.cancel(true);
			}

			TabsActivity.startProgress();
		}

		@Override
		protected BuzzItem doInBackground(BuzzItem... params) {
			// Returns the item on success and null on failure; onPostExecute uses this as the
			// success flag.
			BuzzItem buzz = params[0];

			if (!WebServiceAdapter.deleteBuzz(buzz.getUserId(), buzz.getItemId())) {
				buzz = null;
			}

			return buzz;
		}

		@Override
		protected void onPostExecute(BuzzItem result) {
			super.onPostExecute(result);

			if (result != null) {
				buzzAdapter.remove(result);
			}

			TabsActivity.stopProgress();
		}
	}

	/**
	 * Posts one item. On success it clears the text box and inserts the item at the top of the
	 * feed; on failure it shows a toast instead.
	 */
	private class PostBuzzItemTask extends AsyncTask<BuzzItem, Void, BuzzItem> {
		@Override
		protected void onCancelled() {
			super.onCancelled();

			TabsActivity.stopProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!BuzzApp.isOnline()) {
				BuzzApp.displayOfflineMessage();
				this.cancel(true);
			}

			TabsActivity.startProgress();
		}

		@Override
		protected BuzzItem doInBackground(BuzzItem... params) {
			BuzzItem buzz = params[0];

			if (!WebServiceAdapter.setBuzz(buzz.getUserId(), buzz.getMessage(), buzz.getVenueId(), buzz.getVenueName())) {
				buzz = null;
			}

			return buzz;
		}

		@Override
		protected void onPostExecute(BuzzItem result) {
			super.onPostExecute(result);

			if (result != null) {
				// Looked up again because the layout may have been rebuilt while the post ran. It
				// is null if the current layout has no such view.
				EditText e = (EditText) findViewById(R.id.editBuzz);

				if (e != null) {
					e.setText("");
				}

				// Inserting through the adapter places the new post first and refreshes the list.
				buzzAdapter.insert(result, 0);
			} else {
				Toast.makeText(BuzzActivity.this, BuzzActivity.this.getString(R.string.error_posting_buzz), Toast.LENGTH_LONG).show();
			}

			TabsActivity.stopProgress();
		}
	}
}
