/*
 * Shows one image full-screen in an OfflineMapView with pinch zoom. The static showImage methods
 * put the parameter array into the intent extras under "imageUrlParams" and start the activity
 * from the engine activity held by Settings. onCreate reads that array back, builds the view and
 * shows a short hint toast. Only with seven parameters does the activity listen for broadcasts. In
 * that case event() closes the activity when engine tabs are to be shown, and passes annotation
 * changes on to the view. The start, stop and destroy callbacks are forwarded to the view.
 */
package com.oblavan.base.components.imagezoom;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.Settings;

/**
 * Shows one image with pinch zoom. With seven parameters it treats the image as a map and places
 * the player marker and circuit annotations on it (see OfflineMapView).
 */
public class ImageZoomActivity extends Activity implements ApplicationNotifiable {
	
	private ActivityReceiver receiver;
	
	OfflineMapView mapView;
	
	/**
	 * One receiver instance is registered under both filters, so the single unregisterReceiver
	 * call in onDestroy removes both.
	 */
	private void registerReceiver() {
		receiver = new ActivityReceiver(this);
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANNOTATIONS_CHANGED"));
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.SHOW_ENGINE_TABS_INTENT"));
	}
	
	public static void showImage(String url) {
		ImageZoomActivity.showImage(new String[] { url });
	}
	
	public static void showImage(String[] imageUrlParams) {
		
		Intent intent = new Intent();
		// The intent is built and started from Settings' engineActivity, so that field must be set
		// before either showImage overload is called.
		intent.setClass(Settings.getInstance().engineActivity, ImageZoomActivity.class);
		Bundle bundle  = new Bundle();
		bundle.putStringArray("imageUrlParams", imageUrlParams);
		intent.putExtras(bundle);
		
		Settings.getInstance().engineActivity.startActivity(intent);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String[] imageUrlParams = null;
		
		if (this.getIntent().getExtras() != null) {
			imageUrlParams = this.getIntent().getExtras().getStringArray("imageUrlParams");
		}
		
		// Seven parameters: image path followed by the bottom-left, bottom-right and top-right corner coordinates
		if (imageUrlParams.length == 7) {
			// With any other count, receiver stays null and no broadcasts are handled.
			registerReceiver();
		}
		
		mapView = new OfflineMapView(this, imageUrlParams, null);
		setContentView(mapView);
		
		Toast.makeText(getBaseContext(), Settings.getString("jdp_PinchZoom"), Toast.LENGTH_SHORT).show();
	}
	
	protected void onStart() {
		mapView.onStart();
		super.onStart();
	}
	
	protected void onStop() {
		mapView.onStop();
		super.onStop();
	}
	
	protected void onDestroy() {
		mapView.stopListening();
		// The null check covers the case where onCreate did not register a receiver because there
		// were not seven parameters.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public void event(String name, Intent intent) {
		if (name.equals("com.oblavan.base.SHOW_ENGINE_TABS_INTENT")) {
			finish();
		}
		else if (name.equals("com.oblavan.base.ANNOTATIONS_CHANGED")) {
			mapView.annotationsChanged();
		}
	}
}
