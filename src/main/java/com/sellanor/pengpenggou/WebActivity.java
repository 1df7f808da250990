/*
 * Opens the marketing campaign page for a picture, passed in the PIC_CAMPAIGN extra, inside an
 * embedded WebView with JavaScript and zoom controls enabled. prepareURL builds the address from
 * server constants and the picture's fields. Links clicked on the page stay in the same view, and
 * pages with certificate errors are not loaded.
 */
package com.sellanor.pengpenggou;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sellanor.pengpenggou.config.BaseActivity;
import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.http.Seeker;
import com.sellanor.pengpenggou.models.Pic;

public class WebActivity extends BaseActivity {

	/**
	 * constants
	 */
	public static final String PIC_CAMPAIGN = "pic_campaign";
	private Pic pic;
	
	/**
	 * UI variables
	 */
	private ProgressDialog progressBar;
	
	/** 
	 * components
	 */
	private TextView textViewResponse;
	private WebView webView;
	

	/**
	 * Joins URL_SERVER and REQUEST_MARKETING directly, then appends the marketing URL, file name
	 * and owner openid separated by slashes. For example, marketing "spring", file "a.jpg" and
	 * openid "u1" end in "spring/a.jpg/u1". It needs pic and its user profile to be non-null.
	 */
	private String prepareURL() {
		return new StringBuilder(StaticDef.URL_SERVER)
			.append(StaticDef.REQUEST_MARKETING)
			.append(pic.getMarketingUrl())
			.append("/")
			.append(pic.getPicFileName())
			.append("/")
			.append(pic.getUserProfile().openid)
			.toString();
	}
	
	public void onClickGoBack(View view){
		finish();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back closes the screen directly rather than stepping back through the WebView's history.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		
			finish();
			return false;
			
		} else {
			return super.dispatchKeyEvent(event);
			
		}
	}
	/**
	 * create view, initialize activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pic = getIntent().getParcelableExtra(PIC_CAMPAIGN);
		// Without a picture there is nothing to build the URL from, so the activity closes before
		// setting any layout.
		if(pic == null) {
			finish();
			return;
		}
		setContentView(R.layout.market_campaign);
		
		textViewResponse = (TextView) findViewById(R.id.textViewResponse);
		webView = (WebView) findViewById(R.id.webView);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link in this view and returning true keeps navigation inside the
				// activity instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			@SuppressLint("NewApi")
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();	// Refuse pages with an invalid https certificate
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.i("TaoBao WebView", "page finished url: " + url);
			}
			
		});
		// The campaign page of the picture's marketing URL on our server.
		webView.loadUrl(prepareURL());
	}
	
	class AsyncMarketLoader extends AsyncTask<String, Integer, String> {

		private String url;

		public AsyncMarketLoader(String nUrl) {
			Log.d(getClass().getSimpleName(), "url: " + nUrl);
			url = nUrl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressBar.dismiss();
			textViewResponse.setText(result);
		}

		@Override
		protected String doInBackground(String... params) {
			return new Seeker(myUserProfile).getMarketCampaign(url);
		}

	}
}
