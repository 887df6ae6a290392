/*
 * Keeps the player on a lock screen while device location updates are compared against the
 * answer's open goal zones, and completes the answer once a zone matches. launch stores the answer
 * in the shared Settings.currentAnswer before starting the activity, and every later step reads it
 * from there. A fix that matches a zone records indexFound, stops updates, may start looping zone
 * audio, and leads to proceedFoundZone either directly or through a confirmation dialog.
 * proceedFoundZone adds an unlock reward for that zone and marks the answer right. A
 * slide-to-unlock seek bar opens a skip/close/cancel dialog, but only while no zone has been
 * found.
 */
package com.oblavan.base.components.riddles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.LocationUnlockZone;
import com.oblavan.base.gamelogic.RiddleAnswerController;

import java.util.ArrayList;

public class AnswerLocationUnlockActivity extends Activity implements ApplicationNotifiable {
	/**
	 * Goal zones fetched once in onCreate; indexFound is a position in this list.
	 */
	ArrayList<LocationUnlockZone> goals;
	LocationManager locationManager;
	LocationListener locationListener;
	boolean over;
	protected ActivityReceiver receiver;
	SeekBar sb;
	TextView sbText;
	protected Rect sbRect;
	Location currentLocation = null;
	/**
	 * Resting slider position, computed from the root view width on layout; the slider snaps back
	 * here after each release or cancel.
	 */
	protected int minProgress = 0;
	/**
	 * Set when the user starts dragging and cleared after the dialog opens, so one drag opens at
	 * most one dialog and programmatic progress changes alone never open it.
	 */
	protected boolean sbUnlockActive = false;
	TextView descLabel;
	MediaPlayer mp = null;
	protected AlertDialog quitDialog = null;
 	protected ImageView bgView = null;
 	/**
 	 * Index into goals of the matched zone, -1 until a location matches; it gates both the slide
 	 * dialog and the reward built in proceedFoundZone.
 	 */
 	int indexFound;
 	
 	/**
 	 * When location is unavailable the user is warned and nothing starts; otherwise the answer
 	 * must be stored before startActivity because onCreate reads it from Settings.
 	 */
 	public static void launch(RiddleAnswer answer){
		if (!AppManager.getInstance().isLocationAvailable()) { // controllo la disponibilità della geolocalizzazione su questo dispositivo
			AppManager.getInstance().warnLocation(Settings.getInstance().engineActivity);
		} else {
			Intent intent = new Intent();
			intent.setClass(Settings.getInstance().engineActivity, AnswerLocationUnlockActivity.class);
			Settings.getInstance().currentAnswer = answer;
			Settings.getInstance().engineActivity.startActivity(intent);
		}  
	}
	
	/**
	 * Empty, so the back key does not leave the screen; leaving goes through the slide dialog, a
	 * zone match or the riddle-over broadcast.
	 */
	@Override
    public void onBackPressed() {
    	// do nothing!
    }
	
