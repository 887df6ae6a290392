/*
 * Shows a full-screen native puzzle for the current riddle answer with no buttons, launched
 * through the answer stored in Settings. After native init it polls native code for the time left
 * before closing and finishes itself when that runs out. Finishing saves the native state on the
 * answer's controller, and on destroy that state decides whether the answer is reported as right.
 */
package com.oblavan.base.components.riddles;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class PuzzleAnswerActivity extends Cocos2dxActivity{
	
	private Cocos2dxGLSurfaceView mGLView;
	
	public static void launch(RiddleAnswer answer) {
		Intent intent = new Intent();
	    intent.setClass(Settings.getInstance().engineActivity, PuzzleAnswerActivity.class);
	    
	    Settings.getInstance().currentAnswer = answer;
	    
	    Settings.getInstance().engineActivity.startActivity(intent);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	
        String packageName = getApplication().getPackageName();
        super.setPackageName(packageName);
        
        setContentView(Settings.getLayoutId("jdp_fullcocos2dx"));
        
        mGLView = (Cocos2dxGLSurfaceView) findViewById(Settings.getResourceId("cocos2dx_gl_surfaceview"));
        mGLView.setCocos2dxStarter(this);
        mGLView.setTextField((Cocos2dxEditText) findViewById(Settings.getResourceId("cocos2dx_textfield")));
    }
    
    @Override
    public void cocos2dxInit (int w, int h) {
    	Log.d("COCOS2DX", "cocos2dxInit w="+w+" h="+h);
        //Set size ratio and other init parameters
    	String imagePathStr = Settings.getInstance().currentAnswer.correctAnswers.get(0);
    	imagePathStr = Settings.getInstance().getFilesDirectory(imagePathStr).getPath();
       	
       	// The answer's first description string is passed to native code as the puzzle size.
       	String sizeStr = Settings.getInstance().currentAnswer.controller.getDescriptionFromIndex(0);
       	
       	String stateStr = Settings.getInstance().currentAnswer.controller.state;
       	if (stateStr == null) stateStr = "";
       	
       	// After native init, the first close poll is queued one second later, and checkClose then
       	// reschedules itself.
       	nativeInit(w, h, imagePathStr, sizeStr, stateStr);
        
       	//Plan to check when the game won ?
       	mGLView.postDelayed(checkCloseRunnable, 1000);
    }

    
    @Override
    protected void onPause() {
        super.onPause();
        mGLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	// Stops the poll before the state check so that no finish is triggered during destruction.
    	mGLView.removeCallbacks(checkCloseRunnable);
        checkWin();
        
    	super.onDestroy();
    }
    
	/**
	 * Reports a right answer only for an opened answer whose saved state has more than one
	 * character and starts with "1"; a null, empty or one-character state does nothing.
	 */
	protected void checkWin() {
		if (Settings.getInstance().currentAnswer.controller.isOpened() &&
			Settings.getInstance().currentAnswer.controller.state != null &&
			Settings.getInstance().currentAnswer.controller.state.length() > 1 &&
			Settings.getInstance().currentAnswer.controller.state.startsWith("1"))
    	    Settings.getInstance().currentAnswer.controller.rightAnswer(true, false, -1);
	}
    
    
    @Override
    public void finish() {
    	// State is read before nativeEnd, and the poll is removed so it cannot call finish again;
    	// the real finish runs 100 ms later.
    	String state = nativePuzzleGetState();
    	Settings.getInstance().currentAnswer.controller.state = state;
    	
     	mGLView.removeCallbacks(checkCloseRunnable);
    	nativeEnd();
    	
    	mGLView.postDelayed(new Runnable() {
			public void run() {
				PuzzleAnswerActivity.super.finish();
			}
		}, 100);
    }
    
    protected Runnable checkCloseRunnable = new Runnable() {
		public void run() {
			checkClose();
		}
	};
	
	/**
	 * Finishes when the remaining value is zero or less. Otherwise it polls again after that value
	 * divided by 1000, truncated to milliseconds: 2500 gives a 2 ms delay, and anything under 1000
	 * gives 0.
	 */
	protected void checkClose() {
		int closeIn = nativePuzzleOverRemaining();
		if (closeIn <= 0)
			finish();
		else {
			mGLView.postDelayed(checkCloseRunnable, (long) (closeIn/1000.0f));
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	   boolean ret = false;
       // Back runs the deferred finish and consumes the key.
       if (keyCode == KeyEvent.KEYCODE_BACK) {
           finish();
           ret = true;
       }else{
           ret = super.onKeyDown(keyCode, event);
       }
       return ret;
    }

    private static native void                  nativeEnd();
    private static native void                  nativeInit(int w, int h, String imagePathStr, String sizeStr, String stateStr); 
    private static native String				nativePuzzleGetState(); 
    private static native int					nativePuzzleOverRemaining(); 

    static 
    {
        System.loadLibrary("cocosdenshion");
        System.loadLibrary("game");
    }
}
