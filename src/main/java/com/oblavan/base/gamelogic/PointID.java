/*
 * Two-dimensional point tagged with an integer ID, at the origin unless coordinates are given.
 */
package com.oblavan.base.gamelogic;

import common.utils.Point2D;

public class PointID extends Point2D {
	public int ID;
	
	public PointID(int aID) {
		super();
		ID = aID;
		y = 0;
		x = 0;
	}
	
	public PointID(int aID, double pX, double pY) {
		super();
		ID = aID;
		x = pX;
		y = pY;
	}
	
}
