/*
 * Shows searched circuits as markers on a map that is the bottom page of a view flipper, with game
 * cards pushed above it. Each onResume starts a search through SearchDownloader with this activity
 * as the CircuitSearchable callback. setSearchResult then rebuilds the overlays and groups
 * circuits at the same spot into one marker. The first result also starts polling for a location
 * fix to center the map once. The activity sits in Settings.mapSearchActivity until destroyed and
 * shares its menus with the portal activity.
 */
package com.oblavan.base;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewFlipper;

import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.mapoverlay.MapSearchItemizedOverlay;
import com.oblavan.base.mapoverlay.MapSearchOverlayItem;
import com.oblavan.base.network.CircuitSearchable;
import com.oblavan.base.network.SearchDownloader;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import common.utils.Debug;

import java.util.ArrayList;
import java.util.List;

public class MapSearchActivity extends FlipperMapActivity implements ApplicationNotifiable, CircuitSearchable {

	MapView mapView;

	private ActivityReceiver receiver;

	private void registerReceiver() {
		receiver = new ActivityReceiver(this);
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.LIBRARY_CHANGED"));
	}

	public MyLocationOverlay myLocationOverlay = null;
	/**
	 * Set after the first result, so later searches do not move the map again.
	 */
	protected boolean centered = false;

	public boolean back() {
		return pop(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return back();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return Settings.getInstance().portalActivity.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		View view = flipper.getCurrentView();
		boolean ret = Settings.getInstance().portalActivity.onPrepareOptionsMenu(menu);
		if (view instanceof GameView)
			ret = ((GameView) view).onPrepareOptionsMenu(menu);
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		View view = flipper.getCurrentView();
		if (view instanceof GameView) {
			if (((GameView) view).onOptionsItemSelected(item))
				return true;
		}
		return Settings.getInstance().portalActivity.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
		Settings.getInstance().mapSearchActivity = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver();
		setContentView(Settings.getLayoutId("jdp_mapsearch"));
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The map comes from the jdp_map layout inflated without a parent, so it can be pushed
		// into this activity's flipper as its first page.
		View v = inflater.inflate(Settings.getLayoutId("jdp_map"), null);
		mapView = (MapView) v.findViewById(Settings.getResourceId("jdp_mapview"));
		mapView.setBuiltInZoomControls(true);
		Settings.getInstance().mapSearchActivity = this;
		mapView.setSatellite(false);
		mapView.getController().setZoom(10);

		flipper = (ViewFlipper) findViewById(Settings.getResourceId("jdp_mapsearchviewflipper"));

		push(mapView, false);

		// Created here, before onResume calls refresh for the first time.
		searchDownloader = new SearchDownloader();
	}

	protected SearchDownloader searchDownloader;

	/**
	 * Searches in the background; results come back through setSearchResult on this activity.
	 */
	public void refresh() {
		searchDownloader.searchOnThread("", 1000, this);
	}

	public void tryCenter() {
		// If location is ready, center around it, otherwise try again later
		mapView.postDelayed(new Runnable() {
			public void run() {
				GeoPoint p = myLocationOverlay.getMyLocation();
				if (p != null) {
					MapController mc = mapView.getController();
					mc.animateTo(p);
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							tryCenter();
						}
					});
				}
			}
		}, 250);
	}

	@Override
	public void setSearchResult(ArrayList<CircuitShort> list) {
		mapView.invalidate();
		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.clear();
		// A new location overlay is made for each result set, and the one it replaces stops
		// listening. onPause and onResume act only on the latest one.
		if (myLocationOverlay != null)
			myLocationOverlay.disableMyLocation();
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		myLocationOverlay.disableCompass();
		myLocationOverlay.enableMyLocation();
		mapOverlays.add(myLocationOverlay);

		if (!centered) {
			tryCenter();
			centered = true;
		}
		// A null list leaves only the location overlay; an empty list adds a marker overlay with
		// no markers.
		if (list != null) {
			MapSearchItemizedOverlay itemizedOverlay = new MapSearchItemizedOverlay(this);
			ArrayList<CircuitShort> sameLocationCircuits = new ArrayList<CircuitShort>();
			int nb = list.size();
			for (int i = 0; i < nb; i++) {
				CircuitShort circuit = list.get(i);
				// Only consecutive circuits are merged. Each is compared with the first circuit of
				// the open group, and one lying 1 m or more away closes the group into a marker
				// and opens a new group. For positions P, P, Q, P the markers are P with two
				// circuits, then Q, then P with one.
				if (sameLocationCircuits.size() > 0) {
					CircuitShort circuitTest = sameLocationCircuits.get(0);
					Location l = new Location("");
					l.setLatitude(circuitTest.latitude);
					l.setLongitude(circuitTest.longitude);
					Location aL = new Location("");
					aL.setLatitude(circuit.latitude);
					aL.setLongitude(circuit.longitude);
					if (l.distanceTo(aL) < 1f) {
						sameLocationCircuits.add(circuit);
					} else {
						GeoPoint point = new GeoPoint((int) (circuitTest.latitude * 1E6), (int) (circuitTest.longitude * 1E6));
						itemizedOverlay.addOverlay(new MapSearchOverlayItem(point, Settings.getString("jdp_MapSearchCalloutTitle"), "", sameLocationCircuits));
						sameLocationCircuits = new ArrayList<CircuitShort>();
						sameLocationCircuits.add(circuit);
					}
				} else {
					sameLocationCircuits.add(circuit);
				}
			}
			// The last group is still open after the loop and is flushed here.
			if (sameLocationCircuits.size() >= 1) {
				GeoPoint point = new GeoPoint((int) (sameLocationCircuits.get(0).latitude * 1E6), (int) (sameLocationCircuits.get(0).longitude * 1E6));
				Debug.log("MAPSEARCH", "Add point=" + point + " (" + sameLocationCircuits.get(0).title + ")");
				itemizedOverlay.addOverlay(new MapSearchOverlayItem(point, Settings.getString("jdp_MapSearchCalloutTitle"), "", sameLocationCircuits));
			}
			mapOverlays.add(itemizedOverlay);
		}
	}

	@Override
	protected void onPause() {
		// Location updates stop and the map is hidden while paused; onResume undoes both.
		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
		}
		if (mapView != null) {
			mapView.setVisibility(View.INVISIBLE);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (myLocationOverlay != null) {
			myLocationOverlay.enableMyLocation();
		}
		if (mapView != null) {
			mapView.setVisibility(View.VISIBLE);
		}
		// Every resume runs a new search, so the markers are rebuilt each time the screen returns.
		refresh();
	}

	@Override
	public void event(String eventName, Intent intent) {
		if (eventName.equals("com.oblavan.base.LIBRARY_CHANGED")) {
			// the cards in the flipper show the new state of their circuit
			for (int i = 0; i < flipper.getChildCount(); i++) {
				if (flipper.getChildAt(i) instanceof GameView)
					((GameView) flipper.getChildAt(i)).updateUI();
			}
		}
	}
}
