/*
 * Builds a plain-text description of the venue passed in the "venue" extra and shares it by email,
 * through a tweet page opened in BrowserActivity, or as a Facebook wall post. The Facebook path
 * runs in steps: postFacebookMessage makes sure a session is valid (logging in first if needed),
 * ShareMessageActivity lets the user edit the text, onActivityResult receives the edited text, and
 * PostFacebookMessageTask posts it in the background. The running task is kept in a field so that
 * onDestroy can cancel it.
 */
package com.talriza.texasbbq;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.talriza.texasbbq.facebook.FacebookConnector;
import com.talriza.texasbbq.facebook.FacebookSessionEvents;
import com.talriza.texasbbq.types.BuzzVenue;

import java.net.URI;
import java.net.URLEncoder;

/**
 * Allows sharing functionality with Buzz
 * 
 */
public class ShareActivity extends Activity{
	private static final String TAG = "ShareActivity";
	private static final String[] FB_PERMISSIONS = new String[] {"publish_actions"};
	/**
	 * Request codes that let onActivityResult tell the Facebook editor's result from the mail
	 * chooser's, so the two values must differ.
	 */
	private static final int ACTIVITY_SHARE_FACEBOOK = 1;
	private static final int ACTIVITY_SHARE_EMAIL = 2;
	
