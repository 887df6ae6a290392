package com.oblavan.townplayers;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblavan.base.Settings;

import common.utils.Misc;

/**
 * List tab of the multiplayer mode: the page of sessions served by the session server, shown like the About page.
 */
public class Furet3ListWebActivity extends Activity {
	private WebView webView;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return Settings.getInstance().portalActivity.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return Settings.getInstance().portalActivity.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return Settings.getInstance().portalActivity.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Settings.getLayoutId("jdp_web"));
		webView = (WebView) findViewById(Settings.getResourceId("jdp_webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return Misc.shouldOverrideUrlLoading(Furet3ListWebActivity.this, view, url);
			}
		});
		webView.loadUrl(Furet3Manager.serverUrlString + "list");
	}
}
