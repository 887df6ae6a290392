package com.oblavan.base.gamelogic;

import android.graphics.drawable.Drawable;

/**
 * One line of the illustrated reward popup. objectID is -1 for "Continue".
 */
public class RewardItem {
	public String text;
	public Drawable drawable;
	public int objectID;

	public RewardItem(String text, Drawable drawable, int objectID) {
		this.text = text;
		this.drawable = drawable;
		this.objectID = objectID;
	}

	/** shown by the popup's ArrayAdapter **/
	@Override
	public String toString() {
		return text;
	}
}
