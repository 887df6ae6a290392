/*
 * Answer screen for finding a place, with a compass drawn below the location views. Two inputs
 * feed it. The orientation sensor sets azimuth, the direction the device faces. Each location
 * update sets goalBearing, the direction to the nearest goal. Either input redraws CompassView,
 * which turns the north needle and the goal needle by the difference of the two. sensorManager is
 * set in addViews and then used in onResume and onPause, and the listener is registered only while
 * the screen is resumed.
 */
package com.oblavan.base.components.riddles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.RiddleAnswer;

/**
 * Type 6 answer: the type 2 screen plus a compass. The circuit's needle_image points north and
 * its needle2_image points to the nearest goal, over compass_background_image.
 */
public class AnswerLocationCompassActivity extends AnswerLocationActivity implements SensorEventListener {
	SensorManager sensorManager;
	CompassView compassView;
	/** degrees from north the device points to **/
	float azimuth = 0;
	/** degrees from north to the nearest goal, or NaN before the first fix **/
	float goalBearing = Float.NaN;

	public static void launch(RiddleAnswer answer){
		launch(answer, AnswerLocationCompassActivity.class);
	}

	@Override
	protected void addViews() {
		compassView = new CompassView(this, answer.circuitRiddle.circuit);
		layout.addView(compassView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void makeUseOfNewLocation(Location l) {
		// Starting at the largest float lets the first goal always win. With no goals, goalBearing
		// keeps its old value, which is NaN before any fix.
		float nearest = Float.MAX_VALUE;
		for (Location goal : answer.controller.getGoalLocations()) {
			if (l.distanceTo(goal) < nearest) {
				nearest = l.distanceTo(goal);
				// bearingTo gives degrees east of true north, from -180 to 180.
				goalBearing = l.bearingTo(goal);
			}
		}
		compassView.invalidate();
		super.makeUseOfNewLocation(l);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For the orientation sensor, values[0] is the azimuth in degrees, from 0 to 360.
		azimuth = event.values[0];
		compassView.invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	class CompassView extends View {
		Drawable background, needle, needle2;

		CompassView(Context context, Circuit circuit) {
			super(context);
			background = Settings.getInstance().getDPIDrawable(circuit, circuit.compassBackgroundImage);
			needle = Settings.getInstance().getDPIDrawable(circuit, circuit.compassNeedleImage);
			needle2 = Settings.getInstance().getDPIDrawable(circuit, circuit.directionNeedleImage);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The compass is kept square and centred. For example, a 400x600 view gives size 400,
			// left 0 and top 100.
			int size = Math.min(getWidth(), getHeight());
			int left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
			draw(canvas, background, 0, left, top, size);
			// Turning by -azimuth keeps the needle on north as the device turns. Facing east
			// (azimuth 90), the needle is turned 90 degrees back and points left.
			draw(canvas, needle, -azimuth, left, top, size);
			// The goal needle stays hidden until a bearing is known. With goalBearing 30 and
			// azimuth 90, it is turned -60 degrees.
			if (!Float.isNaN(goalBearing))
				draw(canvas, needle2, goalBearing - azimuth, left, top, size);
		}

		private void draw(Canvas canvas, Drawable d, float degrees, int left, int top, int size) {
			// An image the circuit lacks is skipped, and the other images still draw.
			if (d == null)
				return;
			// save and restore limit each rotation to one drawable, so the rotations do not add
			// up.
			canvas.save();
			canvas.rotate(degrees, left + size / 2f, top + size / 2f);
			d.setBounds(left, top, left + size, top + size);
			d.draw(canvas);
			canvas.restore();
		}
	}
}
