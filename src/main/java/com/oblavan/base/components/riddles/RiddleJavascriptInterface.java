/*
 * Bridge object that page JavaScript in a riddle WebView calls to reach its RiddleView. Calls
 * through a JavaScript bridge arrive off the UI thread. Every method except scrollEnd and the
 * empty Log therefore posts its work to the riddles activity's UI thread. That activity is read
 * from Settings at call time.
 */
package com.oblavan.base.components.riddles;

import com.oblavan.base.Settings;
import com.oblavan.base.components.AudioPlayerActivity;
import com.oblavan.base.components.MediaPlayerActivity;

public class RiddleJavascriptInterface {
	
	RiddleView riddleView;
	
	public RiddleJavascriptInterface(RiddleView riddleView) {
		this.riddleView = riddleView;
	}
	
	public void showButton(final int ID,final int top) {
		Settings.getInstance().riddlesActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				riddleView.showButton(ID,top);
			}});
	}
	
	public void answer(final int ID) {
		Settings.getInstance().riddlesActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				riddleView.answer(ID);
			}});
	}
	
	public void playSound(final String url) {
		Settings.getInstance().riddlesActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AudioPlayerActivity.playSound(url);
			}});
	}
	
	public void video(final String src) {
		Settings.getInstance().riddlesActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				MediaPlayerActivity.playMedia(src);
			}});
	}
	
	public void next() {
		Settings.getInstance().riddlesActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				riddleView.next();
			}});
	}
	
	public void scrollEnd() {
		// Runs directly on the calling bridge thread, unlike the other methods.
		riddleView.scrollEnd();
	}

	public void Log(String s) {
	}

}
