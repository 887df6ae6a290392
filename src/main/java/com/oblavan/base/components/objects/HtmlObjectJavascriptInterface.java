package com.oblavan.base.components.objects;

import com.oblavan.base.Settings;
import com.oblavan.base.components.AudioPlayerActivity;
import com.oblavan.base.components.MediaPlayerActivity;

/**
 * Proxy pour javascript. Sert a appeler des methodes natives depuis du
 * javascript.<br />
 * 
 */
@SuppressWarnings("unused")
public class HtmlObjectJavascriptInterface {
	HtmlObjectView htmlObjectView;

	public HtmlObjectJavascriptInterface(HtmlObjectView htmlObjectView) {
		this.htmlObjectView = htmlObjectView;
	}

	/**
	 * Appele depuis le javascript ; sans effet.
	 */
	public void Log(String msg) {
	}

	/**
	 * Play a sound.
	 */
	public void playSound(final String soundUrl) {
		Settings.getInstance().engineActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AudioPlayerActivity.playSound(soundUrl);
			}
		});
	}

	/**
	 * Play a video.
	 */
	public void video(final String src) {
		Settings.getInstance().riddlesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MediaPlayerActivity.playMedia(src);
			}
		});
	}

	/**
	 * Consume
	 */
	public void consume() {
		Settings.getInstance().engineActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				htmlObjectView.consumeDialog();
			}
		});
	}
}
