/*
 * Shows a web-hosted answer form and reports its result back to the game. launch puts the answer
 * in Settings.currentAnswer before starting the activity, and onCreate and the bridge both read
 * that shared field. launch must therefore run before the activity is created. After each page
 * load, injected JavaScript reads the answerResult field and passes it to
 * WebAnswerJavascriptInterface.webResult.
 */
package com.oblavan.base.components.riddles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;

public class WebAnswerActivity extends Activity {
	
	private WebView webView;
	
	public static void launch(RiddleAnswer answer) {
		Intent intent = new Intent();
		intent.setClass(Settings.getInstance().engineActivity, WebAnswerActivity.class);
		Settings.getInstance().currentAnswer = answer;
		Settings.getInstance().engineActivity.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Settings.getLayoutId("jdp_webanswer"));
        webView = (WebView)findViewById(Settings.getResourceId("jdp_webanswerview"));
        webView.getSettings().setJavaScriptEnabled(true);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);			
		settings.setLightTouchEnabled(false);
		webView.addJavascriptInterface(new WebAnswerJavascriptInterface(this), "JeuDePiste");
		webView.setWebViewClient(new TabWebViewClient());
		// The page address is the answer's description at index 0, with the circuit's tags
		// replaced.
		String url = Settings.getInstance().currentAnswer.controller.getDescriptionFromIndex(0);
		url = Settings.getInstance().currentAnswer.circuitRiddle.circuit.controller.replaceTags(url);
		webView.loadUrl(url);
    }
	
	private class TabWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs after every page finish, not only the first one. If the page has no element
			// with id answerResult, the script throws and webResult is never called.
			String js = "javascript:JeuDePiste.webResult(document.getElementById(\"answerResult\").value);";
			view.loadUrl(js);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps every navigation inside this WebView.
			return false;
		}
	}
	
}
