/*
 * Shows the played circuit's opening image, then moves on to the game engine when a countdown ends
 * or the screen is touched. play is the single way out: it stops the countdown, resets for a new
 * game, starts EngineActivity and finishes this screen. The timer field is null whenever no
 * countdown runs; onPause and onDestroy cancel and clear it, and onResume starts a fresh one.
 */
package com.oblavan.base.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;

import com.oblavan.base.EngineActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitShort;

/**
 * Activité qui permet d'afficher un visuel d'attente (splash)
 * lors du démarrage de l'application.
 */
public class SplashViewActivity extends Activity {
	
	//+**************************************************************************
	//variables
	
	CountDownTimer timer;
	
	
    //+**************************************************************************
	//méthode utilitaires
    
    protected void play(){
    	if(timer!=null){
			timer.cancel();
			timer = null;
		}
		Intent i = new Intent();
		Settings.getInstance().launchNewGameReset();
		i.setClass(this,EngineActivity.class);
		startActivity(i);
		finish();
    }
    
    //+**************************************************************************
	//TOUCH ME
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only touch-down events are acted on; all others return false without calling super, so
		// no view on this screen gets touches.
		if (ev.getAction() != MotionEvent.ACTION_DOWN) return false;
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
		final CircuitShort c = Settings.getInstance().playedCircuitShort;
		// With an author URL the user is asked whether to visit it: Cancel goes on to play, OK
		// opens the URL and keeps the splash open.
		if(c.authorURL.length()>0) {
	    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle(Settings.getString("jdp_Warning"));
	        alert.setMessage(Settings.getString("jdp_VisitAuthor"));
	        alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
	                dialog.cancel();
	                play();
	            }
	        });
	        // The countdown was stopped above, so after the browser returns, onResume starts a new
	        // full countdown that then calls play.
	        alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
	                dialog.cancel();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(c.authorURL));
		    		startActivity(i);
	            }
	        });
	        alert.show();
		}
		else play();
		return true;
	}

	//+**************************************************************************
	//timer
	
	/** Active le timer afin de renvoyer vers le contenu
	 */
	protected void setTimer(){
		// The null check stops a second countdown when onResume follows onCreate, which has
		// already started one.
		if(timer==null){
			CircuitShort c = Settings.getInstance().playedCircuitShort;
			// openingDuration is in seconds and is floored at 2000 ms: 5 gives 5000 ms, while 1 or
			// 0 gives 2000 ms; the one-second tick does nothing.
			long duration = 1000*c.openingDuration;
			if(duration<2000) duration=2000;
	    	timer = new CountDownTimer(duration, 1000) {
	    	     public void onTick(long millisUntilFinished) { }
	    	     public void onFinish() { play(); }
	    	}.start();
		}
	}

	
	//+**************************************************************************
	//cycle de vie
	
    /** Lorsque l'activité revient au premier plan */
    @Override
    public void onResume() {
        super.onResume();
        setTimer();
    }

    /** Lorsque l'activité passe en arrière plan */
    @Override
    public void onPause() {
        super.onPause();
        // A countdown never fires while another screen is in front; the next onResume restarts
        // from the full duration.
        if(timer!=null){
			timer.cancel();
			timer = null;
		}
    }

    /** Destruction de l'activité */
    @Override
    public void onDestroy() {
        super.onDestroy();
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
    }

	/** Création de l'activité. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Settings.getLayoutId("jdp_splash"));
        ImageView img = (ImageView)findViewById(Settings.getResourceId("jdp_splash"));
        CircuitShort c = Settings.getInstance().playedCircuitShort;
        // Without an opening image name the ImageView keeps whatever the layout gives it.
        if(c.openingImage!=null && !c.openingImage.equals(""))
        img.setImageDrawable(Drawable.createFromPath(Settings.getInstance().getFilesDirectory(c,c.openingImage).getPath()));
        
        setTimer();
    }
}
