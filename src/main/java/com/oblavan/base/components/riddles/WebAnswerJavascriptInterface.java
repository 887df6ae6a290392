/*
 * Passes the web form's result to the current answer's controller on the UI thread. The activity
 * is finished only when the controller accepts the result.
 */
package com.oblavan.base.components.riddles;

import com.oblavan.base.Settings;

public class WebAnswerJavascriptInterface {
	
	WebAnswerActivity webAnswerActivity;
	
	public WebAnswerJavascriptInterface(WebAnswerActivity webAnswerActivity) {
		this.webAnswerActivity = webAnswerActivity;
	}
	
	public void webResult(final String result) {
		webAnswerActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (Settings.getInstance().currentAnswer.controller.webResult(result))
					webAnswerActivity.finish();
			}});
	}

	public void Log(String s) {
	}

}
