package com.talriza.texasbbq.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.LogoutBugWorkaround;
import com.facebook.android.Facebook;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Signs the user in to Facebook, posts to the wall and signs out. The SDK keeps the session, so a
 * connector made on another screen sees the same one. Each login's outcome goes to the listeners
 * in FacebookSessionEvents.
 */
public class FacebookConnector {
	private Facebook facebook;
	private Activity activity;
	private Context context;
	private String[] permissions;

	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
		this.facebook = new Facebook(appId);
		this.activity = activity;
		this.context = context;
		this.permissions = permissions;
	}

	public Facebook getFacebook() {
		return this.facebook;
	}

	public void login() {
		facebook.authorize(activity, permissions, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				FacebookSessionEvents.onLoginSuccess();
			}

			public void onCancel() {
				FacebookSessionEvents.onLoginError("Action Canceled");
			}
		});
	}

	public void logout() {
		// The SDK's logout fails unless its static context was set first.
		LogoutBugWorkaround.initializeStaticContext(context);
		facebook.logout(context);
	}

	/**
	 * Throws when the post is refused; a post that went through answers with its id.
	 */
	public void postMessageOnWall(String message) throws Exception {
		Bundle parameters = new Bundle();
		parameters.putString("message", message);
		String response = facebook.request("me/feed", parameters, "POST");
		if (response == null || !new JSONObject(response).has("id")) {
			throw new IOException("Facebook refused the post: " + response);
		}
	}
}
