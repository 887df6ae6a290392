package common.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * An ImageView whose horizontal scale (-1 mirrors) is applied when it draws, so a drawing cache of
 * its parent holds the mirrored picture.
 */
public class CustomImageView extends ImageView {

	float scaleX = 1;

	public CustomImageView(Context context) {
		super(context);
	}

	public void mySetScaleX(float sx) {
		scaleX = sx;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.scale(scaleX, 1, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
