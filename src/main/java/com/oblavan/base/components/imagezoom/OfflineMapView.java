/*
 * Places markers over a zoomable image used as a map. A geographic point goes through
 * screenCoordinates to fractions of the image, then through setPosition and the TouchImageView's
 * matrix to margins in this frame. Each matrix change reaches touchImageViewUpdated, which
 * re-places the player marker and every annotation and then passes the call to delegate. Location
 * updates run only between startListening and stopListening, which also attach and detach this
 * view as the TouchImageView's delegate. Annotations come from the played circuit's controller and
 * are rebuilt by annotationsChanged.
 */
package com.oblavan.base.components.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.mapoverlay.AnnotationOverlayItem;
import com.oblavan.base.mapoverlay.AnnotationsItemizedOverlay;
import com.google.android.maps.GeoPoint;

import common.utils.Point2D;
import common.utils.Point3D;
import common.utils.PointLocation;

import java.util.ArrayList;

/**
 * Shows one image with pinch zoom. With seven parameters it treats the image as a map and places
 * the player marker and circuit annotations on it. Used by ImageZoomActivity and, one page at a
 * time, by OfflineMapGallery.
 */
public class OfflineMapView extends FrameLayout implements TouchImageViewDelegate {
	
	/**
	 * Outer listener, told after this view has re-placed its markers for a matrix change.
	 */
	public TouchImageViewDelegate delegate;
	
	TouchImageView mapView;
	Boolean map = false;
	
	/**
	 * Player position as image fractions from screenCoordinates, with y counted from the bottom
	 * edge; it is kept between fixes so each pan or zoom can re-place the marker.
	 */
	Point2D playerPosition = new Point2D();
	
	ImageView locationView;
	
	LocationManager locationManager = null;
	LocationListener locationListener = null;
	
	/**
	 * Annotation markers currently added to this frame; clearOverlays removes exactly these, so
	 * rebuilding does not stack duplicates.
	 */
	ArrayList<LocationImageView> overlays = new ArrayList<LocationImageView>();
	
