/*
 * Pulls venue changes from a web service into the local venue database in three separate passes:
 * additions, updates and deletions. Each pass sends the time of its own last successful run, kept
 * in SharedPreferences, as the date in a GET query. It applies the returned JSON array through
 * DBAdapter and then stores the time that pass started. The *Async methods cancel the previous
 * task of the same kind, held in a static field, and run a pass on an AsyncTask; checkForAllAsync
 * runs all three passes one after another on a single task. Failures are printed and leave the
 * stored date as it was.
 */
package com.talriza.texasbbq.data;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talriza.texasbbq.BuzzApp;
import com.talriza.texasbbq.R;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DBProcess {

    private static final String TAG = DBProcess.class.getSimpleName();

    /**
     * Preference keys holding, for each pass, the start time of its last successful run. The set*
     * methods write them in BuzzApp.DATE_FORMAT, and they are read back as the raw string sent in
     * the query.
     */
    private static final String PREF_DATE_LAST_ADD = "dateOfLastAdd";
    private static final String PREF_DATE_LAST_DEL = "dateOfLastDelete";
    private static final String PREF_DATE_LAST_UPD = "dateOfLastUpdate";

    /**
     * Sent as the date when a pass has never stored one, so the first run of each pass queries
     * from this fixed time.
     */
    private static final String DEFAULT_DATE = "2011-10-26 21:00:00";

    /**
     * Most recently started task of each kind, kept so the matching cancel method can reach it;
     * null until the first *Async call of that kind.
     */
    private static CheckForAllTask all = null;
    private static CheckForAdditionsTask additions = null;
    private static CheckForDeletionsTask deletions = null;
    private static CheckForUpdatesTask updates = null;

    /**
     * Only static members are used; no instances are made.
     */
    private DBProcess() {}

    // ====================================================
    // Async Tasks
    // ====================================================
    private static class CheckForAllTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs the passes in sequence on this one background thread: additions, then updates,
            // then deletions. Each pass catches its own exceptions, so a failure in one does not
            // stop the next.
            DBProcess.checkForAdditions();
            DBProcess.checkForUpdates();
            DBProcess.checkForDeletions();
            return null;
        }
    }

    /**
     * Each single-pass task wraps one synchronous pass so its network and database work run off
     * the calling thread.
     */
    private static class CheckForAdditionsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DBProcess.checkForAdditions();
            return null;
        }
    }

    private static class CheckForDeletionsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DBProcess.checkForDeletions();
            return null;
        }
    }

    private static class CheckForUpdatesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DBProcess.checkForUpdates();
            return null;
        }
    }

    // ====================================================
    // Get/set the date of additions, deletions, and updates
    // ====================================================
    private static String getLastAdditionsDate() {
        SharedPreferences sp = BuzzApp.getSharedPreferences();
        // Returns the string exactly as stored, without parsing, or DEFAULT_DATE when the key is
        // absent.
        return sp.getString(PREF_DATE_LAST_ADD, DEFAULT_DATE);
    }

    private static String getLastDeletionsDate() {
        SharedPreferences sp = BuzzApp.getSharedPreferences();
        return sp.getString(PREF_DATE_LAST_DEL, DEFAULT_DATE);
    }

    private static String getLastUpdatesDate() {
        SharedPreferences sp = BuzzApp.getSharedPreferences();
        return sp.getString(PREF_DATE_LAST_UPD, DEFAULT_DATE);
    }

    private static void setLastAdditionsDate(Date date) {
        // A new formatter with the default locale and time zone, so the stored text is
        // device-local time.
        SimpleDateFormat sdf = new SimpleDateFormat(BuzzApp.DATE_FORMAT);
        SharedPreferences sp = BuzzApp.getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREF_DATE_LAST_ADD, sdf.format(date));
        // commit writes synchronously on the calling thread, which here is the pass's background
        // thread.
        editor.commit();
    }

    private static void setLastDeletionsDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(BuzzApp.DATE_FORMAT);
        SharedPreferences sp = BuzzApp.getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREF_DATE_LAST_DEL, sdf.format(date));
        editor.commit();
    }

    private static void setLastUpdatesDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(BuzzApp.DATE_FORMAT);
        SharedPreferences sp = BuzzApp.getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREF_DATE_LAST_UPD, sdf.format(date));
        editor.commit();
    }

    /**
     * cancel(false) does not interrupt a running pass, and doInBackground never checks
     * isCancelled, so a pass already running goes on to completion; only a task not yet started is
     * stopped.
     */
    public static void cancelCheckForAdditionsAsync() {
        if (additions != null && !additions.isCancelled()) {
            additions.cancel(false);
        }
    }

    public static void cancelCheckForDeletionsAsync() {
        if (deletions != null && !deletions.isCancelled()) {
            deletions.cancel(false);
        }
    }

    public static void cancelCheckForUpdatesAsync() {
        if (updates != null && !updates.isCancelled()) {
            updates.cancel(false);
        }
    }

    public static void cancelCheckForAllAsync() {
        if (all != null && !all.isCancelled()) {
            all.cancel(false);
        }
    }

    /**
     * Cancels the previous whole-sync task and replaces the field; an earlier run may still be
     * working after this returns, since cancel does not stop it.
     */
    public static void checkForAllAsync() {
        cancelCheckForAllAsync();
        all = new CheckForAllTask();
        all.execute();
    }

    public static void checkForAdditionsAsync() {
        cancelCheckForAdditionsAsync();
        additions = new CheckForAdditionsTask();
        additions.execute();
    }

    public static void checkForAdditions() {
        // When offline the pass does nothing and keeps the stored date, so the next online run
        // still covers the gap.
        if (BuzzApp.isOnline()) {
            HttpClient httpclient = null;
            DBAdapter db = null;

            try {
                // Set the data add date for next sync to the date when this sync started.
                Date dateNextAdd = new Date();

                // The finally block closes this adapter whether or not the pass succeeds.
                db = new DBAdapter();
                db.open();

                // The five-argument URI constructor percent-encodes characters illegal in a query,
                // so the space in a date such as DEFAULT_DATE is sent as %20; the query reads
                // date=<last date>&type=new.
                URI uri = new URI(BuzzApp.getContext().getString(R.string.uri_type),
                        BuzzApp.getContext().getString(R.string.uri_root),
                        BuzzApp.getContext().getString(R.string.uri_get_places_updated),
                        "date=" + getLastAdditionsDate() + "&type=new",
                        null);

                httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(uri.toASCIIString());
                httpget.addHeader("Accept", "application/json");

                HttpResponse response = httpclient.execute(httpget);
                // A body of the word null, in any case, means no changes and skips parsing. Any
                // other body must be a JSON array, or JSONArray throws and the pass ends without
                // moving the date.
                String jsonVenues = EntityUtils.toString(response.getEntity());
                if (jsonVenues.compareToIgnoreCase("null") != 0) {
                    JSONArray json = new JSONArray(jsonVenues);

                    for (int idx = 0; idx < json.length(); idx++) {
                       JSONObject venue = json.getJSONObject(idx);

                        // optString turns missing fields into empty strings, so a venue lacking
                        // venueId is still passed on with an empty id.
                        db.createVenue(
                                venue.optString("venueId", ""),
                                venue.optString("name", ""),
                                venue.optString("address", ""),
                                venue.optString("city", ""),
                                venue.optString("state", ""),
                                venue.optString("phone", ""),
                                venue.optString("hours", ""),
                                venue.optString("header", ""),
                                venue.optString("description", ""),
                                venue.optString("tmRating", ""),
                                venue.optString("website", ""),
                                venue.optString("otherUrl", ""),
                                venue.optString("longitude", ""),
                                venue.optString("latitude", ""),
                                venue.optString("foursquareId", ""),
                                venue.optString("source", ""),
                                venue.optString("snob", ""),
                                venue.optString("snobLink", "")
                        );
                    }
                }
                // Reached only when the request, the parsing and every insert succeeded. After any
                // exception the date stays put and the next run asks for the same window again,
                // while rows already inserted remain.
                setLastAdditionsDate(dateNextAdd);
            } catch (Exception e) {
                // Errors are only printed; callers, including the async tasks, get no signal that
                // the pass failed.
                e.printStackTrace();
            } finally {
                // Shutting down the connection manager releases the client's connections; the null
                // checks cover a failure before either object was created.
                if (httpclient != null) httpclient.getConnectionManager().shutdown();
                if (db != null) db.close();
            }
        }
    }

    public static void checkForDeletionsAsync() {
        cancelCheckForDeletionsAsync();
        deletions = new CheckForDeletionsTask();
        deletions.execute();
    }

    public static void checkForDeletions() {
        if (BuzzApp.isOnline()) {
            HttpClient httpclient = null;
            DBAdapter db = null;

            try {
                // Captured before the request, as in the additions pass, so the next deletion pass
                // starts from the moment this one began.
                Date dateNextDel = new Date();
                db = new DBAdapter();
                db.open();

                URI uri = new URI(BuzzApp.getContext().getString(R.string.uri_type),
                        BuzzApp.getContext().getString(R.string.uri_root),
                        BuzzApp.getContext().getString(R.string.uri_get_places_updated),
                        "date=" + getLastDeletionsDate() + "&type=remove",
                        null);

                httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(uri.toASCIIString());
                httpget.addHeader("Accept", "application/json");

                HttpResponse response = httpclient.execute(httpget);
                String jsonVenues = EntityUtils.toString(response.getEntity());
                if (jsonVenues.compareToIgnoreCase("null") != 0) {
                    JSONArray json = new JSONArray(jsonVenues);

                    for (int idx = 0; idx < json.length(); idx++) {
                        JSONObject venue = json.getJSONObject(idx);
                        // Unlike the other passes this uses getString, so an entry without venueId
                        // throws and ends the loop; deletions already made stay, and the date is
                        // not advanced.
                        db.deleteVenue(venue.getString("venueId"));
                    }
                }
                setLastDeletionsDate(dateNextDel);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpclient != null) httpclient.getConnectionManager().shutdown();
                if (db != null) db.close();
            }
        }
    }

    public static void checkForUpdatesAsync() {
        cancelCheckForUpdatesAsync();
        updates = new CheckForUpdatesTask();
        updates.execute();
    }

    public static void checkForUpdates() {
        if (BuzzApp.isOnline()) {
            HttpClient httpclient = null;
            DBAdapter db = null;

            try {
                Date dateNextUpd = new Date();
                db = new DBAdapter();
                db.open();

                // This query carries no type parameter, while the additions and deletions requests
                // add type=new and type=remove.
                URI uri = new URI(BuzzApp.getContext().getString(R.string.uri_type),
                        BuzzApp.getContext().getString(R.string.uri_root),
                        BuzzApp.getContext().getString(R.string.uri_get_places_updated),
                        "date=" + getLastUpdatesDate(),
                        null);

                httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(uri.toASCIIString());
                httpget.addHeader("Accept", "application/json");

                HttpResponse response = httpclient.execute(httpget);
                String jsonVenues = EntityUtils.toString(response.getEntity());
                if (jsonVenues.compareToIgnoreCase("null") != 0) {
                    JSONArray json = new JSONArray(jsonVenues);

                    for (int idx = 0; idx < json.length(); idx++) {
                        JSONObject venue = json.getJSONObject(idx);

                        // Fields go to updateVenue in the same order and with the same
                        // empty-string defaults as createVenue in checkForAdditions.
                        db.updateVenue(
                                venue.optString("venueId", ""),
                                venue.optString("name", ""),
                                venue.optString("address", ""),
                                venue.optString("city", ""),
                                venue.optString("state", ""),
                                venue.optString("phone", ""),
                                venue.optString("hours", ""),
                                venue.optString("header", ""),
                                venue.optString("description", ""),
                                venue.optString("tmRating", ""),
                                venue.optString("website", ""),
                                venue.optString("otherUrl", ""),
                                venue.optString("longitude", ""),
                                venue.optString("latitude", ""),
                                venue.optString("foursquareId", ""),
                                venue.optString("source", ""),
                                venue.optString("snob", ""),
                                venue.optString("snobLink", "")
                        );
                    }
                }
                // As in the other passes, stored only after a fully successful run.
                setLastUpdatesDate(dateNextUpd);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpclient != null) httpclient.getConnectionManager().shutdown();
                if (db != null) db.close();
            }
        }
    }
}
