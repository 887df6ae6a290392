package common.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

/**
 * A TextView whose text is drawn turned by the given angle (degrees) about its centre.
 */
public class CustomTextView extends TextView {

	int angle;

	public CustomTextView(Context context, int angle) {
		super(context);
		this.angle = angle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
