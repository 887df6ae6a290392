/*
 * Builds short view animations. The four slide factories share one helper that moves a view
 * horizontally by whole parent widths over 300 ms. The fade methods start a 500 ms alpha animation
 * directly on a view. A fade in makes the view visible first, and a fade out hides the view once
 * it completes.
 */
package common.utils.animations;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations of the flippers and fades of single views. Each call makes a new animation.
 */
public class AnimationHelper
{
	private static final long SLIDE_DURATION = 300;
	private static final long FADE_DURATION = 500;

	private static Animation slide(float fromX, float toX)
	{
		// Offsets are fractions of the parent's width: 1 is one full width to the right, -1 one to
		// the left, and Y stays at 0.
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		a.setDuration(SLIDE_DURATION);
		return a;
	}

	public static Animation inFromRightAnimation()
	{
		return slide(1, 0);
	}

	public static Animation outToLeftAnimation()
	{
		return slide(0, -1);
	}

	public static Animation inFromLeftAnimation()
	{
		return slide(-1, 0);
	}

	public static Animation outToRightAnimation()
	{
		return slide(0, 1);
	}

	public static void fadeIn(View view)
	{
		Animation a = new AlphaAnimation(0, 1);
		a.setDuration(FADE_DURATION);
		// Visibility is set before the animation starts, so a view left INVISIBLE by fadeOut is
		// drawn while it fades in.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(a);
	}

	public static void fadeOut(View view)
	{
		fadeOut(view, FADE_DURATION);
	}

	/**
	 * Fades the view out over ms, then hides it, unless another animation or clearAnimation took over meanwhile.
	 */
	public static void fadeOut(final View view, long ms)
	{
		final Animation a = new AlphaAnimation(1, 0);
		a.setDuration(ms);
		a.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation) {}

			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation)
			{
				// Example: with fadeOut and then fadeIn within 500 ms, the view now holds the
				// fadeIn animation, so the old end callback leaves it VISIBLE. INVISIBLE keeps the
				// view's layout space.
				if (view.getAnimation() == a) view.setVisibility(View.INVISIBLE);
			}
		});
		view.startAnimation(a);
	}
}
