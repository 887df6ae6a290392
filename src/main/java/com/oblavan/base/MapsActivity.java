/*
 * Hosts one child activity at a time under the id "CURRENT": the Google map, the offline map
 * gallery, or a message that no map is available, chosen by name. changeActivity swaps the child
 * when the name changes and asks the offline gallery to rebuild when the name stays "offline".
 */
package com.oblavan.base;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.oblavan.base.components.SimpleMessageActivity;

public class MapsActivity extends ActivityGroup {

	/**
	 * Name of the child shown, compared by changeActivity.
	 */
	String currentActivity = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String startactivity = "";
		// Without extras the name stays empty and the message child is shown.
		if (getIntent().getExtras() != null)
			startactivity = getIntent().getExtras().getString("startactivity");

		setContentView(startLocalActivity(startactivity));
	}

	protected View startLocalActivity(String startactivity) {
		currentActivity = startactivity;
		if (startactivity.equals("map"))
			return getLocalActivityManager().startActivity("CURRENT", new Intent().setClass(this, GameMapActivity.class)).getDecorView();
		else if (startactivity.equals("offline"))
			return getLocalActivityManager().startActivity("CURRENT", new Intent().setClass(this, OfflineMapActivity.class)).getDecorView();
		else
			// No map available: show a message instead
			return getLocalActivityManager().startActivity("CURRENT", new Intent().setClass(this, SimpleMessageActivity.class).putExtra("message", Settings.getString("jdp_MapUnavailable"))).getDecorView();
	}

	public void changeActivity(String activity) {
		if (!currentActivity.equals(activity)) {
			// The old child is removed before the new one starts under the same id.
			getLocalActivityManager().removeAllActivities();
			setContentView(startLocalActivity(activity));
		} else if (currentActivity.equals("offline")) {
			LocalActivityManager manager = getLocalActivityManager();
			if (manager.getActivity("CURRENT") != null) {
				if (manager.getActivity("CURRENT") instanceof OfflineMapActivity) {
					OfflineMapActivity offlineMapActivity = (OfflineMapActivity) manager.getActivity("CURRENT");
					offlineMapActivity.update();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed and sends the engine activity to its riddles instead of leaving
			// this group.
			Settings.getInstance().engineActivity.selectRiddles(true);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
