/*
 * Runs a web sign-in or sign-up page inside a WebView and turns the login cookie it leaves into an
 * app user. onCreate picks the login or registration screen from the "action" extra. Each screen
 * method clears the cookies, stacks the page WebView, a status WebView and a spinner in one
 * layout, and loads its page with a Referer header. In login mode, every finished page has its
 * cookies scanned for the token cookie, and its value goes to processLoginToken. That method
 * stores the token and posts it to the token endpoint in the background; a returned user ends the
 * activity with RESULT_OK and becomes the logged-in user. The static getLoginToken and
 * forgetLoginToken let other code read or clear the stored token without this activity.
 */
package drupal.interaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talriza.texasbbq.BuzzApp;
import com.talriza.texasbbq.R;
import com.talriza.texasbbq.types.BuzzUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DrupalInteractionActivity extends Activity {

	private static final String LOGIN_URL = "https://www.smokehouse-portal.example/wp-login.php";
	private static final String CREATE_ACCOUNT_URL = LOGIN_URL + "?action=register";
	/**
	 * This is the URL passed to CookieManager.getCookie in onPageFinished to fetch the site's
	 * cookies, not a file name.
	 */
	private static final String COOKIE_JAR_NAME = "https://www.smokehouse-portal.example";
	/**
	 * The same name is also written literally as the JSON key in postLoginTokenToBbqServer, so the
	 * two must change together.
	 */
	private static final String LOGIN_TOKEN_COOKIE_NAME = "tm_visitor";
	/**
	 * This is sent as the Referer header only on the first load of each screen; links followed
	 * through shouldOverrideUrlLoading are loaded without it.
	 */
	private static final String REFERRING_URL = "http://smokehouse-portal.example/";
	private static final String POST_TOKEN_URL = "https://www.smokehouse-portal.example/apps/bbq/login4.php";
	/**
	 * getLoginToken, forgetLoginToken and saveLoginToken must all use this same preferences file
	 * and key pair.
	 */
	private static final String TOKEN_PROPERTY_FILENAME="token";
	private static final String TOKEN_PROPERTY_NAME = "token";
	
	/**
	 * The status WebView is drawn over the top of the page while the first page loads; after the
	 * first page finishes, permanentlyHideContactingStatus keeps it hidden.
	 */
	private WebView contactingStatus;
	private WebView webview;
	private boolean permanentlyHideContactingStatus;
	private ProgressBar progressSpinner;
	
	/**
	 * This is the last token passed on to the server. Every finished page rescans the cookies, so
	 * this field stops the same cookie from being posted again; it is reset to null when the
	 * server returns no user, so that the same token can be retried.
	 */
	private String newLoginToken;
	private Handler uiHandler;
	
	/**
	 * Returns null when no token has been saved, or when it was removed after a failed server
	 * check.
	 */
	public static String getLoginToken(Context theContext) {
		String theToken = null;
		SharedPreferences settings = theContext.getSharedPreferences(TOKEN_PROPERTY_FILENAME, Context.MODE_PRIVATE);
		if( settings   != null ) {
			theToken = settings.getString(TOKEN_PROPERTY_NAME, null);
		}
		
		return theToken;
		
	}
	public static void forgetLoginToken(Context theContext) {
		
		SharedPreferences settings = theContext.getSharedPreferences(TOKEN_PROPERTY_FILENAME, Context.MODE_PRIVATE);
		if( settings   != null ) {
			SharedPreferences.Editor edit = settings.edit();
			edit.remove(TOKEN_PROPERTY_NAME);
			// commit writes synchronously, so a getLoginToken call that comes right after this
			// already sees the token removed.
			edit.commit();
		}
		
	}
	/**
	 * The token is stored before the server confirms it; onPostExecute removes it again through
	 * forgetLoginToken if no user comes back.
	 */
	private void saveLoginToken( String token ) {
		SharedPreferences settings = getSharedPreferences(TOKEN_PROPERTY_FILENAME, Context.MODE_PRIVATE);
		if( settings   != null ) {
			SharedPreferences.Editor edit = settings.edit();
			edit.putString(TOKEN_PROPERTY_NAME, token);
			edit.commit();
		}
	}
	private void toast( String msg )
	{
	    Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
	    toast.show();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        
        // When there are no extras, the activity finishes without calling setResult, so the caller
        // receives the default RESULT_CANCELED.
        if( extras != null ) {
        	// The comparison ignores case, so "LOGIN" also opens the login screen; any other
        	// action value opens registration.
        	if( extras.getString("action").equalsIgnoreCase("login")) {    
		        // Doing Login
				loginIntoExistingAccountScreen();
        	} else {
        		// Do Registration
        		createNewAccountScreen();
        	}
        } else {
        	// Nothing we should do
        	finish();
        }
    }
    
    private void loginIntoExistingAccountScreen()
    {
        // The token is reset here so that the first token cookie found in this session counts as
        // new.
        newLoginToken = null;
        uiHandler = new Handler();

        // onPause and onResume call CookieSyncManager.getInstance, which needs this instance to
        // have been created first.
        CookieSyncManager.createInstance(this);
		
        // Clear all cookies
		try{
			CookieManager cm = CookieManager.getInstance();
			if( cm != null )
			{
		        cm.setAcceptCookie(true);
		        // Removing all cookies keeps a token cookie from an earlier session from being
		        // found on the first page finish, which would log the user in without showing the
		        // form.
		        cm.removeAllCookie(); 				
			}
		}catch(Exception e)
		{
		    e.printStackTrace();
		}
		
        // Set up the visual, top level screen
        RelativeLayout screenContent = new RelativeLayout( this );
		
		RelativeLayout.LayoutParams screenContentLayoutParams   = 
									new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
										                            RelativeLayout.LayoutParams.FILL_PARENT);
		
		screenContentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		screenContentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		screenContent.setLayoutParams( screenContentLayoutParams );
		
		// Create the webview component
        webview = new WebView(this, null, android.R.attr.webViewStyle);
        // Only this client scans the cookies for the login token; CreateAccountWebViewClient does
        // not.
        webview.setWebViewClient( new LoginWebViewClient(this) );
        webview.getSettings().setSavePassword(false);
        webview.requestFocus(View.FOCUS_DOWN);
        // Touches give the WebView focus again so that text fields in the page receive keyboard
        // input; returning false lets the WebView still handle the event itself.
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

		RelativeLayout.LayoutParams webLayoutParams   = 
									new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
																	RelativeLayout.LayoutParams.FILL_PARENT);
		
		webLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		webLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		// The RelativeLayout draws its children in the order they are added, so the status view
		// and the spinner added later sit on top of the page.
		screenContent.addView( webview, webLayoutParams );
		
		// Create the status message
		contactingStatus = new WebView(this);
		String msg = getString(R.string.contacting_tm_webserver_status_message);
		// The status text comes from a string resource and is rendered as HTML.
		contactingStatus.loadData(msg, "text/html", "UTF-8");
		
		// Make it invisible
		contactingStatus.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams statusLayoutParams   = 
									new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
																	RelativeLayout.LayoutParams.WRAP_CONTENT);
		// With WRAP_CONTENT height and top alignment, the status message covers only a strip at
		// the top of the page.
		statusLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		statusLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		screenContent.addView( contactingStatus, statusLayoutParams );	
		
		// Set the ability to hide the status screen after the first time shown
		permanentlyHideContactingStatus = false;
		
		// Create the progress spinner
		
        progressSpinner = new ProgressBar(this);
        progressSpinner.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams progressLayoutParams   = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
												RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The spinner is centred over everything and is added last, so it draws on top of both
		// WebViews.
		progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		screenContent.addView(progressSpinner, progressLayoutParams);
        
		// Format the screen and lay it out
		
		this.setContentView(screenContent); 
		Map<String,String> extraHeaders = new HashMap<String,String>();
		extraHeaders.put("Referer", REFERRING_URL);
		
        // Every later navigation goes through LoginWebViewClient, whose onPageFinished looks for
        // the token cookie.
        webview.loadUrl( LOGIN_URL, extraHeaders );
    }

    
    
    /**
     * Sets up the same screen as loginIntoExistingAccountScreen but with
     * CreateAccountWebViewClient and the registration URL. No token is ever processed in this
     * mode, so the activity is finished here only by onBackPressed, which reports UserQuit as
     * true.
     */
    private void createNewAccountScreen()
    {
        newLoginToken = null;
        uiHandler = new Handler();

        CookieSyncManager.createInstance(this);
		
        // Clear all cookies
		try{
			CookieManager cm = CookieManager.getInstance();
			if( cm != null )
			{
		        cm.setAcceptCookie(true);
		        cm.removeAllCookie(); 				
			}
		}catch(Exception e)
		{
		    e.printStackTrace();
		}
		
        // Set up the visual, top level screen
        RelativeLayout screenContent = new RelativeLayout( this );
		
		RelativeLayout.LayoutParams screenContentLayoutParams   = 
									new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
										                            RelativeLayout.LayoutParams.FILL_PARENT);
		
		screenContentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		screenContentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		screenContent.setLayoutParams( screenContentLayoutParams );
		
		// Create the webview component
        webview = new WebView(this, null, android.R.attr.webViewStyle);
        webview.setWebViewClient( new CreateAccountWebViewClient(this) );
        webview.getSettings().setSavePassword(false);
        webview.requestFocus(View.FOCUS_DOWN);
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

		RelativeLayout.LayoutParams webLayoutParams   = 
									new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
																	RelativeLayout.LayoutParams.FILL_PARENT);
		
		webLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		webLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		screenContent.addView( webview, webLayoutParams );
		
		// Create the status message
		contactingStatus = new WebView(this);
		String msg = getString(R.string.contacting_tm_webserver_status_message);
		contactingStatus.loadData(msg, "text/html", "UTF-8");
		
		// Make it invisible
		contactingStatus.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams statusLayoutParams   = 
									new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
																	RelativeLayout.LayoutParams.WRAP_CONTENT);
		statusLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		statusLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		screenContent.addView( contactingStatus, statusLayoutParams );	
		
		// Set the ability to hide the status screen after the first time shown
		permanentlyHideContactingStatus = false;
		
		// Create the progress spinner
		
        progressSpinner = new ProgressBar(this);
        progressSpinner.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams progressLayoutParams   = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
												RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		screenContent.addView(progressSpinner, progressLayoutParams);
        
		// Format the screen and lay it out
		
		this.setContentView(screenContent); 
		Map<String,String> extraHeaders = new HashMap<String,String>();
		extraHeaders.put("Referer", REFERRING_URL);
		
        webview.loadUrl( CREATE_ACCOUNT_URL, extraHeaders );
    }
    

    @Override
    protected void onPause() {
        super.onPause();
        // stopSync and startSync are paired across pause and resume; both depend on createInstance
        // having run in the screen method called from onCreate.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }
    
    
    /**
     * This runs for each matching cookie on each finished page. For example, page A sets token
     * "abc", which is stored and posted; page B finishes with "abc" still set, so it is skipped.
     * If the server returned no user for "abc", newLoginToken has been reset to null, and the next
     * page finish posts "abc" again.
     */
    private void processLoginToken( String token )
    {
    	if( newLoginToken == null || !token.equals(newLoginToken) )
    	{
    		newLoginToken = token;
    		saveLoginToken(token);
    		
    	    // The network call runs in doInBackground, off the UI thread. onPostExecute runs on
    	    // the UI thread, where toast and finish are called.
    	    new AsyncTask<Void, Void, Void>() {
    	        
    	    	private BuzzUser userInformation;
    	        @Override
    	        protected Void doInBackground(Void... params) {
    	        	// postLoginTokenToBbqServer returns null on any error it catches, and that
    	        	// null leads to the failure branch below.
    	        	userInformation = DrupalInteractionActivity.postLoginTokenToBbqServer(token);
    	            return null;
    	        }
    	        
    	        @Override
    	        protected void onPostExecute(Void result) {
    	        	// No user came back: the login failed. The token is dropped and the page
    	        	// stays, so the user can log in again or leave with Back.
    	        	if( userInformation == null ) {
    	        		forgetLoginToken(DrupalInteractionActivity.this);
    	        		newLoginToken = null;
    	        		toast(getString(R.string.error_login_failed));
    	        		return;
    	        	}
    	        	// setResult happens before finish inside this call; the user is stored right
    	        	// after it, within the same UI-thread callback.
    	        	terminateActivityOnUiThread(false);
    	        	
    	        	// Save away the current user
    	        	BuzzApp.setLoggedInUser( userInformation );
    	        	
    	        }
    	    }.execute();
    	    
    	}
    }
    
    /**
     * The result is always RESULT_OK; callers tell a completed login from a user bail-out only by
     * the boolean "UserQuit" extra.
     */
    private void terminateActivityOnUiThread( final boolean userQuitWithBackButton ) {
    	
			Intent resultIntent = new Intent();
			
			resultIntent.putExtra("UserQuit", userQuitWithBackButton );
			
			this.setResult(Activity.RESULT_OK, resultIntent );
        	finish();

    }
    
    /**
     * super is not called, so Back never steps back through the WebView history or falls back to
     * the default cancelled result; it always ends the activity with UserQuit set to true.
     */
    @Override
    public void onBackPressed() {

    	// User pushed the back button - terminate the activity and indicate the user
    	// simply bailed
    	terminateActivityOnUiThread(true);
    	
    }
    
    private class LoginWebViewClient extends WebViewClient  {
    
    	/**
    	 * The outer activity is passed in explicitly, and every use of it is guarded by a null
    	 * check.
    	 */
    	private DrupalInteractionActivity parentActivity = null;
    	public LoginWebViewClient( DrupalInteractionActivity parentActivity ) {
    		this.parentActivity = parentActivity;
    		
    	}
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// Every link opens in this same WebView rather than being handed to another app;
    		// returning true tells the WebView the load has been handled here.
    		view.loadUrl(url);
            return true;
        }
	    
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		super.onPageStarted(view, url, favicon);
    		
    		if( parentActivity != null ) {
    			// Shows the spinner, and the status message too until the first page has finished.
    			parentActivity.showProgressMessage("Loading...");
    		}
    	}
    	
    	
    	@Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
           
            if( parentActivity != null ) {
    			parentActivity.dismissProgressMessage();
    		}
            
            // Look for the login token cookie set by the web login
            CookieManager cm = CookieManager.getInstance();
            if( cm != null ) {
            	// The cookie string has the form "a=1; tm_visitor=XYZ; b=2".
            	String cookies = cm.getCookie(COOKIE_JAR_NAME);
            	if( cookies != null ) {
            		Pattern cookiesSplitter = Pattern.compile(";");
	            	Pattern cookieSplitter  = Pattern.compile("=");
	            	// Splitting on ";" gives ["a=1", " tm_visitor=XYZ", " b=2"]; the leading
	            	// spaces are removed by trim below.
	            	String[] allCookies = cookiesSplitter.split( cookies );
	            	int numCookies = allCookies.length;
	            	if( numCookies > 0 ) {
	            		for( int i = 0; i < numCookies; i++) {
	            			String cookie = allCookies[i];
	            			// Splitting " tm_visitor=XYZ" on "=" gives [" tm_visitor", "XYZ"];
	            			// cookieParts[1] is the text between the first and second "=".
	            			String[] cookieParts = cookieSplitter.split(cookie);
	            			String cookieName = cookieParts[0];
	            			if( cookieName != null && cookieName.trim().equals(LOGIN_TOKEN_COOKIE_NAME) ) {
	            				// A cookie written as "tm_visitor" with no "=" yields one part, so
	            				// the value is null and nothing is processed.
	            				String loginTokenValue = cookieParts.length > 1 ? cookieParts[1] : null;
	            				if( parentActivity!=null && loginTokenValue != null ) {
	            					parentActivity.processLoginToken(loginTokenValue.trim());
	            				}
	            			}
	            		}
	            	}
            	}
            }
          }
    
    }
    
    
    /**
     * Shows the same loading feedback as LoginWebViewClient but never reads the cookies.
     */
    private class CreateAccountWebViewClient extends WebViewClient  {
        
    	private DrupalInteractionActivity parentActivity = null;
    	public CreateAccountWebViewClient( DrupalInteractionActivity parentActivity) {
    		this.parentActivity = parentActivity;
    		
    	}
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		view.loadUrl(url);
    		return true;
        }
	    
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		super.onPageStarted(view, url, favicon);
    		
    		if( parentActivity != null ) {
    			parentActivity.showProgressMessage("Loading...");
    		}
    	}
    	
    	
    	@Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
           
            if( parentActivity != null ) {
    			parentActivity.dismissProgressMessage();
    		}
            
          }
    
    }
    
    /**
     * Reads the body line by line and adds '\n' after each line, the last one included, so a body
     * of {"id":"7"} comes back as {"id":"7"}\n and an empty body as "". An IOException from
     * getContent is printed and "" is returned. An IOException while reading is rethrown as a
     * RuntimeException, which is not caught here because only IOException and
     * IllegalStateException are.
     */
    private static String entityToString(HttpEntity entity) {
    	StringBuilder fullString = new StringBuilder();
		String nextLine;
    	try {
            InputStream is = entity.getContent();
            // InputStreamReader is built without a charset, so it uses the platform default
            // charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            try {
                while (true) {
                    nextLine = reader.readLine();
                    if (nextLine != null)
                        fullString.append(nextLine + '\n');
                    else
                        break;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    // The stream is closed in finally whether reading ends normally or throws.
                    is.close();
                } catch (IOException ignore) {
                }
            }
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
        return fullString.toString();
    	
    }
    
    /**
     * For token abc, the request body is {"tm_visitor":"abc"}; JSONObject.quote escapes quotes and
     * backslashes in the token. The HTTP status is not examined, and only the body decides the
     * result. The body must be a JSON object with an "id" field, or a JSONException leads to a
     * null return; name, city and state default to "".
     */
    public static BuzzUser postLoginTokenToBbqServer(final String token) {
    	
    	BuzzUser userInformation = null;
    	String json = "{\"tm_visitor\":" + JSONObject.quote(token) + "}";
    	
    	HttpClient client = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost();
    	try {
			httppost.setURI( new URI(POST_TOKEN_URL) );
			httppost.setHeader("Content-type", "application/json");

			StringEntity sEntity = new StringEntity( json, "UTF-8");
			
			httppost.setEntity(sEntity);
			
			HttpResponse response = client.execute(httppost);
			String userInformationString = entityToString( response.getEntity() );
			
			// An empty body, such as the result of a failed read in entityToString, skips parsing
			// and leaves the result null.
			if( userInformationString != null && !userInformationString.equals("") ) {
				JSONObject userInformationJson = new JSONObject( userInformationString );
				
				userInformation = new BuzzUser( userInformationJson.getString("id"), 
												"",
		    									userInformationJson.optString("name",""), 
		    									userInformationJson.optString("city",""),
		    									userInformationJson.optString("state",""));
				
			}
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		} catch (ClientProtocolException e3) {
			e3.printStackTrace();
		} catch (IOException e4) {
			e4.printStackTrace();
		} catch (JSONException e5) {
			e5.printStackTrace();
		} finally {
			// Shutting down the connection manager in finally releases the client's connections on
			// every path, including the caught exceptions.
			client.getConnectionManager().shutdown();
		}
		
		return userInformation;
    }
    
    private void showProgressMessage( String message ) {
    	if( progressSpinner != null ) {
    		
    		progressSpinner.setVisibility(View.VISIBLE);
    	}
    	if( contactingStatus != null && !permanentlyHideContactingStatus ) {
    		
    		contactingStatus.setVisibility(View.VISIBLE);
    		
    	}
    }
			
    /**
     * Once this has run, the status message stays hidden for the rest of the activity, because
     * only the screen methods reset the flag and onCreate calls one of them just once.
     */
    private void dismissProgressMessage() {
    	if( progressSpinner != null ) {
    		
    		progressSpinner.setVisibility(View.INVISIBLE);
    	}
    	
    	if( contactingStatus != null ) {
    		
    		contactingStatus.setVisibility(View.INVISIBLE);
    		permanentlyHideContactingStatus = true;
    		
    	}
    }
    
    private void logTraceMessage( final String Caller, final String Trace ) {
    	try {
    		final String Message = Caller + " : " + Trace;
	    	Log.d("Trace", Message );
    	} catch( Exception ignore ) {    		
    	}

    }
   
    
}
