package com.oblavan.base.gamelogic;

import android.location.Location;

/**
 * One zone of a type-16 answer, read from "lat|lon|acc|riddleId|audio|text".
 */
public class LocationUnlockZone {
	public Location location;
	public int riddleId;
	public String audio = "";
	public String text;
}
