/*
 * Keeps an ordered list of AnnotationOverlayItem markers for a Google Maps overlay and sends each
 * tap to the tapped item's dialog, using the context given at construction.
 */
package com.oblavan.base.mapoverlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class AnnotationsItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	/**
	 * A position in this list is the index the framework passes to createItem and onTap.
	 */
	private ArrayList<AnnotationOverlayItem> overlays = new ArrayList<AnnotationOverlayItem>();
	private Context context;

	public AnnotationsItemizedOverlay(Context c) {
		// No default marker is given, because each item supplies its own through getMarker.
		super(null);
		this.context = c;
	}

	public AnnotationsItemizedOverlay(Drawable defaultMarker, Context c) {
		super(defaultMarker);
		this.context = c;
	}

	public void addOverlay(AnnotationOverlayItem overlay) {
		overlays.add(overlay);
		// populate must follow each add so the framework reads the new size and items again.
		populate();
	}

	@Override
	protected boolean onTap(int index) {	
		AnnotationOverlayItem item = overlays.get(index);
		// Returns whether the item showed a dialog.
		return item.showDialog(context);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}
	
	public ArrayList<AnnotationOverlayItem> getOverlayItems() {
		return overlays;
	}
}
