/*
 * Runs a native puzzle scene in a cocos2d-x activity for the current riddle answer, optionally
 * with a Validate button. launch stores the answer in the shared Settings instance, and every
 * later step reads it back from there. When the GL surface is ready, the puzzle definition, saved
 * state, image folder and piece object IDs go to native code. Validating or leaving reads the
 * state back and stores it on the answer's controller, and an answer-over broadcast for this
 * answer also closes the activity.
 */
package com.oblavan.base.components.riddles;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.RiddleAnswerController;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class DynPuzzleAnswerActivity extends Cocos2dxActivity{
	
	Button button0, button1;
	private Cocos2dxGLSurfaceView mGLView;
	/**
	 * Set from the launch extra; decides whether the Validate button is shown.
	 */
	Boolean validate = false;
	/**
	 * Guards finish so that its teardown runs at most once.
	 */
	Boolean ending = false;
	
	public static void launch(RiddleAnswer answer, Boolean validate) {
		Intent intent = new Intent();
	    intent.setClass(Settings.getInstance().engineActivity, DynPuzzleAnswerActivity.class);

	    Bundle bundle = new Bundle();
	    bundle.putBoolean( "validate", validate );
	    intent.putExtras( bundle );
	    
	    // Must be set before startActivity, since onCreate and cocos2dxInit read the answer only
	    // from Settings.
	    Settings.getInstance().currentAnswer = answer;
	    
	    Settings.getInstance().engineActivity.startActivity(intent);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	
        //Register new broadcast receiver
        registerReceiver();
        
    	// Without extras, validate keeps its default false and the button is hidden.
    	if (getIntent().getExtras() != null)
    		validate = getIntent().getExtras().getBoolean("validate");
    	
        String packageName = getApplication().getPackageName();
        super.setPackageName(packageName);

        setContentView(Settings.getLayoutId("jdp_barcocos2dx"));
        
        button0 = (Button)findViewById(Settings.getResourceId("jdp_c2dx_button0"));
        button1 = (Button)findViewById(Settings.getResourceId("jdp_c2dx_button1"));
        
        if (validate) {
        	button0.setText(Settings.getString("jdp_Validate"));
            
            button0.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							validate();
						}
					});
                }
            });
        } else
        	button0.setVisibility(View.GONE);

        // The second button is never used in this activity.
        button1.setVisibility(View.GONE);
        
        mGLView = (Cocos2dxGLSurfaceView) findViewById(Settings.getResourceId("cocos2dx_gl_surfaceview"));
        mGLView.setCocos2dxStarter(this);
        mGLView.setTextField((Cocos2dxEditText) findViewById(Settings.getResourceId("cocos2dx_textfield")));
    }
    
    /**
     * Adds the answer-over broadcast listener on top of the parent's registration; event handles
     * what it receives.
     */
    @Override
    protected void registerReceiver() {
    	super.registerReceiver();
    	
    	//Register listener
        registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANSWER_OVER_INTENT" ) );
    }
    
    /**
     * Called with the GL surface size; the first correct-answer string is passed to native code as
     * the puzzle description.
     */
    @Override
    public void cocos2dxInit(int w, int h) {
    	Log.d("COCOS2DX", "cocos2dxInit w="+w+" h="+h);
        //Set size ratio and other init parameters
       	String jsonStr = Settings.getInstance().currentAnswer.correctAnswers.get(0);
       	
       	String imageBasePathStr = Settings.getInstance().getFilesDirectory("dummy.txt").getPath();
       	// Drops the 9 characters of "dummy.txt" from a path resolved inside the files directory,
       	// leaving the directory part that precedes the file name.
       	imageBasePathStr = imageBasePathStr.substring(0, imageBasePathStr.length()-9);
       	
       	String stateStr = Settings.getInstance().currentAnswer.controller.state;
       	// Native code always gets a string, so an answer with no saved state starts from an empty
       	// one.
       	if (stateStr == null) stateStr = "";
       	
       	String objectIdsStr = Settings.getInstance().currentAnswer.circuitRiddle.circuit.controller.getDynPuzzlePieceObjectIds("|");
       	
       	nativeInit(w, h, jsonStr, stateStr, imageBasePathStr, objectIdsStr);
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
    	// Unregisters the receiver that registerReceiver added.
    	if (receiver != null)
    		unregisterReceiver(receiver);
    	
        super.onDestroy();
    }

	/**
	 * Saves the validated native state before judging it, so the state is kept even if parsing
	 * fails. A parse failure reports neither a right nor a wrong answer.
	 */
	public void validate() {
    	String state = nativePuzzleGetState(true);
    	Settings.getInstance().currentAnswer.controller.state = state;
    	
    	//Parse state data, count number of matched pieces
    	try {
    		JSONObject jsonRoot = new JSONObject(state);
    		
    		int _piecesCount = jsonRoot.getInt("pieces_count");
    		int _piecesMatch = jsonRoot.getInt("pieces_match");
    		int _piecesTotal = jsonRoot.getInt("pieces_total");
    		
    			// With 10 pieces counted and 10 matched, a total of 12 takes the branch with
    			// argument 2 and a total of 10 takes the first. 9 matched out of 10 counted
    			// reports a wrong answer with an info popup.
    			if (_piecesMatch >= _piecesCount) { //Need every single piece in place even when there are still pieces on the table
    				if (_piecesCount >= _piecesTotal) {
    			    	Settings.getInstance().currentAnswer.controller.rightAnswer(this, true, false, -1, true);
    				} else {
    			    	Settings.getInstance().currentAnswer.controller.rightAnswer(this, true, false, 2, true); //Auto validation
    				}
    			} else {
    				Settings.getInstance().currentAnswer.controller.wrongAnswer(this, RiddleAnswerController.WrongUserInterfaceType.POPUP_INFO, -1, null);
    			}    		
    	} catch (Exception e) {
    	};
    }
    
    @Override
    public void finish() {
    	// The state is read before nativeEnd tears down the native puzzle. The real finish runs
    	// 100 ms later, queued on the GL view; a second call before then does nothing.
    	if (ending)
    		return;
    	ending = true;
    	String state = nativePuzzleGetState(false);
    	Settings.getInstance().currentAnswer.controller.state = state;
    	
    	nativeEnd();
    	
    	mGLView.postDelayed(new Runnable() {
			public void run() {
				DynPuzzleAnswerActivity.super.finish();
			}
		}, 100);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	   boolean ret = false;
       // Back runs the deferred finish instead of the default handling and reports the key as
       // consumed.
       if (keyCode == KeyEvent.KEYCODE_BACK) {
           finish();
           ret = true;
       }else{
           ret = super.onKeyDown(keyCode, event);
       }
       return ret;
    }
    
    /**
     * Closes only for an answer-over broadcast whose paramInt0 equals the current answer's ID;
     * other event names go to the parent.
     */
    public void event(String nameStr, Intent intent) {
    	if (nameStr.equals("com.oblavan.base.ANSWER_OVER_INTENT")) {
  		   if (intent.getExtras() != null) {  			   
  			   int paramInt0 = intent.getExtras().getInt("paramInt0");
  			   if (paramInt0 == Settings.getInstance().currentAnswer.ID)
  				   finish();
  		   }
    	} else
    		super.event(nameStr, intent);
    }

    private static native void                  nativeEnd();
    private static native void                  nativeInit(int w, int h, String jsonStr, String stateStr, String imageBasePathStr, String objectIdsStr); 
    private static native String				nativePuzzleGetState(boolean validate); 

    /**
     * The native libraries load when the class is initialized, before any native method can be
     * called.
     */
    static 
    {
        System.loadLibrary("cocosdenshion");
        System.loadLibrary("game");
    }
}
