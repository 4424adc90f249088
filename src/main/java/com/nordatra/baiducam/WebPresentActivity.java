/*
 * Shows the page named by EXTRA_URL in a WebView with JavaScript and zoom enabled. The action bar
 * uses EXTRA_TITLE, or the page's own title when that extra is missing or empty. The progress bar
 * is shown at each load and hidden by TheWebChromeClient at 100. The refresh item reloads the same
 * URL, and closing plays the slide-out transition.
 */
package com.nordatra.baiducam;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * 用WebView展示指定的网页。
 */
public class WebPresentActivity extends ActionBarActivity {

	public static final String EXTRA_TITLE = "com.nordatra.baiducam.TITLE";

	public static final String EXTRA_URL = "com.nordatra.baiducam.URL";

	private String mTitle;

	private String mURLString;

	private WebView mWebView;

	private ProgressBar mProgressBar;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_present);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();

		mTitle = intent.getStringExtra(EXTRA_TITLE);
		// A missing title shows as empty until onReceivedTitle fills it in.
		setTitle(mTitle == null ? "" : mTitle);

		mURLString = intent.getStringExtra(EXTRA_URL);
		// A missing or empty URL stops onCreate with an exception before any view is set up.
		if (mURLString == null || mURLString.length() == 0) {
			throw new IllegalArgumentException("The url must be specified with EXTRA_URL");
		}

		mWebView = (WebView)findViewById(R.id.web_view);
		mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setUseWideViewPort(true);
		// A wide viewport together with overview mode opens the page zoomed out to fit its width.
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.setWebChromeClient(new TheWebChromeClient());
		mWebView.loadUrl(mURLString);

		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.web_present, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();
		switch (id) {
		// The app's own home id and the platform's up id both close the activity with the same
		// transition as back.
		case R.id.home:
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.clip_out_right);
			break;
		case R.id.action_refresh:
			// The current load is stopped and the bar shown again, so the progress for the new
			// load starts over.
			mWebView.stopLoading();
			mProgressBar.setVisibility(View.VISIBLE);
			mWebView.loadUrl(mURLString);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.clip_out_right);
	}

	private class TheWebChromeClient extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (mTitle == null || mTitle.length() == 0) {
				setTitle(title);
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			mProgressBar.setProgress(newProgress);
			// Only full progress hides the bar; lower values just update it.
			if (100 == newProgress) {
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		}

	}

}
