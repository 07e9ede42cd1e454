/*
 * Shows either a login screen or the logged-in user's profile, chosen from BuzzApp's login state
 * in onCreate and switched again on login and logout. Login and sign-up go through
 * DrupalInteractionActivity, started by the parent YouActivity with a request code; the login
 * result comes back through childActivityCompleted and is checked against the stored login token.
 * The profile view fills name, city and avatar and starts two AsyncTasks: one fills
 * YouHistoryActivity's shared list, the other loads user info into the static info field that
 * YouRankActivity also reads. A second login path, setEmailLoginView, posts email and password
 * through LoginUserTask.
 */
package com.talriza.texasbbq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talriza.texasbbq.data.WebServiceAdapter;
import com.talriza.texasbbq.facebook.FacebookConnector;
import com.talriza.texasbbq.types.AsyncImageLoader;
import com.talriza.texasbbq.types.BuzzItem;
import com.talriza.texasbbq.types.BuzzUser;
import com.talriza.texasbbq.types.BuzzUserInfo;

import drupal.interaction.DrupalInteractionActivity;

import java.util.ArrayList;

public class YouProfileActivity extends Activity implements IChildActivityInvokingActivity {
	
	/**
	 * Static and public: set by InitUserInfoTask here and in YouRankActivity, and read by
	 * YouRankActivity to choose the rank badge.
	 */
	public static BuzzUserInfo info = null;
	/**
	 * Request codes passed to YouActivity.startChildActivity; childActivityCompleted acts only on
	 * LOGIN_ACTIVITY_CODE, and other codes fall to its default branch.
	 */
	private static final int LOGIN_ACTIVITY_CODE = 23;
	private static final int CREATE_ACCOUNT_ACTIVITY_CODE = 29;
	
	private InitUserBuzzTask initUserBuzzTask = null;
	private InitUserInfoTask initUserInfoTask = null;
	
	private LoginUserTask loginTask = null;

	/**
	 * Static, so setProfileImage can reach the avatar view without an instance; it is set in
	 * setProfileView and stays null until that has run.
	 */
	private static ImageView image = null;
	
	/**
	 * Does nothing while no profile view has been built; otherwise it clears the old drawable
	 * first, then shows the new bitmap.
	 */
	public static void setProfileImage(Bitmap b) {
		if (image != null) {
			image.setImageDrawable(null);
			image.setImageBitmap(b);
		}
	}
	
    private FacebookConnector fb;
    protected Handler uiHandler;	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before either view is set, because both setEmailLoginView and setProfileView
        // read the Facebook session through it.
        this.fb = new FacebookConnector(getString(R.string.facebook_app_id), this, getApplicationContext(), null);