	/**
	 * Element 0 is the image path; a map adds three latitude/longitude pairs after it, all parsed
	 * with Double.valueOf. restoreMatrix, when not null, replaces the initial fit.
	 */
	public OfflineMapView(Context context, String[] imageUrlParams, Matrix restoreMatrix) {
		super(context);
		
		String imageUrl = imageUrlParams[0];
		
		// Seven parameters: image path followed by the bottom-left, bottom-right and top-right corner coordinates
		if (imageUrlParams.length == 7) {
			map = true;
			
			bottomLeft = new PointLocation(Double.valueOf(imageUrlParams[1]), Double.valueOf(imageUrlParams[2]));
			bottomRight = new PointLocation(Double.valueOf(imageUrlParams[3]), Double.valueOf(imageUrlParams[4]));
			topRight = new PointLocation(Double.valueOf(imageUrlParams[5]), Double.valueOf(imageUrlParams[6]));
			
			bl = bottomLeft.toPoint3D();
			br = bottomRight.toPoint3D();
			tr = topRight.toPoint3D();
			
			// The top-left corner is not passed in; it completes the parallelogram, bl + (tr -
			// br), in the space returned by toPoint3D.
			tl = new Point3D();
			tl.x = bl.x + (tr.x - br.x);
			tl.y = bl.y + (tr.y - br.y); 
			tl.z = bl.z + (tr.z - br.z);
		}
        
		mapView = new TouchImageView(context, restoreMatrix);
		BitmapDrawable drawable = (BitmapDrawable)Drawable.createFromPath(Settings.getInstance().getFilesDirectory(imageUrl).getPath());
        Bitmap bitmap = drawable.getBitmap();
        mapView.setBitmapWaitingLayout(bitmap);
        mapView.setScaleType(ScaleType.MATRIX);
        
        FrameLayout.LayoutParams params;
		
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
		mapView.setLayoutParams(params);
		
		addView(mapView);
		
		if (map) {
		
	        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
			locationView = new ImageView(context);
			locationView.setImageResource(Settings.getDrawableId("jdp_playerlocation"));
	        locationView.setScaleType(ScaleType.MATRIX);
			locationView.setLayoutParams(params);
			
			addView(locationView);
			
			// Only a map gets a location manager, so for a plain image startListening registers
			// nothing and stopListening removes nothing.
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
			locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					// Called when a new location is found.
					makeUseOfNewLocation(location);
				}
				
				public void onStatusChanged(String provider, int status, Bundle extras) {}
				
				public void onProviderEnabled(String provider) {}
				
				public void onProviderDisabled(String provider) {}
			};
		
		}
		
		// Draws the annotations once at creation. Later changes arrive through annotationsChanged.
		annotationsChanged();
	}
	
	public void onStart() {
		startListening();
	}
	
	public void onStop() {
		stopListening();
	}
	
	/** The current image matrix, which a new view of the same page takes as its restoreMatrix. */
	@Override
	public Matrix getMatrix() {
		return new Matrix(mapView.getImageMatrix());
	}
	
	// Register for the updates when the view is shown
	public void startListening() {
		
		if (locationManager != null) {
			// Zero minimum time and distance ask both providers for every fix they produce.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			
			// A GPS fix is preferred; the network fix is only the fallback. This stores the
			// position without moving the marker, which moves at the next matrix update or fix.
			Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (l == null) {
				l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (l != null) {
				updatePlayerLocation(l);
			}
		}
		
		if (map) {
			// The delegate is set only between start and stop, so zooming repositions markers only
			// while the view is shown.
			mapView.delegate = this;
		}
	}
	
	public void stopListening() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		
		if (map) {
			mapView.delegate = null;
		}
	}
	
	private void makeUseOfNewLocation(Location location) {
		updatePlayerLocation(location);
		updatePlayerLocationOnMap();
	}
	
	Point3D tl, tr, bl, br;
	PointLocation topRight, bottomLeft, bottomRight;
	
	// Maps a geographic location to normalized (0..1) coordinates within the image quad
	protected Point2D screenCoordinates(PointLocation location) {
		// Finds x and y such that bl + x(br - bl) + y(tl - bl) lies on the line through the origin
		// and p. Two components of their cross product give A = xB + yC and D = xE + yF. Example:
		// p equal to bl makes A and D zero, giving (0, 0); p equal to br makes B equal A, giving
		// (1, 0).
		Point3D p = location.toPoint3D();
		
		double A = -bl.z * p.y + bl.y * p.z;
		double B = br.z * p.y - bl.z * p.y - br.y * p.z + bl.y * p.z;
		double C = tl.z * p.y - bl.z * p.y - tl.y * p.z + bl.y * p.z;
		double D = -bl.y * p.x + bl.x * p.y;
		double E = br.y * p.x - bl.y * p.x - br.x * p.y + bl.x * p.y;
		double F = tl.y * p.x - bl.y * p.x - tl.x * p.y + bl.x * p.y;
		
		Point2D m = new Point2D(0, 0);
		
		// Eliminates x from the two equations; x then follows from D = xE + yF.
		m.y = (A * E - D * B) / (C * E - F * B);
		m.x = (D - m.y * F) / E;
		
		return m;
	}
	
	protected void setPosition(View view, double x, double y) {
		
		Matrix m = mapView.getImageMatrix();
		// Turns the fractions into bitmap pixels, then the image matrix maps them to view
		// coordinates. Example: a 1000x800 image at (0.5, 0.25) gives (500, 200) before the
		// matrix.
		float[] pt0 = { (float)((BitmapDrawable) mapView.getDrawable()).getIntrinsicWidth() * (float)x, (float)((BitmapDrawable) mapView.getDrawable()).getIntrinsicHeight() * (float)y };
        m.mapPoints(pt0);
		
		float viewWidth = view.getWidth();
		float viewHeight = view.getHeight();

		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		// Subtracting half the marker's size centres it on the point; with an identity matrix and
		// a 40x40 marker, (500, 200) gives margins 480 and 180. The frame's TOP|LEFT gravity makes
		// the left and top margins the position.
		layoutParams.setMargins((int)(pt0[0] - 0.5f * viewWidth), (int)(pt0[1] - 0.5f * viewHeight), -1000, -1000);
		view.setLayoutParams(layoutParams);
	}
	
	private void updatePlayerLocation(Location location) {
		playerPosition = screenCoordinates(new PointLocation(location.getLatitude(), location.getLongitude()));
	}
	
	private void updatePlayerLocationOnMap() {
		// Image rows grow downward while y is counted from the bottom, so y = 0 lands on the last
		// row.
		setPosition(locationView, playerPosition.x, 1.0 - playerPosition.y);
	}
	
	public void touchImageViewUpdated() {
		updatePlayerLocationOnMap();
		updateAnnotationsPositions();
		
		// Markers are re-placed before the outer delegate hears of the change.
		if (delegate != null) {
			delegate.touchImageViewUpdated();
		}
	}
	
	protected void clearOverlays() {
		for (ImageView view : overlays) {
			removeView(view);
		}
		overlays.clear();
	}
	
	protected void updateAnnotationsPositions() {
		if (map == true) {
			for (LocationImageView view : overlays) {
				Point2D p = screenCoordinates(view.location);
				
				setPosition(view, p.x, 1.0 - p.y);
			}
		}
	}
	
	protected void updateMapAnnotations(Circuit circuit) {
		if (map == true) {
			// Rebuilt from scratch each time, so the markers always match the controller's current
			// annotation list.
			clearOverlays();
			
			if (circuit.controller.getAnnotationsNumber() > 0) {
				
				final AnnotationsItemizedOverlay overlay = circuit.controller.getAnnotationsItemizedOverlay(Settings.getInstance().engineActivity);
				ArrayList<AnnotationOverlayItem> list = overlay.getOverlayItems();
				
				for (final AnnotationOverlayItem item : list) {
					GeoPoint point = item.getPoint();
					// GeoPoint holds microdegrees: a latitude of 48856600 becomes 48.8566.
					PointLocation l = new PointLocation(((float)point.getLatitudeE6()) / 1000000, ((float)point.getLongitudeE6()) / 1000000);
					
					LocationImageView annotation = new LocationImageView(getContext(), l);
					
					annotation.setImageDrawable(item.getMarker(0));
					
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
					annotation.setScaleType(ScaleType.MATRIX);
					annotation.setLayoutParams(params);
					
					// The marker is added without a position; it is placed by
					// updateAnnotationsPositions at the next matrix update.
					addView(annotation);
					
					overlays.add(annotation);
					
					// A tap on the marker opens that annotation's own dialog; item is final so the
					// listener keeps it.
					annotation.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							item.showDialog(getContext());
						}
					});
				}
			}
		}
	}
	
	public void annotationsChanged() {
		Circuit circuit = Settings.getInstance().playedCircuit;
		updateMapAnnotations(circuit);
	}
}
