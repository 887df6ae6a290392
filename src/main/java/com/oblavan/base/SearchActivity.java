/*
 * Serves as the search tab. It builds one root view from the launching intent's URI query, and the
 * user navigates a stack of views above it. onCreate parses id, test and player_id, then pushes a
 * Furet3JoinView when isFuret3 holds and a GamesView otherwise; either is pre-filled for that
 * circuit when id is positive. A LIBRARY_CHANGED broadcast makes each games or game view in the
 * stack update its UI. Menu calls go to the portal activity, and a current GameView may adjust or
 * consume them.
 */
package com.oblavan.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewFlipper;

import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GamesView;
import com.oblavan.townplayers.Furet3JoinView;

public class SearchActivity extends FlipperActivity implements ApplicationNotifiable {	
	private ActivityReceiver receiver;
	
	public boolean back() {
		// A current GamesView may handle back itself. pop(true) runs only when the view is not a
		// GamesView or its back() returns false.
		View view = flipper.getCurrentView();		
		if (!(view instanceof GamesView) || !((GamesView) view).back()) {
			return pop(true);
		}
		else {
			return true;
		}
	}	

	private void registerReceiver() {
		// Registered in onCreate and unregistered in onDestroy; the receiver hands the action name
		// to event().
		receiver = new ActivityReceiver(this);
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.LIBRARY_CHANGED"));
	}	
	
	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {    	
  		boolean ret = true;
      
      	if (keyCode == KeyEvent.KEYCODE_BACK) {
      		ret = back();    		
          }
      	else {
      		ret = super.onKeyDown(keyCode, event);
      	}
      	return ret;
  	}	
	
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
    	return Settings.getInstance().portalActivity.onCreateOptionsMenu(menu);
    } 
    
    @Override    
    public boolean onPrepareOptionsMenu(Menu menu) {    	
    	View view = flipper.getCurrentView();
    	
    	// The portal prepares the menu first, and a current GameView's return value then replaces
    	// the portal's.
    	boolean ret = Settings.getInstance().portalActivity.onPrepareOptionsMenu(menu);
    	
		if (view instanceof GameView) {
			ret = ((GameView)view).onPrepareOptionsMenu(menu);
		}
		
    	return ret;
    } 

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
    	View view = flipper.getCurrentView();
 
		if (view instanceof GameView) {
			if (((GameView)view).onOptionsItemSelected(item)) {				
				return true;
			}    		
		}
    	return Settings.getInstance().portalActivity.onOptionsItemSelected(item);  
    }	
    
    @Override
    public void onDestroy() {
    	unregisterReceiver(receiver);
    	super.onDestroy();
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	registerReceiver();
    	setContentView(Settings.getLayoutId("jdp_search"));
    	flipper = (ViewFlipper) findViewById(Settings.getResourceId("jdp_searchviewflipper"));                
    	    	
    	Uri data = getIntent().getData();
    	// Each default stands when its parameter is missing or not a number, and also when there
    	// is no data URI, because the exception thrown is swallowed. An id of -1 then selects the
    	// plain view.
    	int circuitid=-1;
    	int test = 0;
    	int playerid = -1;
    	try {
    		circuitid = Integer.parseInt(data.getQueryParameter("id"));
    	}
    	catch (Exception e) {}
    	// test=1 in the query marks this id as a test circuit
    	try {
    		test = Integer.parseInt(data.getQueryParameter("test"));
    	}
    	catch (Exception e) {}
    	try {
    		playerid = Integer.parseInt(data.getQueryParameter("player_id"));
    	}
    	catch (Exception e) {}
    	
        boolean isf3 = AppManager.getInstance().isFuret3();
        
        if (isf3) {
        	Furet3JoinView view;
        	// Example: id=42 with test=1 gives the search string "test@ID42", and id=42 alone
        	// gives "@ID42".
        	if (circuitid>0) {
        		if (test==1) {
        			view = new Furet3JoinView(this, null, true, "test@ID"+circuitid, false, circuitid, playerid);
        		}
        		else {
        			view = new Furet3JoinView(this, null, true, "@ID"+circuitid, false, circuitid, playerid);
        		}
        	}
        	else {
        		view = new Furet3JoinView(this, null, true);
        	}
        	push(view, false);
        }
        else {        	
        	GamesView view;
        	if (circuitid>0) {
        		if (test==1) {
        			view = new GamesView(this, null, true, "test@ID"+circuitid, false, circuitid, playerid);
        		}
        		else {
        			view = new GamesView(this, null, true, "@ID"+circuitid, false, circuitid, playerid);
        		}
        	}
        	else {
        		view = new GamesView(this, null, true);
        	}
        	push(view, false);
        }       
    }
    
	public void libraryChanged() {		
		int nb = flipper.getChildCount();
		for (int i=0; i<nb; i++) {
			View view = flipper.getChildAt(i);
			// GamesView is matched by exact class, while the GameView check uses instanceof and so
			// also matches subclasses.
			if (view.getClass().equals(GamesView.class)) {
				((GamesView)view).updateUI();	
			}									
			if (view instanceof GameView) {
				((GameView)view).updateUI();	
			}
		}
	}
	
	public void event(String eventName, Intent intent) {				 
		 if (eventName.equals("com.oblavan.base.LIBRARY_CHANGED")) {
			 libraryChanged();
		 }				 
	}
}
