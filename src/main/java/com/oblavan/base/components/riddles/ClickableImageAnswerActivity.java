/*
 * Shows the current answer as a full-screen clickable image and closes or re-scores it in response
 * to answer broadcasts. launch stores the answer in Settings.currentAnswer before starting, and
 * onCreate builds the view from it. When the riddle was already solved at start it is reset for
 * replay, and each finished zone answer triggers a recount of points that can mark the answer
 * right again. Circuit progress is saved when the activity is destroyed.
 */
package com.oblavan.base.components.riddles;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.Settings;
import com.oblavan.base.components.imagezoom.TouchImageViewDelegate;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.RiddleAnswer;

import java.util.ArrayList;

public class ClickableImageAnswerActivity extends Activity implements ApplicationNotifiable, TouchImageViewDelegate {
	ClickableImageView clickableImageView;
	protected ActivityReceiver receiver;
	FrameLayout layout;
	
	public static void launch(RiddleAnswer answer){
		Intent intent = new Intent();
		intent.setClass(Settings.getInstance().engineActivity, ClickableImageAnswerActivity.class);
		Settings.getInstance().currentAnswer = answer;
		Settings.getInstance().engineActivity.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver();
		layout = new FrameLayout(this);
		FrameLayout.LayoutParams layoutp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		layout.setLayoutParams(layoutp);
		setContentView(layout);
		
		// Replay of an already solved riddle starts from a reset state; checkRetryOver relies on
		// the same flag.
		if (Settings.getInstance().currentAnswer.circuitRiddle.controller.wasAlreadySolvedWhenStarted) {
			Settings.getInstance().currentAnswer.circuitRiddle.controller.resetForReplay();
		}
		
		clickableImageView = new ClickableImageView(this, Settings.getInstance().currentAnswer.controller.getDescriptionFromIndex(0), null);
		
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		clickableImageView.setLayoutParams(layout);
		// The view calls touchImageViewUpdated through this delegate, which redraws the container.
		clickableImageView.delegate = this;
		
		this.layout.addView(clickableImageView);
	}
	
	@Override
	public void onDestroy() {
		if (receiver != null) unregisterReceiver(receiver);
		Settings.getInstance().savePlayedCircuit();
	    super.onDestroy();
	}
	
	protected void registerReceiver()
	{
		receiver = new ActivityReceiver(this);
		this.registerReceiver(receiver, new IntentFilter("com.oblavan.base.RIDDLE_OVER_INTENT"));
		// One receiver is registered for two filters; the single unregisterReceiver in onDestroy
		// removes both registrations.
		this.registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANSWER_OVER_INTENT"));
	}
	
	@Override
	public void event(String nameIntent, Intent intent)
	{
		if (nameIntent.equals("com.oblavan.base.RIDDLE_OVER_INTENT")) {
			finish();
		} else if (nameIntent.equals("com.oblavan.base.ANSWER_OVER_INTENT")) {
			if (intent.getExtras()!=null) {
				// A missing paramInt0 reads as 0. The answer's own id closes the screen; the id of
				// one of its zones instead triggers the replay recount.
				int answerid = intent.getExtras().getInt("paramInt0");
				if (Settings.getInstance().currentAnswer.ID==answerid)
					finish();
				else {
					// it's a zoneanswer
					ArrayList<RiddleAnswer> zones = Settings.getInstance().currentAnswer.circuitRiddle.controller.getZones(Settings.getInstance().currentAnswer);
					for (RiddleAnswer zoneAnswer : zones) {
						if (zoneAnswer.ID==answerid) {
							checkRetryOver();
							break;
						} 
					}
				}
			}
		}
	}
	
	private void checkRetryOver() {
		if (Settings.getInstance().currentAnswer.circuitRiddle.controller.wasAlreadySolvedWhenStarted) {
			// we need to recompute rewards: first lets count the points
			int points = 0;
			ArrayList<RiddleAnswer> zones = Settings.getInstance().currentAnswer.circuitRiddle.controller.getZones(Settings.getInstance().currentAnswer);
			for (RiddleAnswer zoneAnswer : zones) {
				String zoneType = zoneAnswer.controller.getDescriptionFromIndex(0);
				if (zoneType!=null && zoneType.equals("OK")) {
					if (zoneAnswer.controller.over!=0) {
						points+=zoneAnswer.pointsReward;
					}
				}
			}
			ArrayList<BagObject> rewards = Settings.getInstance().currentAnswer.circuitRiddle.controller.rewardsForPoints(points, 0);
			for (BagObject reward : rewards) {
				// rightAnswer is called once for each type 1 reward returned for the points, so
				// two such rewards call it twice.
				if (reward.type==1) {
					// mark the current answer as right
					Settings.getInstance().currentAnswer.controller.rightAnswer(this, true, false, -1, true);
				}
			}
		}
	}
	
	@Override
	public void touchImageViewUpdated() {
		layout.invalidate();
	}
}
