/*
 * Opens the system image picker as soon as the screen is created, then ends after one outcome. A
 * picked image is copied into the cache directory on a background task, uploaded for the logged-in
 * user and, on success, decoded and handed to the profile screen. A cancelled pick, missing data
 * or any failure closes the screen, and failures also show a toast. The task field lets onDestroy
 * cancel an upload still in flight.
 */
package com.talriza.texasbbq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.talriza.texasbbq.data.WebServiceAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image from the gallery, uploads it as the profile photo and closes.
 */
public class YouProfileGalleryActivity extends Activity {
	private static final int ACTIVITY_PICK_IMAGE = 1;

	private UploadImageTask uploadImageTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), ACTIVITY_PICK_IMAGE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the background thread, and a cancelled AsyncTask skips
		// onPostExecute, so no profile update or toast follows a destroyed screen.
		if (uploadImageTask != null) { uploadImageTask.cancel(true); }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All four checks must pass; a back press in the picker returns RESULT_CANCELED with null
		// data and goes straight to finish().
		if (ACTIVITY_PICK_IMAGE == requestCode && RESULT_OK == resultCode && data != null && data.getData() != null) {
			uploadImageTask = new UploadImageTask();
			uploadImageTask.execute(data.getData());
		} else {
			finish();
		}
	}

	/**
	 * Copies the picked image to a file, uploads it and passes back its bitmap, or null on failure.
	 */
	private class UploadImageTask extends AsyncTask<Uri, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Uri... params) {
			try {
				// Every upload writes the same cache file name, so each pick overwrites the
				// previous copy.
				File file = new File(getCacheDir(), "profile.jpg");
				InputStream in = getContentResolver().openInputStream(params[0]);
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					// read returns -1 at end of stream; the n > 0 test also ends the copy on a
					// zero-byte read.
					for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
					out.close();
				}
				String path = file.getAbsolutePath();
				// The bitmap is decoded from the local copy, not fetched back from the server, and
				// only when the upload reports success.
				return WebServiceAdapter.uploadUserImage(BuzzApp.getLoggedInUser().getUserId(), path) ? BitmapFactory.decodeFile(path) : null;
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a failed read of the picked stream, becomes null, which
				// onPostExecute turns into the error toast.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			super.onPostExecute(image);
			if (image != null) {
				YouProfileActivity.setProfileImage(image);
			} else {
				Toast.makeText(BuzzApp.getContext(), getString(R.string.error_uploading_photo), Toast.LENGTH_LONG).show();
			}
			// Both outcomes finish, so the screen never outlives the task.
			finish();
		}
	}
}
