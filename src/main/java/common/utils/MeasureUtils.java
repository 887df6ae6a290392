/*
 * Caches the screen's display metrics and visible window bounds in static fields and offers unit
 * conversion, size queries and density checks based on them. init must run first, with an
 * Activity, before any other method. refreshDeviceSize re-reads the bounds when needed.
 */
package common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;

public class MeasureUtils {

	private static Context _context;
	private static DisplayMetrics _metrics;
	private static Rect _deviceBounds;
	
	
	/**
	 * The context is cast to Activity when the bounds are read, so passing any other Context
	 * throws ClassCastException.
	 */
	public static void init(Context context) {
		_context = context;
		_initMetrics();
		_initDeviceSize();
	}
	
	private static void _initMetrics() {
		_metrics = _context.getResources().getDisplayMetrics();
	}
	
	public static int dipToPixel(float dips){
		float density = _metrics.density;
		// Rounded to the nearest pixel. At density 1.5, 10 dips give 15 pixels.
		return Math.round(dips * density);
	}
	
	public static int pixelToDip(float pixels){
		float density = _metrics.density;
		// Inverse of dipToPixel. At density 1.5, 15 pixels give 10 dips. Rounding can lose a
		// fraction in a round trip.
		return Math.round(pixels / density);
	}
	
	private static void _initDeviceSize() {
		Rect borneDevice = new Rect();
		Window window = ((Activity) _context).getWindow();
		// The visible display frame is the window area not covered by system decorations, so it
		// can be smaller than the physical screen.
		window.getDecorView().getWindowVisibleDisplayFrame(borneDevice);
    	_deviceBounds=borneDevice;
    	Log.d("DEVICE", "device size="+borneDevice);
	}
	
	/**
	 * The stored bounds stay as they were at init until this is called.
	 */
	public static void refreshDeviceSize() {
		_initDeviceSize();
	}
	
	public static int getDeviceWidth() {
		return _deviceBounds.width();
	}

	public static int getDeviceHeight() {
		return _deviceBounds.height();
	}
	
	public static int getDeviceMinSize() {
		return Math.min(_deviceBounds.width(), _deviceBounds.height());
	}
	
	/**
	 * Density means the amount of pixels in a CERTAIN area!
	 * Medium and high checks are "at least" checks, low is "at most".
	 */
	
	public static boolean isLDPI () {
		return _metrics.densityDpi <= DisplayMetrics.DENSITY_LOW;
	}
	
	public static boolean isMDPI () {
		// A high-density device also passes this check, so code that picks one density should test
		// isHDPI first.
		return _metrics.densityDpi >= DisplayMetrics.DENSITY_MEDIUM;
	}
	
	public static boolean isHDPI () {
		return _metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH;
	}
}
