/*
 * Keeps an ordered list of MapSearchOverlayItem markers for a Google Maps overlay and opens the
 * tapped item's circuit list through the context given at construction.
 */
package com.oblavan.base.mapoverlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MapSearchItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	/**
	 * The framework's item index is the position in this list.
	 */
	private ArrayList<MapSearchOverlayItem> overlays = new ArrayList<MapSearchOverlayItem>();
	private Context context;

	public MapSearchItemizedOverlay(Context c) {
		super(null);
		this.context = c;
	}

	public MapSearchItemizedOverlay(Drawable defaultMarker, Context c) {
		super(defaultMarker);
		this.context = c;
	}

	public void addOverlay(MapSearchOverlayItem overlay) {
		overlays.add(overlay);
		// Without populate after each add, the framework keeps drawing the old set of items.
		populate();
	}

	@Override
	protected boolean onTap(int index) {	
		MapSearchOverlayItem item = overlays.get(index);
		// The tap counts as handled only if the item showed its dialog.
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
	
	public ArrayList<MapSearchOverlayItem> getOverlayItems() {
		return overlays;
	}
}
