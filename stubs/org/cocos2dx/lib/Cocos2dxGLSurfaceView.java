// Stand-in for cocos2d-x's GL surface (outside code). It draws nothing: the renderer is native code
// that is not in this tree. It hands its size to the starter activity once, as the engine does when
// its surface is created.
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class Cocos2dxGLSurfaceView extends SurfaceView {

	Cocos2dxActivity starter;
	Cocos2dxEditText textField;
	boolean started = false;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCocos2dxStarter(Cocos2dxActivity starter) {
		this.starter = starter;
	}

	public void setTextField(Cocos2dxEditText textField) {
		this.textField = textField;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!started && starter != null && w > 0 && h > 0) {
			started = true;
			starter.cocos2dxInit(w, h);
		}
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
