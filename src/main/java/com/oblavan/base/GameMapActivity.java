/*
 * Shows the played circuit on a Google map with its annotations and the user's location, and keeps
 * the overlays current while the activity lives. onCreate picks street or satellite tiles, builds
 * the overlays through updateMapAnnotations and then frames them with setAnnotationsRegion. An
 * ANNOTATIONS_CHANGED broadcast later reaches event, which rebuilds the overlays without moving
 * the map. The activity sits in Settings.mapActivity until destroyed, and its menus are handed to
 * Settings.engineActivity, which must be set before the map opens.
 */
package com.oblavan.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.oblavan.base.data.Circuit;
import com.oblavan.base.gamelogic.MapAnnotation;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

public class GameMapActivity extends MapActivity implements ApplicationNotifiable {

	MapView mapView;

	private ActivityReceiver receiver;

	/**
	 * Listens only for ANNOTATIONS_CHANGED; the receiver is unregistered in onDestroy.
	 */
	private void registerReceiver() {
		receiver = new ActivityReceiver(this);
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANNOTATIONS_CHANGED"));
	}

	/**
	 * Created on the first rebuild that has annotations and reused by later rebuilds, so only one
	 * location listener runs; switched off in onDestroy.
	 */
	public MyLocationOverlay myLocationOverlay = null;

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
	public void onDestroy() {
		if (receiver != null)
			unregisterReceiver(receiver);
		if (myLocationOverlay != null)
			myLocationOverlay.disableMyLocation();
		super.onDestroy();
		Settings.getInstance().mapActivity = null;
	}

	/**
	 * Centers on the circuit and picks a zoom at which the farthest annotation lies about 100
	 * pixels from the center.
	 */
	public void setAnnotationsRegion() {
		Circuit c = Settings.getInstance().playedCircuit;
		// GeoPoint takes microdegrees, so degrees are scaled by 1E6 and truncated.
		GeoPoint p = new GeoPoint((int) (c.latitude * 1E6), (int) (c.longitude * 1E6));
		float pixelCount = 100;
		// Starting at 120 m gives a pixel of at least 1.2 m, which caps the zoom at 17 when all
		// annotations are close.
		float maxDist = 1.2f * pixelCount;
		Location l = new Location("");
		l.setLatitude(c.latitude);
		l.setLongitude(c.longitude);
		ArrayList<MapAnnotation> annotations = c.controller.mapAnnotations;
		int nb = annotations.size();
		for (int i = 0; i < nb; i++) {
			MapAnnotation a = annotations.get(i);
			Location aL = new Location("");
			aL.setLatitude(a.latitude);
			aL.setLongitude(a.longitude);
			float dist = l.distanceTo(aL);
			if (dist > maxDist)
				maxDist = dist;
		}
		// Meters per pixel; each zoom level halves the limit, starting from 157000 at level 0.
		// With the farthest annotation 12 km away, pixelSize is 120 and the loop stops at zoom 11,
		// where the limit has dropped to about 76.6.
		float pixelSize = maxDist / pixelCount;
		int zoomLevel = 0;
		float limit = 157000F;
		// pixelSize is never below 1.2, so the halving always ends.
		while (!(pixelSize > limit)) {
			limit /= 2F;
			zoomLevel = zoomLevel + 1;
		}
		MapController mc = mapView.getController();
		mc.animateTo(p);
		mc.setZoom(zoomLevel);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver();
		setContentView(Settings.getLayoutId("jdp_map"));
		mapView = (MapView) findViewById(Settings.getResourceId("jdp_mapview"));
		mapView.setBuiltInZoomControls(true);

		Settings.getInstance().mapActivity = this;

		mapView.setSatellite(false);
		// Satellite tiles are used when the map's html contains "satellite_map"; with no map the
		// street view set above stays.
		if (Settings.getInstance().playedCircuit.controller.map != null)
			if (Settings.getInstance().playedCircuit.controller.map.html.indexOf("satellite_map") >= 0)
				mapView.setSatellite(true);

		Circuit c = Settings.getInstance().playedCircuit;

		updateMapAnnotations(c);

		setAnnotationsRegion();
	}

	/**
	 * Clears every overlay, then adds the location overlay and the annotation overlay only when
	 * the circuit has annotations, so a circuit without any leaves a bare map.
	 */
	protected void updateMapAnnotations(Circuit c) {
		mapView.invalidate();
		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.clear();

		if (c.controller.getAnnotationsNumber() > 0) {
			if (myLocationOverlay == null) {
				myLocationOverlay = new MyLocationOverlay(this, mapView);
				myLocationOverlay.disableCompass();
				myLocationOverlay.enableMyLocation();
			}
			mapOverlays.add(myLocationOverlay);
			mapOverlays.add(c.controller.getAnnotationsItemizedOverlay(Settings.getInstance().engineActivity));
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void annotationsChanged() {
		Circuit c = Settings.getInstance().playedCircuit;
		updateMapAnnotations(c);
	}

	@Override
	public void event(String eventName, Intent intent) {
		if (eventName.equals("com.oblavan.base.ANNOTATIONS_CHANGED"))
			annotationsChanged();
	}
}