	private FacebookConnector fb;
	private PostFacebookMessageTask postFacebookMessageTask = null;
	private BuzzVenue venue = null;
	/**
	 * Starts as two newlines so that, once onCreate puts the mail-body string in front, a blank
	 * line separates that string from the venue details.
	 */
	private String message = "\n" + "\n";
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(postFacebookMessageTask != null) postFacebookMessageTask.cancel(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		this.fb = new FacebookConnector(this.getString(R.string.facebook_app_id),this,getApplicationContext(), FB_PERMISSIONS);
		
		// The venue is read once here, and the mail, tweet and Facebook texts are all built from
		// it.
		venue = (BuzzVenue)getIntent().getExtras().get("venue");
		
		this.message = getString(R.string.share_mail_body) + message;
		this.message += "Name: " + venue.getName() + "\n";
		this.message += "Address: " + venue.getAddress() + "\n";
		this.message += "City: " + venue.getCity() + "\n";
		this.message += "Phone: " + venue.getPhone() + "\n";
		// The finished text is the body string, a blank line, then Name, Address, City, Phone and
		// Hours each on its own line, with no newline after Hours.
		this.message += "Hours: " + venue.getHours();
		
		Button cancel = (Button)findViewById(R.id.buttonCancel);
		Button mail = (Button)findViewById(R.id.buttonMail);
		Button twitter = (Button)findViewById(R.id.buttonTwitter);
		Button facebook = (Button)findViewById(R.id.buttonFacebook);
		
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent email = new Intent(Intent.ACTION_SEND);  
				email.setType("text/plain");
				email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_mail_subject));
				email.putExtra(Intent.EXTRA_TEXT, message);
				try {
					// The chooser lets the user pick the mail app, and the catch shows a toast
					// when no app can be started.
					startActivityForResult(Intent.createChooser(email, getString(R.string.share_mail_choose)), ACTIVITY_SHARE_EMAIL);
				} catch (Exception e) {
					Toast.makeText(ShareActivity.this, getString(R.string.error_no_email_client), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		twitter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				URI uri;
				try {
					// Unlike the mail text, the tweet has no body string, adds a State line, and
					// adds a Rating line only for SOURCE_TM_PICK venues.
					String tweet = "";
					tweet += "Name: " + venue.getName() + "\n";
					tweet += "Address: " + venue.getAddress() + "\n";
					tweet += "City: " + venue.getCity() + "\n";
					tweet += "State: " + venue.getState() + "\n";
					tweet += "Phone: " + venue.getPhone() + "\n";
					tweet += "Hours: " + venue.getHours() + "\n";
					if(venue.getSource() == BuzzVenue.SOURCE_TM_PICK) {
						tweet += "Rating: " + venue.getRating();
					}
					
					// The tweet is encoded as a query value, so that characters legal in a query,
					// such as "&" or "+", stay part of the text.
					uri = new URI(getString(R.string.uri_twitter_type), 
				    		getString(R.string.uri_twitter_root),
				    		getString(R.string.uri_twitter_intent_tweet), 
				    		null, 
				    		null);
     
					Intent share = new Intent(ShareActivity.this, BrowserActivity.class);
					// With query and fragment passed as null, toASCIIString yields only scheme,
					// host and path, and the encoded tweet is appended as the text parameter, so a
					// space becomes "+" and a newline "%0A".
					share.putExtra("url", uri.toASCIIString() + "?text=" + URLEncoder.encode(tweet, "UTF-8"));
					share.putExtra("title", getString(R.string.share_twitter_title));
					ShareActivity.this.startActivity(share);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		facebook.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				postFacebookMessage();
			}
		});
	}
	
	/*
	 * Method is invoked when an activity launched from this one
	 * returns its result.
	 * 
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, Integer.toString(requestCode) + " " + Integer.toString(resultCode));
        // Both branches require RESULT_OK, so any other result is ignored.
        if(ACTIVITY_SHARE_FACEBOOK == requestCode && Activity.RESULT_OK == resultCode)
        {
        	// The default of true means a result without this extra counts as cancelled and
        	// nothing is posted.
        	boolean cancelled = data.getBooleanExtra("cancelled", true);
        	if(!cancelled) {
        		this.postFacebookMessageTask = new PostFacebookMessageTask();
        		// The text posted is the edited text returned by ShareMessageActivity, not the
        		// message field.
        		postFacebookMessageTask.execute(data.getStringExtra("message"));
        	}
        }
        else if(ACTIVITY_SHARE_EMAIL == requestCode && Activity.RESULT_OK == resultCode)
        {
        	Toast.makeText(this, "Message sent", Toast.LENGTH_LONG).show();
        }
    }
	
	/**
	 * Prepare to post message to Facebook
	 */
	public void postFacebookMessage() {
		// With a valid session the editor opens at once, and its result comes back to
		// onActivityResult under ACTIVITY_SHARE_FACEBOOK.
		if(this.fb.getFacebook().isSessionValid()) {
			Intent share = new Intent(this, ShareMessageActivity.class);
			share.putExtra("message", message);
			this.startActivityForResult(share, ACTIVITY_SHARE_FACEBOOK);
		} else {
			// Without a session, this listener opens the same editor once login succeeds, and a
			// failed login does nothing.
			FacebookSessionEvents.AuthListener auth = new FacebookSessionEvents.AuthListener() {
				public void onAuthSucceed() {
					Intent share = new Intent(ShareActivity.this, ShareMessageActivity.class);
					share.putExtra("message", message);
					ShareActivity.this.startActivityForResult(share, ACTIVITY_SHARE_FACEBOOK);
				}
				public void onAuthFail(String error) { }
			};
			// The listener is registered before login starts so that it receives the login
			// outcome.
			FacebookSessionEvents.addAuthListener(auth);
			this.fb.login();
		}
	}
	
	/**
	 * Task for posting facebook message
	 * 
	 */
	private class PostFacebookMessageTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// This balances the startProgress in onPreExecute, which still runs when the task
			// cancels itself there, because after cancel onCancelled is called in place of
			// onPostExecute.
			TabsActivity.stopProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!BuzzApp.isOnline()) {
				BuzzApp.displayOfflineMessage();
				// When offline the task cancels itself, and startProgress below still runs, so
				// onCancelled must stop the progress.
				cancel(true);
			}
			TabsActivity.startProgress();
		}
		
		protected Boolean doInBackground(String... params) {
			try {
				fb.postMessageOnWall(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception from the wall post becomes false, which onPostExecute turns into
				// the failure toast.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean r) {
			super.onPostExecute(r);
			Toast.makeText(ShareActivity.this, (r ? "Message posted to Facebook." : "Unable to post to facebook."), Toast.LENGTH_LONG).show();
			TabsActivity.stopProgress();
		}
	}
}
