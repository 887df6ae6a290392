/*
 * Lists a circuit's riddles and opens them on a view stack inherited from EngineFlipperActivity.
 * The flipper's child 0 is the riddle list, and a riddle or its context is placed above it, either
 * by push or by replacing every view above the list. A PLAYED_CIRCUIT_CHANGED broadcast rebuilds
 * the list adapter from Settings.playedCircuit and reopens the last played riddle, or else the
 * next unsolved unlocked one. Every path that opens a riddle first rejects locked riddles with a
 * dialog, then marks the riddle played through its controller. Menu calls go to the engine
 * activity held in Settings, and the current riddle view may adjust or consume them.
 */
package com.oblavan.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.oblavan.base.components.riddles.RiddleContextView;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;

import java.util.ArrayList;

public class RiddlesActivity extends EngineFlipperActivity implements AdapterView.OnItemClickListener {	
	private ListView riddlesListView;	
	
	@Override
	protected void updateTopLevel() {
		// After the top level changes, the view now on top is told it became visible.
		super.updateTopLevel();
		gotVisible();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resuming also tells the top riddle view that it is visible again.
		gotVisible();
	}
	
	@Override
	public void onPause() {
		super.onPause();		
	}

	public void gotVisible() {
		// Only the view at topLevel is checked, and getClass().equals matches RiddleView exactly,
		// so a subclass of it would not be notified.
		View view = flipper.getChildAt(topLevel);
		if (view.getClass().equals(RiddleView.class)) {
			((RiddleView)view).gotVisible();
		}
	}
	
	public void refresh() {		
		// Walks every stacked view: list adapters are told their data changed so the rows redraw
		// their status icons, and riddle views refresh themselves.
		int nb = flipper.getChildCount();
		for (int i=0; i<nb; i++) {
			View view = flipper.getChildAt(i);
			if (view.getClass().equals(ListView.class)) {
				((ArrayAdapter) ((ListView)view).getAdapter()).notifyDataSetChanged();					
			}
			else if (view.getClass().equals(RiddleView.class)) {
				((RiddleView)view).refresh();
			}
		}
	}
	
