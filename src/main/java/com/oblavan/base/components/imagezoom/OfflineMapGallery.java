/*
 * Pages through several images and shows one OfflineMapView at a time, with a bottom button bar to
 * step left or right. Each url string is split on "@" into that page's parameter array. A parallel
 * list keeps each page's saved matrix and starts as all null. scroll stores the current view's
 * matrix, and update then stops and removes the old view, wraps the index, and builds the new view
 * from the stored matrix. The gallery acts as the view's delegate and redraws whenever the view
 * reports a change.
 */
package com.oblavan.base.components.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oblavan.base.Settings;

import common.utils.M;

import java.util.ArrayList;
import java.util.List;

public class OfflineMapGallery extends FrameLayout implements TouchImageViewDelegate {
	
	/**
	 * The two lists always have the same length and are both indexed by currentIndex.
	 */
	List<String[]> imageUrls = new ArrayList<String[]>();
	List<Matrix> saveMatrixes = new ArrayList<Matrix>();
	
	OfflineMapView currentOfflineMapView;
	int currentIndex;
	
	View bar;
	TextView barLabel;
	Button left, right;
	
	public OfflineMapGallery(Context context, List<String> urls, int startPageIndex) {
		super(context);
		
		for (String url : urls) {
			String[] urlParams = url.split("@");
			imageUrls.add(urlParams);
			saveMatrixes.add(null);
		}
		
		currentOfflineMapView = null;
		currentIndex = startPageIndex;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		bar = inflater.inflate(Settings.getLayoutId("jdp_gallerybuttonbar"), null);
		barLabel = (TextView)bar.findViewById(Settings.getResourceId("jdp_gallerystatus"));
		left = (Button)bar.findViewById(Settings.getResourceId("jdp_galleryleftbutton"));
        right = (Button)bar.findViewById(Settings.getResourceId("jdp_galleryrightbutton"));
        
        // The bar fills the width, is M.d(60) tall and is pinned to the bottom.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, M.d(60), Gravity.BOTTOM);
		bar.setLayoutParams(params);
		
		addView(bar);
        
        left.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				scroll(-1);
			}
		});
        
        right.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				scroll(1);
			}
		});
		
		// Builds the first page, so a startPageIndex that is out of range wraps around as well.
		update();
	}
	
	public void annotationsChanged() {
		
		if (currentOfflineMapView != null) {
			currentOfflineMapView.annotationsChanged();
		}
	}
	
	public void wantedIndexes(ArrayList<Integer> indexes) {
		
		// Changes page only when indexOf returns -1 (current page not wanted) or 0. Example: with
		// indexes [3, 5], current 5 gives 1 and stays, while current 2 gives -1 and jumps to 3.
		int find = indexes.indexOf(currentIndex);
		if (find <= 0) {
			int newIndex = indexes.get(0);
			if (newIndex != currentIndex) {
				currentIndex = newIndex;
				update();
			}
		}
	}
	
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	public void pause(boolean pause) {
		if (currentOfflineMapView != null) {
			if (pause) {
				currentOfflineMapView.stopListening();
			}
			else {
				currentOfflineMapView.startListening();
			}
		}
	}
	
	protected void scroll(int inc) {
		
		if (currentOfflineMapView != null) {
			// The saved matrix is handed back to the new view when this page is shown again.
			saveMatrixes.set(currentIndex, currentOfflineMapView.getMatrix());
		}
		
		currentIndex += inc;
		update();
	}
	
	protected void update() {
		
		if (currentOfflineMapView != null) {
			// The old view is stopped before removal, so it is never left running off screen.
			currentOfflineMapView.onStop();
			removeView(currentOfflineMapView);
		}
		
		// An empty list (a type-12 folder with no image child) shows nothing
		if (imageUrls.isEmpty()) { bar.setVisibility(GONE); return; }
		
		// Wrap the index around the list bounds
		while (currentIndex >= imageUrls.size()) {
			// Example with three images: index 3 becomes 0, and -1 becomes 2.
			currentIndex -= imageUrls.size();
		}
		while (currentIndex < 0) {
			currentIndex += imageUrls.size();
		}
		
		currentOfflineMapView = new OfflineMapView(getContext(), imageUrls.get(currentIndex), saveMatrixes.get(currentIndex));
		currentOfflineMapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		currentOfflineMapView.onStart();
		
		currentOfflineMapView.delegate = this;
		
		// Inserted at child index 0 so that it sits beneath the button bar.
		addView(currentOfflineMapView, 0);
		
		if (imageUrls.size() > 1) {
			bar.setVisibility(VISIBLE);
			// The label is 1-based: index 0 of three shows "1 / 3".
			barLabel.setText((currentIndex + 1) + " / " + imageUrls.size());
		}
		else {
			bar.setVisibility(GONE);
		}
	}
	
	public void touchImageViewUpdated() {
		invalidate();
	}
}
