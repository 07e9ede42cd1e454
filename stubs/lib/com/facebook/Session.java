/*
 * Stand-in for the Facebook SDK's session (a sign-in service is not rebuilt here). It holds the
 * signed-in token for the whole process. As in the SDK, closing the session needs the static
 * context, which LogoutBugWorkaround sets.
 */
package com.facebook;

import android.content.Context;

public class Session {
	private static Context staticContext = null;
	private static String accessToken = null;
	private static int tokenCount = 0;

	static void initializeStaticContext(Context context) {
		staticContext = context.getApplicationContext();
	}

	public static synchronized String open() {
		accessToken = "stand-in-token-" + (++tokenCount);
		return accessToken;
	}

	public static synchronized String getAccessToken() {
		return accessToken;
	}

	public static synchronized void close() {
		if (staticContext == null) {
			throw new IllegalStateException("Session: static context not initialized");
		}
		accessToken = null;
	}
}
