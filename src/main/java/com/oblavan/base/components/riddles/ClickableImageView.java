/*
 * Shows a zoomable map image loaded from a file and lays green and red marker images over it where
 * the player tapped. Each marker is stored as a position relative to the bitmap size, together
 * with the ID of the zone it belongs to. A tap is mapped back through the inverse image matrix,
 * matched against the current answer's zones, and becomes a green mark for an "OK" zone or a red
 * mark for a "KO" zone before the zone's controller is told. Marks are persisted as JSON in the
 * controller state and are repositioned through the image matrix whenever the map zooms, pans or
 * resizes.
 */
package com.oblavan.base.components.riddles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oblavan.base.R;
import com.oblavan.base.Settings;
import com.oblavan.base.components.imagezoom.TouchImageView;
import com.oblavan.base.components.imagezoom.TouchImageViewDelegate;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.PointID;

import common.utils.Point2D;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClickableImageView extends FrameLayout implements TouchImageViewDelegate {
	/**
	 * Listener notified at the end of every overlay repositioning, so outer code can follow zoom
	 * and pan.
	 */
	public TouchImageViewDelegate delegate;
	/**
	 * Cleared while a new mark's 500 ms delayed answer is pending, so taps during that window are
	 * ignored.
	 */
	protected Boolean clickAllowed = true;
	/**
	 * greens and greenPositions (and reds and redPositions) are parallel lists: the marker view at
	 * index i belongs to the position at index i, and both are only appended together in
	 * addGreenMark and addRedMark.
	 */
	ArrayList<ImageView> greens = new ArrayList<ImageView>();
	ArrayList<ImageView> reds = new ArrayList<ImageView>();
	ArrayList<PointID> greenPositions = new ArrayList<PointID>();
	ArrayList<PointID> redPositions = new ArrayList<PointID>();
	TouchImageView mapView;
	/**
	 * True while one delayed repositioning is already queued, so repeated requests before layout
	 * share a single post.
	 */
	private Boolean waitingLayout = false;
	
	public ClickableImageView(Context context, String url, Matrix restoreMatrix) {
		super(context);
		
		//Load Map
		 mapView = new TouchImageView(context, restoreMatrix);
		 // The bitmap is read directly from the file that Settings resolves for url; the cast
		 // assumes the file decodes to a bitmap drawable.
		 BitmapDrawable bd = (BitmapDrawable) Drawable.createFromPath(Settings.getInstance().getFilesDirectory(url).getPath());
		 Bitmap b = bd.getBitmap();
		 mapView.setBitmapWaitingLayout(b);
		 
		 mapView.setScaleType(ImageView.ScaleType.MATRIX);
		
		 FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		 setLayoutParams(params);

		 
		 FrameLayout.LayoutParams mapParams =  new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		 mapView.setLayoutParams(mapParams);
		
		// The map is added first so that marker views added later are drawn above it.
		addView(mapView);
		
		mapView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
				click(mapView.lastClickPos);		
            }
        });
		
		// Zoom and pan updates from the map come back through touchImageViewUpdated. State is
		// restored only after this, once the map is attached, because restoring places marks
		// against the map's matrix and drawable.
		mapView.delegate = this;
		
		//Initialize statefull props
		importState();
	}


	/**
	 * Expects a two-element JSON array, greens then reds, each an array of objects with ID, x and
	 * y; marks are added without re-exporting. Any exception, including a null or malformed state,
	 * is swallowed, leaving no marks or only those parsed before the failure.
	 */
	protected void importState() {
		try {
			JSONArray jsonArray = new JSONArray(Settings.getInstance().currentAnswer.controller.state);
			
			JSONArray greensArray = jsonArray.getJSONArray(0);
			int i;
			for (i = 0; i < greensArray.length(); ++i) {
			   JSONObject jsonObject = greensArray.getJSONObject(i);
			   
				PointID point = new PointID(jsonObject.getInt("ID"), jsonObject.getDouble("x"), jsonObject.getDouble("y"));
				addGreenMark(point,false);

			}
			
			JSONArray redsArray = jsonArray.getJSONArray(1);
			for (i = 0; i < redsArray.length(); ++i) {
			   JSONObject jsonObject = redsArray.getJSONObject(i);
			   
			   PointID point = new PointID(jsonObject.getInt("ID"), jsonObject.getDouble("x"), jsonObject.getDouble("y"));
				addRedMark(point,false);
			}
		
		} catch (Exception e) {
		}	
	}
	

    /**
     * Writes importState's format, [[{x,y,ID}...],[{x,y,ID}...]] with greens first, and overwrites
     * the controller state with it.
     */
    protected void exportState() {
		try {
			JSONArray jsonArray = new JSONArray();

			JSONArray greensArray = new JSONArray();
			jsonArray.put(greensArray);
			for (PointID point: greenPositions) {
				JSONObject jsonObject = new JSONObject();
					jsonObject.put("x", point.x);
					jsonObject.put("y", point.y);
					jsonObject.put("ID", point.ID);
				
					greensArray.put(jsonObject);
			}
			
			JSONArray redsArray = new JSONArray();
			jsonArray.put(redsArray);
			for (PointID point: redPositions) {
				JSONObject jsonObject = new JSONObject();
					jsonObject.put("x", point.x);
					jsonObject.put("y", point.y);
					jsonObject.put("ID", point.ID);
				
					redsArray.put(jsonObject);
			}
			
			Settings.getInstance().currentAnswer.controller.state = jsonArray.toString();	
		} catch (JSONException e) {
		   e.printStackTrace();
		}
    }
    
	/**
	 * Retries marker placement 100 ms later, used when a marker has no size yet because it has not
	 * been laid out.
	 */
	private void waitLayout() {
		if (!waitingLayout) {
			waitingLayout = true;
			postDelayed(new Runnable() {
				public void run() {
					waitingLayout = false;
					updateOverlayPositions();				}
			}, 100);
		}
	}
	
	/**
	 * Appends the position and its view at the same index, adds the view with LEFT|TOP gravity so
	 * setPosition can place it through margins, and exports only when updateState is true, which
	 * importState avoids so restoring does not rewrite the state it is reading.
	 */
	protected void addGreenMark(PointID p, boolean updateState) {
		greenPositions.add(p);
		
		ImageView imageView = new ImageView(getContext());
		imageView.setImageResource(Settings.getDrawableId("jdp_greenclick"));
		FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT|Gravity.TOP);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setLayoutParams(params);
		greens.add(imageView);
		addView(imageView);
		updateOverlayPositions();
		
		if (updateState)
			exportState();
	}
	
	/**
	 * Red counterpart of addGreenMark, with the same ordering and state rules.
	 */
	protected void addRedMark(PointID p, boolean updateState) {
		redPositions.add(p);
		
		ImageView imageView = new ImageView(getContext());
		imageView.setImageResource(Settings.getDrawableId("jdp_redclick"));
		FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT|Gravity.TOP);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setLayoutParams(params);
		reds.add(imageView);
		addView(imageView);
		updateOverlayPositions();
		
		if (updateState)
			exportState();
	}
	
	/**
	 * Converts the tap from view coordinates to bitmap pixels with the inverse image matrix, then
	 * to ratios of the bitmap's intrinsic size. For an 800 by 600 bitmap, a tap that maps to pixel
	 * (200, 150) gives ratios 0.25 and 0.25. Taps on or beyond the bitmap edge are dropped because
	 * both ratios must lie strictly between 0 and 1.
	 */
	protected void click(PointF pos)  {
		if (clickAllowed==false) return;
		Matrix m = mapView.getImageMatrix();

		//Retrieve clicked point
		Matrix inv = new Matrix();
		m.invert(inv);
		float[] pt0 = new float[]{pos.x, pos.y};
		inv.mapPoints(pt0);
		
		//Check ok/ko
    	float xRatio = pt0[0]/(float)((BitmapDrawable)mapView.getDrawable()).getIntrinsicWidth();
    	float yRatio = pt0[1]/(float)((BitmapDrawable)mapView.getDrawable()).getIntrinsicHeight();
		
    	//Check if the click was inside
    	if (xRatio <= 0 || xRatio >= 1 || yRatio <= 0 || yRatio >= 1) return;
    	
		Point2D posRatio = new Point2D(xRatio,yRatio);

		//Only the first zone containing the clicked point is handled
		for (RiddleAnswer zoneAnswer: Settings.getInstance().currentAnswer.controller.getZones()) {
			if (zoneAnswer.controller.zoneRectsHit(posRatio)) {
				
				String zoneType = zoneAnswer.controller.getDescriptionFromIndex(0);
				
				if (zoneType != null) {
					if (zoneType.equals("OK")) {
				    	// An existing green mark is found by zone ID, so each OK zone gets at most
				    	// one green mark. Tapping it again only replays the animation and
				    	// re-reports the right answer if the zone is still opened.
				    	int n = greenPositions.size();
				    	ImageView selectedMark = null;
				    	for (int i=0; i<n; i++) {
				    		PointID greenPoint = greenPositions.get(i);
				    		
				    		if (zoneAnswer.ID == greenPoint.ID) {
				    			selectedMark = greens.get(i);
				    			//Put an animation on imageview (test)
				    			Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.checkalreadydone);
				    		    a.reset();
				    		    selectedMark.clearAnimation();
				    		    selectedMark.startAnimation(a);
				    		    break;
				    		}
				    	}    	
				    	
				    	if (selectedMark != null) {
				    		if (zoneAnswer.controller.isOpened())
				    			zoneAnswer.controller.rightAnswer(getContext(), true, true, -1, true);
				    		return;
				    	}
				    	
						// For an opened zone the mark is added and saved at once, while the
						// controller is told 500 ms later with clicks blocked until then.
						if (zoneAnswer.controller.isOpened()) {
							clickAllowed = false;
							addGreenMark(new PointID(zoneAnswer.ID, posRatio.x, posRatio.y),true);
	
							final RiddleAnswer finalZoneAnswer = zoneAnswer;
							postDelayed(new Runnable() {
								public void run() {
									finalZoneAnswer.controller.rightAnswer(getContext(), true, true, -1, true);
									clickAllowed = true;
								}
							}, 500);
						}
							
						return;
					} else if (zoneType.equals("KO")) {
				    	// Red marks are not limited to one per zone. A tap counts as hitting an
				    	// existing red mark only within 20 pixels of that mark's on-screen
				    	// position, which is computed through the current matrix so the tolerance
				    	// is the same at any zoom.
				    	if (zoneAnswer.controller.isOpened()) {
					    	
					    	Boolean clickOnRedMark = false;
					    	int n = redPositions.size();
					    	for (int i=0; i<n; i++) {
						    	PointID redPoint = redPositions.get(i);

							    //Position of the red mark in image coordinates
							    float[] pt1 = new float[]{
							    		(float)redPoint.x*(float)((BitmapDrawable) mapView.getDrawable()).getIntrinsicWidth(),
							    		(float)redPoint.y*(float)((BitmapDrawable) mapView.getDrawable()).getIntrinsicHeight()
							    };
							
								// Apply the matrix to the target
						    	m.mapPoints(pt1);

						    	float safetyMargin = 20;
							    if (PointF.length(pt1[0]-pos.x, pt1[1]-pos.y)<safetyMargin) {
							    	ImageView selectedMark = reds.get(i);
									//Put an animation on imageview (test)
				    		    	Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.checkalreadydone);
				    		    	a.reset();
				    		    	selectedMark.clearAnimation();
				    		    	selectedMark.startAnimation(a);
				    		    	clickOnRedMark = true;
				    		    	break;
							    }
					    	}
					    	
					    	if (!clickOnRedMark) {
								clickAllowed = false;
								
								// A new red mark is reported 500 ms later through rightAnswer with
								// its last argument false, whereas the green path passes true.
								addRedMark(new PointID(zoneAnswer.ID, posRatio.x, posRatio.y),true);
		
								final RiddleAnswer finalZoneAnswer = zoneAnswer;
								postDelayed(new Runnable() {
									public void run() {
										finalZoneAnswer.controller.rightAnswer(getContext(), true, true, -1, false);
										clickAllowed = true;
									}
								}, 500);

					    	}
						}
						
						return;
					}
				}
				// A hit zone whose description is null, or neither OK nor KO, still consumes the
				// tap.
				return;
			}
		}
	}

	//------------------------------------------------------------------------
	// MAP OVERLAY POSITION UPDATE METHODS
	//------------------------------------------------------------------------

	protected void setPosition(View view, double _xRatio, double _yRatio, Point2D anchor) {
		// Places view so that its anchor point sits on the bitmap point at the given ratios; an
		// anchor of (0.5, 0.5) centres it.
		Matrix m = mapView.getImageMatrix();
		
		float viewWidth = view.getWidth();
		float viewHeight = view.getHeight();
	    
		// A view with zero width or height has not been measured yet, so it is hidden and
		// placement is retried after layout.
		if (viewWidth == 0 || viewHeight == 0) {
			view.setVisibility(INVISIBLE);
			waitLayout();
			return;
		}
		
		if (mapView.getDrawable() == null) {
			view.setVisibility(INVISIBLE);
			
			return;
		} else {
			view.setVisibility(VISIBLE);
		}
		
 		// updateOverlayPositions already passes 1 - y, so the two flips cancel. A stored y of 0.25
 		// arrives as 0.75 and becomes 0.25 of the intrinsic height, matching how click measured it
 		// from the top.
 		float[] pt = new float[]{(float)((BitmapDrawable) mapView.getDrawable()).getIntrinsicWidth()*(float) _xRatio, (float)((BitmapDrawable) mapView.getDrawable()).getIntrinsicHeight()*(float)(1-_yRatio)};

    	m.mapPoints(pt);
    	
		MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
    	// The left and top margins put the view's corner at the mapped point minus the anchor
    	// share of its size; a 40 by 40 marker mapped to (300, 200) gets (280, 180).
    	params.setMargins((int) (pt[0]-viewWidth*anchor.x), (int) (pt[1]-viewHeight*anchor.y), -1000, -1000);
    	view.setLayoutParams(params);
  }
	
    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
    	super.onSizeChanged(xNew, yNew, xOld, yOld);
    	
    	// A size change alters the map's layout, so every marker is placed again.
    	updateOverlayPositions();
    }
    
	@Override
	public void touchImageViewUpdated() {
		updateOverlayPositions();
	}
	
	/**
	 * Repositions every green then red marker from its stored ratios, redraws, and passes the
	 * update on to the delegate.
	 */
	protected void updateOverlayPositions() {
	    int i;
    	for (i=0; i<greens.size(); i++) {
    		Point2D position = greenPositions.get(i);
    		ImageView view = greens.get(i);
    		setPosition(view, position.x, 1 - position.y, new Point2D(0.5, 0.5));
    	}
	    
    	for (i=0; i<reds.size(); i++) {
    		Point2D position = redPositions.get(i);
    		ImageView view = reds.get(i);
    		setPosition(view, position.x, 1 - position.y, new Point2D(0.5, 0.5));
    	}
    	
    	invalidate();
    	
        if (delegate != null)
        	delegate.touchImageViewUpdated();
	}
}
