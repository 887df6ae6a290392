/*
 * Forwards requests from a riddle context page to its RiddleContextView and to the audio and video
 * players. Each forwarding method runs its action on the UI thread of the riddles activity held in
 * Settings, whatever thread the call arrives on, while Log discards its message.
 */
package com.oblavan.base.components.riddles;

import com.oblavan.base.Settings;
import com.oblavan.base.components.AudioPlayerActivity;
import com.oblavan.base.components.MediaPlayerActivity;

public class RiddleContextJavascriptInterface {
	RiddleContextView riddleContextView;
	
	public RiddleContextJavascriptInterface(RiddleContextView _RiddleContextView) {
		riddleContextView = _RiddleContextView;
	}

	public void Log(String logMessage) {
	}
	
	/**
	 * index and top pass unchanged to RiddleContextView.showButton.
	 */
	public void showButton(final int index, final int top) {
		Settings.getInstance().riddlesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				riddleContextView.showButton(index,top);
			}
		});
	}
	
	public void next() {
		Settings.getInstance().riddlesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				riddleContextView.next();
			}
		});
	}
	
	public void playSound(final String soundUrl) {
		Settings.getInstance().riddlesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AudioPlayerActivity.playSound(soundUrl);
			}
		});
	}
	
	public void video(final String src) {
		Settings.getInstance().riddlesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MediaPlayerActivity.playMedia(src);
			}
		});
	}

}
