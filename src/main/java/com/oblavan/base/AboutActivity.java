/*
 * Shows the about page in a WebView. The HTML comes from a formatted resource string that has the
 * app version inserted into it. The back key steps through the WebView's history before it closes
 * the activity. The options menu is handled by the portal activity held in Settings, so that
 * activity must already be set when this screen builds its menu.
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

public class AboutActivity extends Activity 
{
	private WebView webView;
	
	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event)
  	{
  		boolean ret=false;
  		
  		// The back key is consumed only while the WebView has pages to return to; otherwise it
  		// falls through to the default handling, which closes the activity.
  		if (keyCode==KeyEvent.KEYCODE_BACK && webView.canGoBack()) 
  		{
  			webView.goBack();
  			ret=true;
  		}
  		else ret=super.onKeyDown(keyCode, event);
  		
  		return ret;  	  
  	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The menu is forwarded to the portal activity, so this screen shows the same items as the
		// portal and reacts to them the same way.
		return Settings.getInstance().portalActivity.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return Settings.getInstance().portalActivity.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return Settings.getInstance().portalActivity.onOptionsItemSelected(item);
	}
	
	protected void displayFirstPage()
	{
		// The resource text is a format pattern whose placeholder receives the version string, so
		// the text needs exactly one compatible placeholder.
		String html=String.format(Settings.getString("jdp_AboutText"),Settings.getInstance().getVersion());
				
		// Relative links in the about HTML resolve against a content URL built from the app's
		// package name, which AppManager sets during startup.
		webView.loadDataWithBaseURL("content://"+AppManager.PACKAGE_BASE+"/", html, "text/html", "utf-8", "");
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(Settings.getLayoutId("jdp_web"));
        
		webView=(WebView)findViewById(Settings.getResourceId("jdp_webview"));
		
		webView.getSettings().setJavaScriptEnabled(true);
		// Every link the page tries to open is passed to the shared URL handler, which decides
		// whether the WebView loads it or something else handles it.
		webView.setWebViewClient(new TabWebViewClient());
        displayFirstPage();
    }
	
		private class TabWebViewClient extends WebViewClient
		{
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return Misc.shouldOverrideUrlLoading(AboutActivity.this,view,url);
		    }
		}
}
