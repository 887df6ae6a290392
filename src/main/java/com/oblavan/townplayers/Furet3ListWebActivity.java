package com.oblavan.townplayers;

import android.webkit.WebView;

import com.oblavan.base.AboutActivity;
import com.oblavan.base.Settings;

/**
 * List tab of the multiplayer mode: the page of sessions served by the session server, shown like the About page.
 */
public class Furet3ListWebActivity extends AboutActivity {
	@Override
	protected void displayFirstPage() {
		((WebView) findViewById(Settings.getResourceId("jdp_webview"))).loadUrl(Furet3Manager.serverUrlString + "list");
	}
}
