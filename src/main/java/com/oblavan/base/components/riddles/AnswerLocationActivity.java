package com.oblavan.base.components.riddles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.RiddleAnswerController;

/**
 * Type 2 answer: follows the player's position. A fix inside a goal's radius answers right at
 * once; the button checks the last fix, and a fix clearly out of every goal is a wrong answer.
 * The screen closes when the answer or the riddle is over.
 */
public class AnswerLocationActivity extends Activity implements ApplicationNotifiable {
	LocationManager locationManager;
	LocationListener locationListener;
	protected ActivityReceiver receiver;
	Location currentLocation = null;
	RiddleAnswer answer;
	LinearLayout layout;
	TextView descLabel;
	boolean over = false;

	public static void launch(RiddleAnswer answer){
		launch(answer, AnswerLocationActivity.class);
	}

	static void launch(RiddleAnswer answer, Class<?> activity){
		// The answer is handed over through Settings rather than intent extras.
		if (!AppManager.getInstance().isLocationAvailable()) {
			AppManager.getInstance().warnLocation(Settings.getInstance().engineActivity);
		} else {
			Intent intent = new Intent();
			intent.setClass(Settings.getInstance().engineActivity, activity);
			Settings.getInstance().currentAnswer = answer;
			Settings.getInstance().engineActivity.startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		answer = Settings.getInstance().currentAnswer;

		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setKeepScreenOn(true);
		layout.setBackgroundDrawable(Settings.getInstance().getBackgroundScreen1(answer.circuitRiddle.circuit));
		descLabel = new TextView(this);
		descLabel.setGravity(Gravity.CENTER);
		descLabel.setText(Settings.getString("jdp_NoSleep"));
		layout.addView(descLabel);
		addViews();
		Button button = new Button(this);
		button.setText(answer.title);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkLocation();
			}
		});
		layout.addView(button);
		setContentView(layout);

		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				makeUseOfNewLocation(location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {}

			public void onProviderEnabled(String provider) {}

			public void onProviderDisabled(String provider) {}
		};
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}

	/** views a subclass puts between the message and the button **/
	protected void addViews() {
	}

	protected void makeUseOfNewLocation(Location l) {
		currentLocation = l;
		if (!over && answer.controller.isCorrectLocation(l) == 1) {
			over = true;
			stopListening();
			// the result shows on the riddles screen, where its popup leads on once this one is closed
			answer.controller.rightAnswer(true, false, -1);
			finish();
		}
	}

	/**
	 * With no fix yet, or one too imprecise to tell (isCorrectLocation 0), the player is told so
	 * without using an attempt. A wrong answer leaves the screen open until no attempt remains.
	 */
	protected void checkLocation() {
		if (over)
			return;
		int result = currentLocation == null ? 0 : answer.controller.isCorrectLocation(currentLocation);
		if (result == 1)
			makeUseOfNewLocation(currentLocation);
		else {
			// the failure after the last attempt shows on the riddles screen too
			over = result == -1 && answer.maxAttempts > 0 && answer.controller.attempts + 1 >= answer.maxAttempts;
			answer.controller.wrongAnswer(over ? null : this, RiddleAnswerController.WrongUserInterfaceType.POPUP_INFO, -1,
					result == 0 ? Settings.getString("jdp_GpsNo") : null);
			if (over)
				finish();
		}
	}

	private void stopListening() {
		if (locationManager != null) locationManager.removeUpdates(locationListener);
	}

	@Override
	public void onDestroy() {
		if (receiver != null) unregisterReceiver(receiver);
		stopListening();
		super.onDestroy();
	}

	protected void registerReceiver()
	{
		receiver = new ActivityReceiver(this);
		this.registerReceiver(receiver, new IntentFilter("com.oblavan.base.RIDDLE_OVER_INTENT"));
		this.registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANSWER_OVER_INTENT"));
	}

	@Override
	public void event(String nameIntent, Intent intent)
	{
		if (nameIntent.equals("com.oblavan.base.RIDDLE_OVER_INTENT")) {
			finish();
		} else if (nameIntent.equals("com.oblavan.base.ANSWER_OVER_INTENT")) {
			if (intent.getExtras() != null && intent.getExtras().getInt("paramInt0") == answer.ID)
				finish();
		}
	}
}
