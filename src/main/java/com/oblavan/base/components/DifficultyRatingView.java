package com.oblavan.base.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.oblavan.base.data.CircuitShort;

/**
 * Difficulty picker: one cell per Furet2 difficulty level, in its colour. The rating is 0-100 like
 * CircuitShort.difficulty_rating (the middle of the picked level's band), negative until a cell is picked.
 */
public class DifficultyRatingView extends LinearLayout {

	private int rating = -1;

	public DifficultyRatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		int size = (int) (40 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < 4; i++) {
			final int idx = i;
			View cell = new View(context);
			cell.setBackgroundColor(CircuitShort.getf2DifficultyColor(i));
			cell.setAlpha(0.4f);
			cell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					rating = idx * 25 + 12;
					for (int j = 0; j < getChildCount(); j++) getChildAt(j).setAlpha(j == idx ? 1f : 0.4f);
				}
			});
			addView(cell, new LinearLayout.LayoutParams(size, size));
		}
	}

	public int getRating() {
		return rating;
	}
}
