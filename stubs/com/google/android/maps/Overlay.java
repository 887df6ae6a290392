/*
 * Stand-in of Google Maps Android API v1 (com.google.android.maps): something laid over a MapView.
 */
package com.google.android.maps;

public abstract class Overlay {
}