	protected void unlocked(){
		// No dialog is stacked on one already showing, and none is offered once a zone has
		// matched.
		if ((quitDialog==null || !quitDialog.isShowing()) && indexFound<0) {
			CharSequence[] items = {Settings.getString("jdp_Skip"), Settings.getString("jdp_Close"), Settings.getString("jdp_Cancel")};
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("");
				alert.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	dialog.cancel();
				    	quitDialog = null;
				        // Item 0 skips through the circuit riddle controller, item 1 closes the
				        // activity, and item 2 only dismisses; quitDialog is cleared first in
				        // every case.
				        if (item==0) {
				        	Settings.getInstance().currentAnswer.circuitRiddle.controller.skipDialog(AnswerLocationUnlockActivity.this);
				        } else if (item==1) {
				        	finish();
				        }
				    }
				});
			quitDialog = alert.show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver();
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Settings.getLayoutId("jdp_locationunlock"));
		
		final View backView = findViewById(Settings.getResourceId("jdp_root"));
		backView.setKeepScreenOn(true);
		// Taps on the root call the empty onBackPressed, so they do nothing.
		backView.setOnClickListener
        (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnswerLocationUnlockActivity.this.onBackPressed();
			}
        });
		
		descLabel = (TextView)findViewById(Settings.getResourceId("jdp_bigmessage"));
		descLabel.setText(Settings.getString("jdp_NoSleep"));
		
		boolean backgroundImagePresent = false;
		bgView = (ImageView)findViewById(Settings.getResourceId("jdp_locunlockimg"));
		// The first choice, when non-empty, names an image file in the app's files directory;
		// showing it hides the stay-awake message.
		if (Settings.getInstance().currentAnswer.choices.size()>0 && !Settings.getInstance().currentAnswer.choices.get(0).equals("")) {
			backgroundImagePresent = true;
			bgView.setImageDrawable(Drawable.createFromPath(Settings.getInstance().getFilesDirectory(Settings.getInstance().currentAnswer.choices.get(0)).getPath()));
		}
		if (backgroundImagePresent) {
			descLabel.setVisibility(View.INVISIBLE);
		}
		
		// preparo dati popup "arrivato!"
		goals = Settings.getInstance().currentAnswer.controller.getOpenedGoalLocations();
		indexFound = -1;
		
		// localizzazione
		if (goals.size()>0) {
			over = false;
			// Acquire a reference to the system Location Manager
			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			// Define a listener that responds to location updates
			locationListener = new LocationListener() {
			    public void onLocationChanged(Location location) {
			    	makeUseOfNewLocation(location);
			    }
	
			    public void onStatusChanged(String provider, int status, Bundle extras) {}
	
			    public void onProviderEnabled(String provider) {}
	
			    public void onProviderDisabled(String provider) {}
			};
				
			// Register the listener with the Location Manager to receive location updates
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			// Network and GPS feed the same listener with zero minimum time and distance, so every
			// fix from either provider is checked.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		} else {
			// no zones to check: proceed directly
			over = true;
			locationManager = null;
			// With no goal zones the answer completes after one second; indexFound stays -1 so no
			// unlock reward is added.
			findViewById(android.R.id.content).getRootView().postDelayed(
	    	        new Runnable() { 
	    	             public void run() {
	    	            	 proceedFoundZone();
	    	      }}, 1000);
		} 
		
		// the touch grabber swallows all touches
		View touchGrabber = findViewById(Settings.getResourceId("jdp_touchgrabber"));
		// Returning true consumes every touch on this view so it never reaches views beneath it.
		touchGrabber.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	return true;
		    }
		});
		
		// slide to unlock
	    sb = (SeekBar)findViewById(Settings.getResourceId("jdp_seek"));
	    sb.setVisibility(View.INVISIBLE);
	    ViewTreeObserver vto = sb.getViewTreeObserver(); 
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
	        @Override 
	        public void onGlobalLayout() { 
	            // The listener stays registered, so this runs on every layout pass and resets the
	            // slider each time. Example: a 1080 px wide root gives 3000/1080 = 2.77, truncated
	            // to 2; a 600 px root gives 5.
	            minProgress = (int) (3000.0f/backView.getWidth());
	            sb.setProgress(minProgress);
	            sb.setVisibility(View.VISIBLE);
	        }
	    });
		
	    sbText = (TextView)findViewById(Settings.getResourceId("jdp_slidetext"));
	    sbText.setText(Settings.getString("jdp_Close"));
	    
	    Log.d("UNLOCK","Settings.getResourceId(\"jdp_seek\")="+Settings.getResourceId("jdp_seek"));
	    Log.d("UNLOCK","sb="+sb);
	    
		sb.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The slider's bounds in parent coordinates, captured at touch-down and used
					// to detect the finger leaving it.
					sbRect = new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());
				}
				
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Touch coordinates are relative to the slider, so adding its left and top
					// puts them in the same parent coordinates as sbRect; leaving the bar aborts
					// the drag.
					if (!sbRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
						Log.d("UNLOCK","Touch OUT OUT OUT");
						cancelUnlock();
				    }
				}
				// False lets the SeekBar still process the event and move its thumb.
				return false;
			}
		});
		
		sb.setOnSeekBarChangeListener
        (new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                	// Releasing without unlocking snaps the thumb back to rest.
                	seekBar.setProgress(minProgress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                	sbUnlockActive = true;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                	// Above 90 the slide counts as complete: the bar is reset and briefly
                	// disabled, and the dialog opens only if a user drag is in progress.
                	// cancelUnlock's setProgress re-enters this method with minProgress.
                	if (progress>90) {
                		cancelUnlock();
                		if (sbUnlockActive) {
                			unlocked();
                			sbUnlockActive = false;
                		}
                	}
                }
        });
	}
	
	protected void cancelUnlock(){
		// Disabling the bar ends the current drag; it is re-enabled after 250 ms, so a fresh touch
		// is needed to slide again.
		sb.setProgress(minProgress);
		sb.setClickable(false);
		sb.setFocusable(false);
		sb.setEnabled(false);
		sb.postDelayed(
    	        new Runnable() { 
    	             public void run() {
    	            	 sb.setClickable(true);
    	            	 sb.setFocusable(true);
    	            	 sb.setEnabled(true);
    	      }}, 250);
	}
	
	/**
	 * A player that is still playing is stopped and released; clearing mp makes later calls do
	 * nothing.
	 */
	protected void stopSound() {
		if (mp != null && mp.isPlaying()) {
			mp.stop();
			mp.release();
			mp = null;
		}
	}
	
	protected void proceedFoundZone(){
		// Any open skip dialog and the zone audio are closed before the answer completes.
		if (quitDialog!=null) {
			quitDialog.dismiss();
			quitDialog = null;
		}
		
		stopSound();
		
		// prepare the unlock reward for the reference found
		if (indexFound>=0) {
			LocationUnlockZone zone = goals.get(indexFound);
			// The same string, built from the zone's riddle id, fills both text arguments.
			String title = "engine unlock id "+zone.riddleId;
			BagObject unlock = new BagObject(Settings.getInstance().currentAnswer.circuitRiddle.circuit,
											 8,
											 0,
											 title,
											 title,
											 "");
			unlock.referenceID = zone.riddleId;
			// Earlier unlock rewards are cleared before this one, referencing the zone's riddle,
			// is appended to the circuit riddle's rewards.
			Settings.getInstance().currentAnswer.circuitRiddle.controller.removeAllUnlockRewards();
			Settings.getInstance().currentAnswer.circuitRiddle.rewards.add(unlock);
		}
		// The first argument of rightAnswer mirrors whether the controller has an advanced bravo
		// popup; finish follows in both cases.
		if (Settings.getInstance().currentAnswer.controller.hasAnAdvancedBravoPopup())
			Settings.getInstance().currentAnswer.controller.rightAnswer(true, false, -1);
		else
			Settings.getInstance().currentAnswer.controller.rightAnswer(false, false, -1);
		finish();
	}
	
	/**
	 * locationManager is null when there were no goals; this also runs once a zone matches, so no
	 * further fixes arrive.
	 */
	private void stopListening() {
		// Remove the listener you previously added
		if (locationManager != null) locationManager.removeUpdates(locationListener);
	}
	
	@Override
	public void onDestroy() {
		// Updates are removed here as well, covering the case where no zone ever matched.
		if (receiver != null) unregisterReceiver(receiver);
		stopListening();
	    super.onDestroy();
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        // Stopping sound on both pause and stop silences the looping zone audio whenever the
        // screen is left.
        stopSound();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        stopSound();
    }
	
	protected void registerReceiver()
	{
		receiver = new ActivityReceiver(this);
		this.registerReceiver(receiver, new IntentFilter("com.oblavan.base.RIDDLE_OVER_INTENT"));
	}
	
	@Override
	public void event(String nameIntent, Intent intent)
	{
		// A riddle-over broadcast closes the screen whatever the location state.
		if (nameIntent.equals("com.oblavan.base.RIDDLE_OVER_INTENT")) {
			finish();
		}
	}

	/**
	 * Zones are checked in list order and the first with match result 1 wins; the loop breaks
	 * after handling it, so at most one zone is processed per fix.
	 */
	private void makeUseOfNewLocation(Location l) {
		currentLocation = l;
		for (LocationUnlockZone zone : goals) {
    		if ((RiddleAnswerController.match(zone.location, l)==1)) {
    			indexFound = goals.indexOf(zone);
    			// Updates stop immediately so later fixes cannot match again.
    			stopListening();

        		if (zone.audio.length()>0) {
                	// The audio path is appended to a content URI under the app's package base;
                	// the player loops until stopSound runs in proceedFoundZone, onPause or
                	// onStop.
                	mp = MediaPlayer.create(this, Uri.parse("content://"+AppManager.PACKAGE_BASE+Settings.getInstance().getFilesDirectory(zone.audio)));
                	if (mp != null) { // null: the sound is missing or unreadable
                		mp.setLooping(true);
                		mp.start();
                	}
    			}
        		
        		if (quitDialog!=null) {
        			quitDialog.dismiss();
        			quitDialog = null;
        		}
        		// With an advanced bravo popup the answer completes at once; otherwise a
        		// non-cancelable dialog shows the zone text and completes only when OK is pressed.
        		if (Settings.getInstance().currentAnswer.controller.hasAnAdvancedBravoPopup()) {
        			proceedFoundZone();
        		} else {
	        		AlertDialog.Builder alert = new AlertDialog.Builder(this);
			        alert.setTitle("");
			        alert.setMessage(zone.text);
			        alert.setCancelable(false);
			        alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	proceedFoundZone();
			            	dialog.cancel();
			            }
			        });
			        alert.show();
    		    }
    			break;
    		}
    	}
    }
}
