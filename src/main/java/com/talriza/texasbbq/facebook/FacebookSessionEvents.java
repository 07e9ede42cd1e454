package com.talriza.texasbbq.facebook;

import java.util.ArrayList;

/**
 * Tells the screens that asked for a Facebook login how it ended. Each listener hears of the next
 * login only.
 */
public class FacebookSessionEvents {
	private static ArrayList<AuthListener> authListeners = new ArrayList<AuthListener>();

	public interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static synchronized void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	private static synchronized ArrayList<AuthListener> takeAuthListeners() {
		ArrayList<AuthListener> listeners = authListeners;
		authListeners = new ArrayList<AuthListener>();
		return listeners;
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : takeAuthListeners()) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : takeAuthListeners()) {
			listener.onAuthFail(error);
		}
	}
}
