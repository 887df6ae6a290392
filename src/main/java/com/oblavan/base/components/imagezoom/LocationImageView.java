/*
 * An ImageView that carries a PointLocation, given at construction and kept in a public field.
 */
package com.oblavan.base.components.imagezoom;

import android.content.Context;
import android.widget.ImageView;

import common.utils.PointLocation;

public class LocationImageView extends ImageView {
	
	public PointLocation location;
	
	public LocationImageView(Context context, PointLocation l) {
		super(context);
		
		location = l;
	}
}
