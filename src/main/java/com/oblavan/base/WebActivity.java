/*
 * Shows a web page in a WebView with JavaScript enabled, and hands back-key and menu handling to
 * the engine activity held in Settings. The back key always switches to the riddles view through
 * selectRiddles(true) and reports the key as handled. Until the first page finishes loading, the
 * WebView follows links itself. After that, Misc.shouldOverrideUrlLoading decides.
 */
package com.oblavan.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import common.utils.Misc;

public class WebActivity extends Activity {
	private WebView webView;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {    	
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Settings.getInstance().engineActivity.selectRiddles(true);
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
    	return Settings.getInstance().engineActivity.onCreateOptionsMenu(menu);
    } 
    
    @Override    
    public boolean onPrepareOptionsMenu(Menu menu) {    	
    	return Settings.getInstance().engineActivity.onPrepareOptionsMenu(menu);    	
    } 

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
    	return Settings.getInstance().engineActivity.onOptionsItemSelected(item);
    }	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(Settings.getLayoutId("jdp_web"));
		
		webView = (WebView) findViewById(Settings.getResourceId("jdp_webview"));
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new TabWebViewClient());
		
		webView.loadUrl("http://www.google.com");
	}
	
	/**
	 * Set on every finished page, but only the first one matters.
	 */
	protected boolean firstPageDone = false;

	private class TabWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			firstPageDone = true;
		}
	
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Before the first page is done, returning false lets the WebView load the requested
			// URL itself.
			boolean ret = false;
			if (firstPageDone) {
				ret = Misc.shouldOverrideUrlLoading(Settings.getInstance().engineActivity, view, url);
			}
			return ret;
		}
	}
}
