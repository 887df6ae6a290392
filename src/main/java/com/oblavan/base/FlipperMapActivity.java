/*
 * Provides the same push, pop and root view stack on a Google Maps MapActivity, for map screens
 * that move between views in a ViewFlipper. topLevel holds the displayed index after the last
 * completed move, and updateTopLevel removes every child above it, so views left by pop or root
 * are dropped once the move ends. Only the displayed view stays clickable. flipper is not assigned
 * here and must be set before use.
 */
package com.oblavan.base;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.google.android.maps.MapActivity;

import common.utils.animations.AnimationHelper;

public class FlipperMapActivity extends MapActivity {

	protected ViewFlipper flipper;
	/**
	 * Index of the displayed child once the last move has finished.
	 */
	protected int topLevel;

	protected void updateTopLevel() {
		// Example: with four children and child 1 displayed, topLevel becomes 1 and children 2 and
		// 3 are removed.
		topLevel=flipper.getDisplayedChild();
		if (topLevel<flipper.getChildCount()-1){
			flipper.removeViews(topLevel+1, flipper.getChildCount()-(topLevel+1));
		}
	}

	/**
	 * a quick test for no animation in progress
	 * @return true if the displayed child is the top level
	 */
	public boolean isStable(){
		// This is false between an animated push's showNext and its end listener, because the
		// displayed index moves first.
		return flipper.getDisplayedChild()==topLevel;
	}

	/**
	 * Set only by animated moves and cleared by their end listeners.
	 */
	protected boolean animating=false;
	public boolean isAnimating(){
		return animating;
	}

	/**
	 * flipper controller : pushes a view to flipper, and set an animation to that view.
	 * @param addView
	 * @param animated
	 */
	public void push (View addView, boolean animated) {
		// Only the incoming view is clickable, so taps cannot reach the view being covered.
		addView.setClickable(true);
		View curView=flipper.getCurrentView();
		if (curView!=null){
			curView.setClickable(false);
		}
		flipper.addView(addView);

		// Animated pushes update topLevel in the in-animation's end listener; unanimated ones
		// update it right after showNext.
		if (animated){
			animating=true;
			flipper.setInAnimation(AnimationHelper.inFromRightAnimation());
			flipper.setOutAnimation(AnimationHelper.outToLeftAnimation());
			flipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					animating=false;
					updateTopLevel();
				}
			});
		}
		else{
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
		}
		flipper.showNext();
		
		if (!animated){
			updateTopLevel();
		}
	}

	/**
	 * returns true if a pop has been successful, false if not.
	 */
	public boolean pop(boolean animated){
		// Returns false without changes when the first child is displayed.
		boolean ret=true;
		if (flipper.getDisplayedChild()>0){
			View curView=flipper.getCurrentView();
			if (curView!=null){
				curView.setClickable(false);
			}
			if (animated){
				animating=true;
				flipper.setInAnimation(AnimationHelper.inFromLeftAnimation());
				flipper.setOutAnimation(AnimationHelper.outToRightAnimation());
				// Clickability of the revealed view is restored only when the out-animation ends.
				flipper.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						animating=false;
						updateTopLevel();
						View curView=flipper.getCurrentView();
						if (curView!=null){
							curView.setClickable(true);
						}
					}
				});
			}
			else{
				flipper.setInAnimation(null);
				flipper.setOutAnimation(null);
			}
			flipper.showPrevious();
			if (!animated){
				updateTopLevel();
				curView=flipper.getCurrentView();
				if (curView!=null){
					curView.setClickable(true);
				}
			}
		}
		else{
			ret=false;
		}
		return ret;
	}

	/**
	 * returns true if a root has been successful, false if not.
	 */
	public boolean root(boolean animated){
		// Returns false without changes when the first child is displayed.
		boolean ret=true;
		if (flipper.getDisplayedChild()>0){
			View curView=flipper.getCurrentView();
			if (curView!=null){
				curView.setClickable(false);
			}
			if (animated){
				animating=true;
				flipper.setInAnimation(AnimationHelper.inFromLeftAnimation());
				flipper.setOutAnimation(AnimationHelper.outToRightAnimation());
				flipper.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						animating=false;
						updateTopLevel();
					}
				});
			}
			else{
				flipper.setInAnimation(null);
				flipper.setOutAnimation(null);
			}
			// Drops all views between the root and the last child, then shows the last one at
			// index 1, so showPrevious reaches the root in one step. Example: children 0 to 4
			// shown at 4; removeViews(1,3) leaves two children, and showPrevious shows 0.
			if (flipper.getChildCount()>2){
				flipper.removeViews(1, flipper.getChildCount()-2);
				flipper.setDisplayedChild(1);
			}
			flipper.showPrevious();
			// The root is made clickable immediately, even when the move is animated.
			curView=flipper.getCurrentView();
			if (curView!=null){
				curView.setClickable(true);
			}
			if (!animated){
				updateTopLevel();
			}
		}
		else{
			ret=false;
		}
		return ret;
	}
	
	/**
	 * MapActivity requires this method; returning false reports that no route is displayed.
	 */
	protected boolean isRouteDisplayed(){
		return false;
	}


}
