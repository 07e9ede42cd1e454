/*
 * Holds process-wide state for the app: the application context, a connectivity check with its
 * offline toast, a distance helper and the logged-in user. The user is stored under five keys in a
 * private preferences file and cached in a static field. A non-empty stored id is what counts as
 * logged in. Every static method that reaches context depends on onCreate having run first.
 */
package com.talriza.texasbbq;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.talriza.texasbbq.types.BuzzUser;

public class BuzzApp extends Application {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Set in onCreate; isOnline, displayOfflineMessage and getSharedPreferences all read it.
     */
    private static Context context;

    private static final String PREFS = "bbq";
    private static final String PREF_LOGGED_IN_USER_ID = PREFS + "_logged_in_user_id";
    private static final String PREF_LOGGED_IN_USER_NAME = PREFS + "_logged_in_user_name";
    private static final String PREF_LOGGED_IN_USER_EMAIL = PREFS + "_logged_in_user_email";
    private static final String PREF_LOGGED_IN_USER_CITY = PREFS + "_logged_in_user_city";
    private static final String PREF_LOGGED_IN_USER_STATE = PREFS + "_logged_in_user_state";

    /**
     * Cache of the stored user. It is empty after a process restart and is rebuilt from
     * preferences on the first getLoggedInUser call.
     */
    private static BuzzUser loggedInUser = null;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline; otherwise the active network's connected state is
        // returned.
        return cm.getActiveNetworkInfo() == null ? false : cm.getActiveNetworkInfo().isConnected();
    }

    public static void displayOfflineMessage() {
        Toast.makeText(context.getApplicationContext(), context.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
    }

    public static SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    //Function to return the distance between two coordinates in miles
    public static double calculateDistance(double lat1,double lon1,double lat2,double lon2) {
        // Flat approximation: the latitude difference and the longitude difference, scaled by both
        // latitudes' cosines, are combined in degrees and converted to miles. Two points one
        // degree of latitude apart on the same meridian give 3958 × 3.1415926 / 180 ≈ 69.1 miles.
        int radius=3958;//miles
        double rad=3.1415926, deg=57.29578;
        return radius*rad*Math.sqrt((lat1-lat2)*(lat1-lat2) + Math.cos(lat1/deg)*Math.cos(lat2/deg)*(lon1-lon2)*(lon1-lon2) )/180;
    }

    public static void setLoggedInUser(BuzzUser user) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        // A null user writes empty strings to all five keys, which isUserLoggedIn reads as logged
        // out; unsetLoggedInUser relies on this.
        String id = (user == null ? "" : user.getUserId());
        String name = (user == null ? "" : user.getName());
        String email = (user == null ? "" : user.getEmail());
        String city = (user == null ? "" : user.getCity());
        String state = (user == null ? "" : user.getState());

        editor.putString(PREF_LOGGED_IN_USER_ID, id);
        editor.putString(PREF_LOGGED_IN_USER_NAME, name);
        editor.putString(PREF_LOGGED_IN_USER_EMAIL, email);
        editor.putString(PREF_LOGGED_IN_USER_CITY, city);
        editor.putString(PREF_LOGGED_IN_USER_STATE, state);
        // commit writes synchronously, so the new login state is already stored when this method
        // returns.
        editor.commit();

        loggedInUser = user;
    }

    public static void unsetLoggedInUser() {
        setLoggedInUser(null);
    }

    /**
     * Returns null when logged out. Otherwise it returns the cached user, rebuilt from the stored
     * keys when the cache is empty.
     */
    public static BuzzUser getLoggedInUser() {
        BuzzUser user = null;

        if (isUserLoggedIn()) {
            if (loggedInUser == null) {
                loggedInUser = new BuzzUser(
                        getSharedPreferences().getString(PREF_LOGGED_IN_USER_ID, ""),
                        getSharedPreferences().getString(PREF_LOGGED_IN_USER_EMAIL, ""),
                        getSharedPreferences().getString(PREF_LOGGED_IN_USER_NAME, ""),
                        getSharedPreferences().getString(PREF_LOGGED_IN_USER_CITY, ""),
                        getSharedPreferences().getString(PREF_LOGGED_IN_USER_STATE, ""));
            }

            user = loggedInUser;
        }

        return user;
    }

    public static boolean isUserLoggedIn() {
        return !getSharedPreferences().getString(PREF_LOGGED_IN_USER_ID, "").equals("");
    }

    public static boolean isLoggedIntoTwitter() {
        return false;
    }

    public static boolean isLoggedIntoFacebook() {
        return false;
    }
}
