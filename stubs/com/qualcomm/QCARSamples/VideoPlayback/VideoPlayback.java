// Stand-in for Qualcomm's AR video sample activity (outside code, not served by any registry). The AR
// engine (camera tracking of the target image and the video drawn on it) is not in this tree: this
// screen only opens, empty, for the answer and closes on Back. It never answers.
package com.qualcomm.QCARSamples.VideoPlayback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;

public class VideoPlayback extends Activity {

	/** validate is true for a riddle answer (type 13) and false for a bag object. */
	public static void launch(RiddleAnswer answer, boolean validate) {
		Settings.getInstance().currentAnswer = answer;
		Intent intent = new Intent();
		intent.setClass(Settings.getInstance().engineActivity, VideoPlayback.class);
		intent.putExtra("validate", validate);
		Settings.getInstance().engineActivity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
	}
}
