/*
 * Backpack screen of the game engine, built on a view flipper whose root view lists the played
 * circuit's bag objects. It registers itself in Settings while it exists. It listens for
 * broadcasts about the circuit, gold and objects, and answers each by rebuilding or refreshing the
 * matching views. Menu calls go to the engine activity, and back steps pop the flipper stack until
 * it runs out, after which control returns to the riddles tab.
 */
package com.oblavan.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ViewFlipper;

import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.components.objects.HtmlObjectView;
import com.oblavan.base.data.BagObject;

import java.util.ArrayList;

public class BagActivity extends EngineFlipperActivity
{	
	public void showObjectFromRoot(BagObject bagObject, boolean withAnimation)
	{
		root(false);
		showObject(bagObject,withAnimation);
	}
	
	public void refreshBagObjectsViews()
	{
		int nb=flipper.getChildCount();

		for (int i=0; i<nb; ++i)
		{
			View view=flipper.getChildAt(i);
			// Exact class comparison, so subclasses of BagObjectsView are not refreshed here.
			if (view.getClass().equals(BagObjectsView.class))
			{
				// The list adapter is assumed to be an ArrayAdapter of BagObject; notifying it
				// redraws the rows from the shared list without rebuilding the view.
				ArrayAdapter<BagObject> adapter=(ArrayAdapter<BagObject>)((BagObjectsView)view).bagListView.getAdapter();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void refreshGold()
	{
		int nb=flipper.getChildCount();

		for (int i=0; i<nb; ++i)
		{
			View view=flipper.getChildAt(i);
			// Gold changes reach both the object lists and any open HTML object view, since both
			// may show gold.
			if (view.getClass().equals(BagObjectsView.class))
			{
				ArrayAdapter<BagObject> adapter=(ArrayAdapter<BagObject>)((BagObjectsView)view).bagListView.getAdapter();
				adapter.notifyDataSetChanged();
			}
			else if (view.getClass().equals(HtmlObjectView.class))
			{
				((HtmlObjectView)view).refresh();
			}
		}
	}
	
	public boolean back()
	{
		// pop returning false means there is nothing left to step back to, so the engine switches
		// to the riddles tab instead of closing this screen.
		boolean ret=pop(true);
		if (!ret) Settings.getInstance().engineActivity.selectRiddles(true);
		
		// Always true, so the back key is always consumed and never finishes this activity
		// directly.
		return true;
	}
	
    @Override
  	public boolean onKeyDown(int keyCode, KeyEvent event)
  	{
  		return (keyCode==KeyEvent.KEYCODE_BACK)?back():super.onKeyDown(keyCode, event);  	  
  	}
    
    @Override
	protected void registerReceiver()
	{
		// The base receiver registration runs first; these three filters then route circuit, gold
		// and object broadcasts to the same receiver and on to event.
		super.registerReceiver();
		
		registerReceiver(receiver, new IntentFilter(ActivityReceiver.PLAYED_CIRCUIT_CHANGED_INTENT));
		registerReceiver(receiver, new IntentFilter(ActivityReceiver.GOLD_CHANGED_INTENT));
		registerReceiver(receiver, new IntentFilter(ActivityReceiver.OBJECTS_CHANGED_INTENT));
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return Settings.getInstance().engineActivity.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return Settings.getInstance().engineActivity.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return Settings.getInstance().engineActivity.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clearing the reference stops other code from reaching this screen after it is destroyed.
		Settings.getInstance().bagActivity=null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(Settings.getLayoutId("jdp_bag"));
		
		// The reference is stored before the first view is built, so code running during that
		// build can already find this screen.
		Settings.getInstance().bagActivity=this;

		flipper=(ViewFlipper)findViewById(Settings.getResourceId("jdp_bagviewflipper"));
		
		playedCircuitChanged();
	}
	
	public void playedCircuitChanged()
	{
		// Resetting the level and clearing every view means the list pushed below becomes the
		// only, root entry.
		topLevel=-1;
		flipper.removeAllViews();
			
		// Requires a played circuit to be set in Settings; the view shares this list, so later
		// object changes only need an adapter refresh.
		ArrayList<BagObject> bagObjects=Settings.getInstance().playedCircuit.controller.bagObjects;
			
		BagObjectsView v=new BagObjectsView(BagActivity.this, bagObjects);
		BagActivity.this.push(v, false);
	}
	
	public void goldChanged()
	{		
		refreshGold();
	}
	
	public void objectsChanged()
	{		
		refreshBagObjectsViews();
	}
	
	public void event(String eventName, Intent intent)
	{
		// Actions other than these three are ignored.
		if (eventName.equals(ActivityReceiver.PLAYED_CIRCUIT_CHANGED_INTENT)) playedCircuitChanged();
		else if (eventName.equals(ActivityReceiver.OBJECTS_CHANGED_INTENT)) objectsChanged();
		else if (eventName.equals(ActivityReceiver.GOLD_CHANGED_INTENT)) goldChanged();
	}
}
