/*
 * Shows the played circuit's offline maps in an OfflineMapGallery and reacts to four broadcasts:
 * annotation changes, requested map indexes, and the map tab being shown or hidden. update
 * rebuilds the gallery. wantedOfflineMapIndexes on the circuit controller acts as a one-shot
 * request that is cleared once read.
 */
package com.oblavan.base;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.oblavan.base.components.imagezoom.OfflineMapGallery;

public class OfflineMapActivity extends Activity implements ApplicationNotifiable {

	protected OfflineMapGallery gallery;

	private ActivityReceiver receiver;

	/**
	 * One receiver serves all four actions and is unregistered in onDestroy.
	 */
	private void registerReceiver() {
		receiver = new ActivityReceiver(this);
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANNOTATIONS_CHANGED"));
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.OFFLINEMAP_INDEXES_INTENT"));
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.MAP_TAB_SHOWN_INTENT"));
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.MAP_TAB_HIDDEN_INTENT"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver();
		update();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public void update() {
		// A rebuild keeps the page the old gallery was on, unless a request is pending, in which
		// case its first index wins.
		int startIndex = 0;
		if (gallery != null)
			startIndex = gallery.getCurrentIndex();

		if (Settings.getInstance().playedCircuit.controller.wantedOfflineMapIndexes != null) {
			startIndex = Settings.getInstance().playedCircuit.controller.wantedOfflineMapIndexes.get(0);
			Settings.getInstance().playedCircuit.controller.wantedOfflineMapIndexes = null;
		}
		gallery = new OfflineMapGallery(this, Settings.getInstance().playedCircuit.controller.offlineMaps, startIndex);
		setContentView(gallery);
	}

	@Override
	public void event(String eventName, Intent intent) {
		if (eventName.equals("com.oblavan.base.ANNOTATIONS_CHANGED")) {
			if (gallery != null)
				gallery.annotationsChanged();
		} else if (eventName.equals("com.oblavan.base.OFFLINEMAP_INDEXES_INTENT")) {
			if (Settings.getInstance().playedCircuit.controller.wantedOfflineMapIndexes != null) {
				// The whole requested list goes to the live gallery, which is not rebuilt.
				gallery.wantedIndexes(Settings.getInstance().playedCircuit.controller.wantedOfflineMapIndexes);
				Settings.getInstance().playedCircuit.controller.wantedOfflineMapIndexes = null;
			}
		} else if (eventName.equals("com.oblavan.base.MAP_TAB_HIDDEN_INTENT")) {
			// A hidden tab pauses the gallery and a shown tab resumes it.
			gallery.pause(true);
		} else if (eventName.equals("com.oblavan.base.MAP_TAB_SHOWN_INTENT")) {
			gallery.pause(false);
		}
	}
}
