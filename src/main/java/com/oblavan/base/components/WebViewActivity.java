package com.oblavan.base.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblavan.base.Settings;

/**
 * Shows a web page inside the application.
 */
public class WebViewActivity extends Activity {

	/** Started from the application context, so it works from the portal as well as the engine. */
	public static void showUrl(String url) {
		Intent intent = new Intent();
		intent.setClass(Settings.getInstance().applicationContext, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Settings.getInstance().applicationContext.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this same view.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
