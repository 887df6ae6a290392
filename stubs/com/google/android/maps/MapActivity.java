/*
 * Stand-in of Google Maps Android API v1 (com.google.android.maps): the Activity base that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
