/*
 * Stand-in for the Facebook SDK's Facebook class (a sign-in service is not rebuilt here): sign-in
 * always succeeds, a wall post made with a session answers with a new post id, and logout ends the
 * session.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.Session;

import java.io.IOException;

public class Facebook {
	private static int postCount = 0;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return Session.getAccessToken() != null;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", Session.open());
		listener.onComplete(values);
	}

	public String logout(Context context) {
		Session.close();
		return "true";
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		if (!isSessionValid()) {
			throw new IOException("An active access token must be used");
		}
		synchronized (Facebook.class) {
			return "{\"id\":\"" + graphPath.replace('/', '_') + "_" + (++postCount) + "\"}";
		}
	}
}
