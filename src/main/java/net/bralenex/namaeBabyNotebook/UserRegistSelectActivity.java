/*
 * Shows a bundled HTML page in a WebView and uses it as a menu for choosing a registration type.
 * Every link the page follows is caught, and instead of loading the link the screen opens
 * UserRegistActivity. Links whose URL contains "userRegistPremium.htm" set isPremium to true; any
 * other link sets it to false.
 */
package net.bralenex.namaeBabyNotebook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UserRegistSelectActivity extends TemplateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.user_regist_select);

		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		String haveEmail = prefs.getString(getText(R.string.email).toString(), "");
		String havePass = prefs.getString(getText(R.string.hashedPassword).toString(), "");

		WebView webView = (WebView) findViewById(R.id.userRegistWebView);
		WebSettings settings = webView.getSettings();
		// JavaScript is enabled, and so is opening windows from script.
		settings.setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.loadUrl("file:///android_asset/userRegistSelect.html");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("userRegistPremium.htm")) {
					Intent registNavi = new Intent(UserRegistSelectActivity.this, UserRegistActivity.class);
					registNavi.putExtra("isPremium", true);
					startActivity(registNavi);
				} else {
					Intent registNavi = new Intent(UserRegistSelectActivity.this, UserRegistActivity.class);
					registNavi.putExtra("isPremium", false);
					startActivity(registNavi);
				}
				return true;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * A WebView client that loads every requested URL in the same view instead of handing it to
	 * another app.
	 */
	private class CustomBrowserClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
