// Stand-in for the project's customised cocos2d-x Android base activity (outside code, not served by
// any registry). It keeps only what the two puzzle activities use: the package name, the broadcast
// receiver and its events, and cocos2dxInit, which Cocos2dxGLSurfaceView calls once it has a size.
// The game itself (libgame, libcocosdenshion) is native code that is not part of this tree.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.ApplicationNotifiable;

public class Cocos2dxActivity extends Activity implements ApplicationNotifiable {

	protected ActivityReceiver receiver;
	protected String packageName;

	protected void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/** Like the other answer screens, the puzzle closes when its riddle is over. */
	protected void registerReceiver() {
		receiver = new ActivityReceiver(this);
		registerReceiver(receiver, new IntentFilter(ActivityReceiver.RIDDLE_OVER_INTENT));
	}

	public void event(String name, Intent intent) {
		if (name.equals(ActivityReceiver.RIDDLE_OVER_INTENT)) {
			finish();
		}
	}

	/** Called by Cocos2dxGLSurfaceView with its size; the puzzle activities start the game here. */
	public void cocos2dxInit(int w, int h) {
	}
}