	/**
	 * Returns true when the riddle is locked, after showing a one-button alert built on the given
	 * context; callers open the riddle only on false.
	 */
	private boolean checkLocked(final CircuitRiddle sr, Context context) {
		boolean ret = true;
		if (sr.controller.isLocked()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
  		  	alert.setTitle("");
  		  	alert.setMessage(Settings.getString("jdp_LockedRiddle"));				  	
  		  	alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
  		  		@Override
  		  		public void onClick(DialogInterface dialog, int whichButton) {		  		  		
  		  			dialog.cancel();
  		  		}
  		  	});
  		  	alert.show();
		}
		else {
			ret = false;
		}
		return ret;
	}
	
	public void showRiddleAnimated(CircuitRiddle sr) {
		showRiddleAnimated(sr, false);
	}
	
	
	public void showRiddleAnimated(CircuitRiddle sr, boolean backwards) {
		if (!checkLocked(sr,this)) {
			
			// The riddle is marked played only after the lock check passes.
			sr.controller.played();
			
			// Animations are cleared so the swap below happens at once.
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
			
			// Drops every view above the list. Example: with list, riddle and context stacked the
			// count is 3, so 2 views are removed; with only the list the count is 0 and nothing is
			// removed.
			flipper.removeViews(1, flipper.getChildCount()-1);			
			RiddleView sv = new RiddleView(this, sr);
			flipper.addView(sv);
			flipper.setDisplayedChild(1);
			
			// This goes through the override above, so the base class's top-level tracking follows
			// child 1 and the new view then gets gotVisible.
			updateTopLevel();
		}
	}
	
	/**
	 * Unlike showRiddleAnimated, this returns to the root with root(false) and pushes through the
	 * base class's stack. It reports TRUE only when the riddle was not locked.
	 */
	public Boolean showRiddle(final CircuitRiddle sr, Context context) {
		Boolean ret = false;
		if (!checkLocked(sr,context)) {
			root(false);			
			sr.controller.played();
			RiddleView sv = new RiddleView(this, sr);
			push(sv,false);
			ret = true;
		}				
		return ret;
	}
	
	public void pushRiddleContext(final CircuitRiddle r) {
		// A context view is pushed only while child 1, the view directly above the list, is on
		// screen.
		if (flipper.getDisplayedChild()==1) {
			push(new RiddleContextView(this, r), true);
		}
	}
	
	/**
	 * Function to manage the clic on item
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		// Clicks count only while the list itself is displayed. The row position indexes straight
		// into playedCircuit.riddles, the list the adapter was built on.
		if (flipper.getDisplayedChild()==0) {     		
     		final CircuitRiddle sr = Settings.getInstance().playedCircuit.riddles.get(position);    		
     		if (!checkLocked(sr,this)) {
     			sr.controller.played();
	    		push(new RiddleView(this, sr), true);
     		}
    	}  
	}
	
	public boolean back() {
		// Whether the back key counts as handled is whatever pop(true) returns.
		return pop(true);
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
	
	protected void registerReceiver() {
		super.registerReceiver();
		// receiver is inherited. This adds the circuit-change action, which event() matches by the
		// same string.
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.PLAYED_CIRCUIT_CHANGED"));
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
		// Clears the reference set in onCreate so Settings does not hold on to a destroyed
		// activity.
		Settings.getInstance().riddlesActivity = null;
	}
	
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
    	return Settings.getInstance().engineActivity.onCreateOptionsMenu(menu);
    } 
    
    @Override    
    public boolean onPrepareOptionsMenu(Menu menu) {
    	View view = flipper.getCurrentView();
    	
    	// The engine activity prepares the menu first. A riddle or context view then adjusts it,
    	// and that view's return value replaces the engine's.
    	boolean ret = Settings.getInstance().engineActivity.onPrepareOptionsMenu(menu);
		if (view.getClass().equals(RiddleView.class)) {
			ret = ((RiddleView)view).onPrepareOptionsMenu(menu);
		}
		else if (view.getClass().equals(RiddleContextView.class)) {
			ret = ((RiddleContextView)view).onPrepareOptionsMenu(menu);
		}
		
    	return ret; 
    } 

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
    	boolean ret = true;
    	
    	View view = flipper.getCurrentView();
    	// The current riddle or context view gets the first chance. Only items it does not consume
    	// reach the engine activity, whose result is returned.
    	if (view.getClass().equals(RiddleView.class)) {
			if (((RiddleView)view).onOptionsItemSelected(item)) {				
				return true;
			}
		}
		else if (view.getClass().equals(RiddleContextView.class)) {
			if (((RiddleContextView)view).onOptionsItemSelected(item)) {				
				return true;
			}
		}
    	
    	if (!Settings.getInstance().engineActivity.onOptionsItemSelected(item)) {
    		ret = false;
    	}  
    	return ret; 
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		setContentView(Settings.getLayoutId("jdp_riddles"));
		Settings.getInstance().riddlesActivity = this;		
		
		// flipper is the inherited field every method here relies on, so it has to be assigned
		// before any of them runs.
		flipper = (ViewFlipper) findViewById(Settings.getResourceId("jdp_riddlesviewflipper"));
		riddlesListView = (ListView)findViewById(Settings.getResourceId("jdp_riddleslistview"));
		riddlesListView.setOnItemClickListener(this);		
		
	}
	
	public void playedCircuitChanged() {		
		root(false);
		
		Circuit c = Settings.getInstance().playedCircuit;
		RiddlesAdapter adapter = new RiddlesAdapter(this, Settings.getLayoutId("jdp_riddlesrow"), c.riddles);		
		riddlesListView.setAdapter(adapter);

		// If no riddle has been played yet, the next unsolved unlocked riddle is picked and stored
		// as the last played one. If none exists it stays null, and only the list is shown.
		if (c.controller.lastPlayedRiddle==null) {
			c.controller.lastPlayedRiddle = c.controller.getNextUnsolvedUnlockedRiddle(null);
		}
		
		
		if (c.controller.lastPlayedRiddle!=null) {
			// showRiddle returns to the root first, so the freshly set list lies under the
			// reopened riddle.
			showRiddle(c.controller.lastPlayedRiddle, this);
		}
		
	}
	
	public void event(String eventName, Intent intent) {				 
		 if (eventName.equals("com.oblavan.base.PLAYED_CIRCUIT_CHANGED")) {
			 playedCircuitChanged();
		 }		
	}
	
	private class RiddlesAdapter extends ArrayAdapter<CircuitRiddle> {
        private ArrayList<CircuitRiddle> items;

        public RiddlesAdapter(Context context, int textViewResourceId, ArrayList<CircuitRiddle> items) {
                super(context, textViewResourceId, items);
                // Keeps the same list that was passed to the superclass, so getView reads the rows
                // the adapter counts.
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {        	        	
                View v = convertView;
                // Recycled rows are reused as they are; only a missing row is inflated, with no
                // parent.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(Settings.getLayoutId("jdp_riddlesrow"), null);
                }

                // The background is set on every call because a recycled row can still carry the
                // previous one.
                Drawable d = Settings.getInstance().getBackgroundRow();
                v.setBackgroundDrawable(d);

                CircuitRiddle sr = items.get(position);
                if (sr != null) {
                    
                	// set the status
                    ImageView img = (ImageView) v.findViewById(Settings.getResourceId("jdp_status"));            
                    // The status icon follows solved. A value of 0 gives the lock icon if the
                    // riddle is locked and the play icon otherwise; 1, or any nonzero value below
                    // it, gives donebut; anything above 1, such as 2, gives done.
                    if (sr.controller.solved == 0) {            		
                		if (sr.controller.isLocked()) {
                			img.setImageDrawable(getResources().getDrawable(Settings.getDrawableId("jdp_lock")));
                		}
                		else {
                			img.setImageDrawable(getResources().getDrawable(Settings.getDrawableId("jdp_play")));
                		}
                	}
                	else if (sr.controller.solved<=1) {
                		img.setImageDrawable(getResources().getDrawable(Settings.getDrawableId("jdp_donebut")));
                	}
                	else {
                		img.setImageDrawable(getResources().getDrawable(Settings.getDrawableId("jdp_done")));
                	}
                    
                    TextView tt = (TextView) v.findViewById(Settings.getResourceId("jdp_toptext"));
                    TextView bt = (TextView) v.findViewById(Settings.getResourceId("jdp_bottomtext"));
                    if (tt != null) {
                          // Concatenating with an empty string turns a null title into the text
                          // "null" instead of failing; the bottom line is always cleared.
                          tt.setText(""+sr.title);                            
                    }

                    if(bt != null) {
                    	bt.setText("");
                    }
                }
                return v;
        }
	}
}