        if (BuzzApp.isUserLoggedIn()) {
            setProfileView();
        }
        else {
            setLoginView();
        }
    }
    

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	if (this.initUserBuzzTask != null)
    	{
    		this.initUserBuzzTask.cancel(true);
    	}
    	
    	if (this.loginTask != null) {
    		this.loginTask.cancel(true);
    	}
    	
    	if (this.initUserInfoTask != null) {
    		this.initUserInfoTask.cancel(true);
    	}
    	
    	
    	
    }    
    
    @Override
    protected void onResume()
    {
    	super.onResume();

    	// Cancels any info load still running so the newer request's result is the one that sets
    	// info and the rank text.
    	if (this.initUserInfoTask != null)
    	{
    		this.initUserInfoTask.cancel(true);
    	}
    	
    	//Refreshes profile data every time profile tab is shown
    	this.initUserInfoTask = new InitUserInfoTask();
    	this.initUserInfoTask.execute(new Void [] {});
    }
    
    /**
     * Builds the login layout and a new Handler, which the click listeners below use to post their
     * work to the UI thread. Both buttons are looked up with null checks, so the layout may omit
     * either one.
     */
    private void setLoginView() {
    	// Load new layout
        setContentView(R.layout.you_login_drupal);
        uiHandler = new Handler();
        
        Button btnLogin = (Button) findViewById(R.id.buttonLogin);
        
        if (btnLogin != null) {
	        btnLogin.setOnClickListener( new View.OnClickListener() { 
				
	        	@Override 
				public void onClick(View v) {
	 				uiHandler.post(new Runnable() { // post to ui thread
						public void run() {
							processLoginClickOnUiThread(false);
						}
						});
					} 
				} 
			); 
        }

        Button btnSignup= (Button) findViewById(R.id.buttonSignup);
        if (btnSignup != null) {
	        btnSignup.setOnClickListener( new View.OnClickListener() { 
				
	        	@Override 
				public void onClick(View v) {
	 				uiHandler.post(new Runnable() { // post to ui thread
						public void run() {
							processCreateAccountClickOnUiThread();
						}
						});
					} 
				} 
			); 
        }
    }

    // Called on the ui thread...
    protected void processCreateAccountClickOnUiThread() {
		// Only works when this activity is hosted by YouActivity; otherwise the click has no
		// effect. The result comes back to childActivityCompleted under
		// CREATE_ACCOUNT_ACTIVITY_CODE.
		Activity containingActivity = this.getParent();
    	if (containingActivity instanceof YouActivity) { 
    		YouActivity youActivity = (YouActivity)containingActivity;
    		Intent i = new Intent(this, DrupalInteractionActivity.class);
    		i.putExtra("action", "create");
    		youActivity.startChildActivity(i, CREATE_ACCOUNT_ACTIVITY_CODE, this);
    	}

    }
    // Called on the ui thread...
    private void processLoginClickOnUiThread(boolean userQuitWithBackButton) {
    	// Three outcomes: the user backed out (toast only); no stored token (start the login
    	// activity through YouActivity); a token exists (show the profile, but only if BuzzApp
    	// also reports a logged-in user, else nothing changes).
    	if (userQuitWithBackButton == false ) {
        	String token = DrupalInteractionActivity.getLoginToken(this.getApplicationContext());
        	boolean hasValidLoginToken = (token != null);
        	if (hasValidLoginToken == false) { //No token. User needs to log in
        		Activity containingActivity = this.getParent();
            	if (containingActivity instanceof YouActivity) { 
            		YouActivity youActivity = (YouActivity)containingActivity;
            		Intent i = new Intent(this, DrupalInteractionActivity.class);
            		i.putExtra("action", "login");
            		// Registers this activity as the caller, so YouActivity routes the login
            		// result to childActivityCompleted below.
            		youActivity.startChildActivity(i, LOGIN_ACTIVITY_CODE, this);
            	}
        	}
        	else {
        		if (BuzzApp.isUserLoggedIn()) {
        			setProfileView();
        		}
        		
        	}
    	}
        else { 
        	this.toast("User abandoned the login attempt");
        }
    }

	@Override
	public void finishActivityFromChild(Activity child, int requestCode) {
		super.finishActivityFromChild(child, requestCode);
	}


	@Override
	public void finishFromChild(Activity child) {
		super.finishFromChild(child);
	}


	@Override
	public void childActivityCompleted(int requestCode, int resultCode,	Intent data) {
		// Runs when YouActivity passes on a result recorded for this activity.
		super.onActivityResult(requestCode, resultCode, data);
    	
        switch (requestCode) {
            case LOGIN_ACTIVITY_CODE: {
            	// User returned from the login dialog
            	boolean userQuitWithBackButton = data.getBooleanExtra("UserQuit", false);
            	this.processLoginClickOnUiThread(userQuitWithBackButton);
                break;
            }
            default:
            	break;

        }
	}
	
	private void trace(String message) {
	}
	private void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

    /**
     * Email and password login: the sign-up button opens the register page in BrowserActivity, and
     * Done on the password field starts LoginUserTask. The Facebook logout button shows only while
     * the Facebook session is valid.
     */
    private void setEmailLoginView() {
        setContentView(R.layout.you_login);

        Button signUp = (Button)findViewById(R.id.buttonSignup);
        final Button logoutFacebook = (Button)findViewById(R.id.buttonLogoutFacebook);

        TextView textSignUp = (TextView)findViewById(R.id.textSignup);
        final EditText email = (EditText)findViewById(R.id.editEmail);
        final EditText password = (EditText)findViewById(R.id.editPassword);
        
        textSignUp.setText(getString(R.string.login_line1));
        
        signUp.setOnClickListener( new View.OnClickListener() {
        	@Override
            public void onClick(View v)  {
                Intent i = new Intent(YouProfileActivity.this, BrowserActivity.class);
                i.putExtra("url", getString(R.string.uri_register));
                startActivity(i);
            }
        });
        
        
        
     // log in when the "done" key is pressed in the password field
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
             public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                 // Only the Done action hides the keyboard and starts a login; the listener
                 // returns true for every action, so it consumes all editor actions on this field.
                 if (actionId == EditorInfo.IME_ACTION_DONE) {
                     InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                     imm.hideSoftInputFromWindow(password.getWindowToken(), 0); //hide keyboard
                     YouProfileActivity.this.loginTask = new LoginUserTask();
                     // The order here fixes LoginUserTask's params: index 0 is the email and index
                     // 1 is the password.
                     YouProfileActivity.this.loginTask.execute(new String [] {email.getText().toString(), password.getText().toString()});
                 }
                 return true;
             }
           });

        	if (!this.fb.getFacebook().isSessionValid()) {
        		logoutFacebook.setVisibility(View.GONE);
        	} else {
        		logoutFacebook.setVisibility(View.VISIBLE);
        	} 

        	logoutFacebook.setOnClickListener( new View.OnClickListener() { 
        		@Override 
        		public void onClick(View v) { 
        			YouProfileActivity.this.fb.logout();
        			logoutFacebook.setVisibility(View.GONE);
        		} 
        	});                 
    }

    /**
     * Needs BuzzApp.getLoggedInUser() to return a user, since its name, city and id are read
     * directly. Rank text starts empty and is filled by InitUserInfoTask once the info arrives.
     */
    private void setProfileView() {
        
        setContentView(R.layout.you_profile);
        
        Button logout = (Button)findViewById(R.id.buttonLogout);
        Button logoutTwitter = (Button)findViewById(R.id.buttonLogoutTwitter);
        final Button logoutFacebook = (Button)findViewById(R.id.buttonLogoutFacebook);

        TextView name = (TextView)findViewById(R.id.textName);
        TextView city = (TextView)findViewById(R.id.textCity);
        TextView rank = (TextView)findViewById(R.id.textRank);
        
        // Stored in the static field so setProfileImage and the loader callback below can update
        // the avatar.
        image = (ImageView)findViewById(R.id.imageAvatar);
        
        BuzzUser user = BuzzApp.getLoggedInUser();
        
        name.setText(user.getName());
        city.setText(user.getCity());
        
        rank.setText("");
        
        image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                YouProfileActivity.this.startActivity(new Intent(YouProfileActivity.this, YouProfileGalleryActivity.class));
			}
		});
        
        
        // A non-null return is shown at once below; the callback also sets the image later,
        // skipping a null drawable, so either path can supply the avatar.
        Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(BuzzUser.getPhotoUrlForUserId(user.getUserId()), new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				if (imageDrawable != null) {
					image.setImageDrawable(imageDrawable);
				}
			}
		});

		if (cachedImage != null) {
			image.setImageDrawable(cachedImage);
		}
        
        // Each logout button is shown only while that service reports a session.
        if (!BuzzApp.isLoggedIntoTwitter()) {
			logoutTwitter.setVisibility(View.GONE);
		} else {
			logoutTwitter.setVisibility(View.VISIBLE);
		}
        
        if (!fb.getFacebook().isSessionValid()) {
            logoutFacebook.setVisibility(View.GONE);
        } else {
            logoutFacebook.setVisibility(View.VISIBLE);
        }

        logout.setOnClickListener( new View.OnClickListener() {
        	@Override
        	public void onClick(View v) { 
                // Clears the in-memory user and the stored login token, so the next login click
                // finds no token and starts the login activity again.
                BuzzApp.setLoggedInUser(null);
            	DrupalInteractionActivity.forgetLoginToken(YouProfileActivity.this.getApplicationContext());
        		setLoginView();
        	} 
        });                 
        
        logoutFacebook.setOnClickListener( new View.OnClickListener() { 
    		@Override 
    		public void onClick(View v) { 
    			YouProfileActivity.this.fb.logout();
    			logoutFacebook.setVisibility(View.GONE);
    		} 
    	});                 
        
        // Both loads start every time the profile view is built, including after a successful
        // login.
        this.initUserBuzzTask = new InitUserBuzzTask();
    	this.initUserBuzzTask.execute( new Void [] {});
    	
    	this.initUserInfoTask = new InitUserInfoTask();
    	this.initUserInfoTask.execute( new Void [] {});

        
    }
    
    
    
    
    
    
    /**
     * Logs in with params[0] as the email and params[1] as the password; a null user from
     * WebServiceAdapter means the login failed.
     */
    private class LoginUserTask extends AsyncTask<String, Void, BuzzUser> 
    {
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		// Offline: cancel(true) makes onCancelled run instead of onPostExecute; the
    		// startProgress below still runs and onCancelled stops it.
    		if (!BuzzApp.isOnline())
    		{
    			BuzzApp.displayOfflineMessage();
    			this.cancel(true);
    		}

    		
    		TabsActivity.startProgress();
    	}
    	
    	@Override
    	protected void onCancelled() {

    		super.onCancelled();
    		
    		TabsActivity.stopProgress();
    	}

		
		@Override
		protected BuzzUser doInBackground(String... params) {
			return WebServiceAdapter.loginUser(params[0], params[1]);
		}
		
		@Override
		protected void onPostExecute(BuzzUser user) {
			super.onPostExecute(user);
			
			if (user == null) {
				Toast.makeText(YouProfileActivity.this, YouProfileActivity.this.getString(R.string.error_login_failed), Toast.LENGTH_LONG).show();
			}
			else {
				// On success the user is stored and setProfileView runs, which itself starts a
				// buzz load and an info load.
				BuzzApp.setLoggedInUser(user);
				YouProfileActivity.this.setProfileView();
			}
			
			TabsActivity.stopProgress();

	    	// Runs after success and after failure; with no logged-in user the task fetches
	    	// nothing and installs an empty list.
	    	YouProfileActivity.this.initUserBuzzTask = new InitUserBuzzTask();
	    	YouProfileActivity.this.initUserBuzzTask.execute( new Void [] {});
			
		}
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
    		
    		if (!BuzzApp.isOnline()) {
    			BuzzApp.displayOfflineMessage();
    			this.cancel(true);
    		}

    		
    		TabsActivity.startProgress();
    	} 

		@Override
		protected ArrayList<BuzzItem> doInBackground(Void... params) {
			// An empty list is returned when no user is logged in, so initBuzz then clears the
			// shared history list.
			return  BuzzApp.isUserLoggedIn() ? WebServiceAdapter.getBuzzForUser(BuzzApp.getLoggedInUser().getUserId()) : new ArrayList<BuzzItem> ();
		}
		
		@Override
		protected void onPostExecute(ArrayList<BuzzItem> result) {
			super.onPostExecute(result);
			
			TabsActivity.stopProgress();

			// Only fills YouHistoryActivity's shared list; nothing here redraws that screen, which
			// reloads on its own resume.
			YouHistoryActivity.initBuzz(result);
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
    		
    		if (!BuzzApp.isOnline()) {
    			BuzzApp.displayOfflineMessage();
    			this.cancel(true);
    		}

    		
    		TabsActivity.startProgress();
    	} 

		@Override
		protected BuzzUserInfo doInBackground(Void... params) {
			// Returns null when no user is logged in, and onPostExecute then stores null in info.
			return BuzzApp.isUserLoggedIn() ? WebServiceAdapter.getUserInfo(BuzzApp.getLoggedInUser().getUserId()) : null;
		}
		
		@Override
		protected void onPostExecute(BuzzUserInfo result) {
			super.onPostExecute(result);
			
			TabsActivity.stopProgress();

			// Stored even when null, which makes YouRankActivity fall back to its text view.
			info = result;
			// Looked up in the current layout, which the login layout may lack; findViewById then
			// returns null and the check below skips the update.
			TextView rank = (TextView)findViewById(R.id.textRank);
			
			if (info != null && rank != null) {
				rank.setText(info.getRankDescriptionString());
			}
		}
    }    

    
    
}
