/*
 * Shows one web page inside the app, in an embedded WebView with its own close, back and forward
 * buttons. onCreate reads the page address and an optional heading from the launching intent's
 * extras and wires the back and forward buttons to the view's history. Links followed from the
 * page load in the same view, and a progress bar is shown until each load reaches 100.
 */
package com.talriza.texasbbq;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class BrowserActivity extends Activity {
	/**
	 * Shown again when a link is followed and hidden once loading reaches 100. The chrome client's
	 * callback parameter has the same name, so that code reaches this field through
	 * BrowserActivity.this.
	 */
	private ProgressBar progress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);

		if (!BuzzApp.isOnline()) {
			BuzzApp.displayOfflineMessage();
		}

		// The launching intent must carry extras with a "url" entry; "title" is optional and falls
		// back to the app name.
		Bundle b = this.getIntent().getExtras();
		String url = b.getString("url");
		String title = getString(R.string.app_name);

		if (b.containsKey("title")) {
			title = b.getString("title");
		}

		final WebView webView = (WebView)findViewById(R.id.webViewExt);
		Button back = (Button) findViewById(R.id.buttonBack);
		Button webBack = (Button) findViewById(R.id.imageButtonBack);
		Button webForward = (Button) findViewById(R.id.imageButtonForward);
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		progress = (ProgressBar) findViewById(R.id.progressBar);

		textTitle.setText(title);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});

		webForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				BrowserActivity.this.setTitle(R.string.loading);
	            // The page reports 0 to 100 while the window's progress scale runs to 10000, so 50
	            // becomes 5000.
	            BrowserActivity.this.setProgress(progress * 100);
	            if(progress == 100) {
	            	BrowserActivity.this.progress.setVisibility(View.GONE);
	            }
	        }
		});
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				BrowserActivity.this.progress.setVisibility(View.VISIBLE);

				view.loadUrl(url);

				// Returning true tells the WebView the load was handled here, so the link opens in
				// this view.
				return true;
			}
		});

		webView.loadUrl(url);
	}
}
