/*
 * Hosts the game's main tab screen: a riddles tab, a bag tab unless the app runs as Furet2, a map
 * tab, and a narrow menu tab whose click opens the options menu of whichever tab activity is
 * current. On creation it restores or downloads the played circuit. Downloads report back through
 * resultCircuit, which passes the circuit to setCircuit to store it, persist its ID and refresh
 * the map tab. Each tab change fires a map shown or hidden event and is logged in a ten-slot ring
 * buffer; for the AbuDabi plugin, cheatsCheck scans it for a fixed tab pattern that opens the
 * reload dialog. While alive the activity is registered in Settings, and Settings is saved on
 * every pause.
 */
package com.oblavan.base;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.oblavan.base.data.Circuit;
import com.oblavan.base.network.CircuitDownloader;

import common.utils.GUIUtils;
import common.utils.MeasureUtils;

import java.util.ArrayList;

public class EngineActivity extends TabActivity implements TabHost.OnTabChangeListener,CircuitDownloader.ResultCircuit{
	public static String	RIDDLESTAB="RIDDLESTAB";
	public static String	BAGTAB="BAGTAB";
	public static String	MAPTAB="MAPTAB";
    public static String	WEBTAB="WEBTAB";

    /**
     * Tags of the content tabs actually added, in the order they were added. selectTab refuses any
     * tag not listed here, so BAGTAB cannot be selected when the bag tab was skipped. The MENU tab
     * is not recorded.
     */
    private ArrayList<String> tabsTags=new ArrayList<String>();

	/**
	 * Ring buffer of the last ten tab selections, created in onCreate. cheatSequenceIndex is the
	 * slot the next selection will overwrite.
	 */
	protected ArrayList<CheatTabSelected> cheatTabSequence;
	protected int cheatSequenceIndex;

	/**
	 * One logged tab selection: the time it was made and the fixed tab index 0 to 3. The
	 * no-argument form leaves tabIndex at -1, which matches no pattern entry, so the pre-filled
	 * slots can never complete the pattern.
	 */
	protected class CheatTabSelected{
		public long timeStamp=System.currentTimeMillis();
		public int tabIndex=-1;
		public CheatTabSelected(){}
		public CheatTabSelected(int _tabIndex){
			tabIndex=_tabIndex;
		}
	}

	/**
	 * Tab indices that the last seven selections must equal, oldest first, for cheatsCheck to
	 * accept: riddles, bag, map, bag, map, bag, map.
	 */
	int[] cheatSequence={0,1,2,1,2,1,2};


	@Override
	public void onTabChanged(String tabId) {
		// The index comes from the tag, not from the tab's position in the widget (riddles 0, bag
		// 1, map 2, web 3). Any other tag, such as MENU, falls through as 0.
		int index=0;
		boolean showMap=false;
		if (RIDDLESTAB.equals(tabId)){
			index=0;
		}
		else if (BAGTAB.equals(tabId)){
			index=1;
		}
		else if (MAPTAB.equals(tabId)){
			index=2;
			showMap=true;
		}
        else if (WEBTAB.equals(tabId)){
            index=3;
        }
		// Every tab change fires exactly one of the two map events, so listeners can track whether
		// the map is visible.
		if (showMap){
			ActivityReceiver.fireEvent("com.oblavan.base.MAP_TAB_SHOWN_INTENT");
		}
		else{
			ActivityReceiver.fireEvent("com.oblavan.base.MAP_TAB_HIDDEN_INTENT");
		}

		// Record the selection and advance the write slot, wrapping after the tenth entry so the
		// buffer keeps the latest ten.
		cheatTabSequence.set(cheatSequenceIndex, new CheatTabSelected(index));
		cheatSequenceIndex++;
		if (cheatSequenceIndex>=cheatTabSequence.size()){
			cheatSequenceIndex=0;
		}

		//check for cheat code
		cheatsCheck(index);
	}

	/**
	 * The tabIndex argument is not used; the ring buffer is read instead. Accepts when the last
	 * seven recorded selections equal cheatSequence and the oldest of them is at most 5000 ms old.
	 */
	protected void cheatsCheck(int tabIndex){
		boolean canCheat=false;
		if (AppManager.getInstance().isPluginAbuDabi()){
			canCheat=true;
		}
		if (canCheat){
			boolean validCheat=false;
			//make sure less than 5 secs ago
			long currentSecond=System.currentTimeMillis();
			// Step back seven slots from the next write slot to reach the oldest of the last seven
			// entries. Example: cheatSequenceIndex 3 gives 3-7=-4, which the loop wraps by +10 to
			// slot 6, so slots 6 to 9 and then 0 to 2 are compared.
			int index=cheatSequenceIndex-cheatSequence.length;
			while (index<0){
				index+=cheatTabSequence.size();
			}
			CheatTabSelected cts=cheatTabSequence.get(index);
			// The whole pattern must be entered within five seconds, measured from its first
			// selection to now.
			if ((currentSecond-cts.timeStamp)>5000){
				return;
			}
			validCheat=true;
			// Walk forward through the ring, wrapping at its end, and stop at the first mismatch.
			for (int i=0;i<cheatSequence.length;i++){
				if (cheatSequence[i]!=cheatTabSequence.get(index).tabIndex){
					validCheat=false;
					break;
				}
				index++;
				if (index>=cheatTabSequence.size()){
					index=0;
				}
			}
			if (validCheat){
				if (AppManager.getInstance().isPluginAbuDabi()){
					reloadDialog();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// Menu and item ids are resolved by name through Settings.
		inflater.inflate(Settings.getMenuId("jdp_engine_menu"), menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// These four items of the shared menu resource are hidden on this screen every time the
		// menu is prepared.
		MenuItem item=menu.findItem(Settings.getResourceId("jdp_skip"));
		item.setVisible(false);
		item=menu.findItem(Settings.getResourceId("jdp_next"));
		item.setVisible(false);
		item=menu.findItem(Settings.getResourceId("jdp_context"));
		item.setVisible(false);
		item=menu.findItem(Settings.getResourceId("jdp_buy"));
		item.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Unhandled items return false so the framework can pass them on.
		boolean ret=true;
		//a good old cascade
		if (item.getItemId()==Settings.getResourceId("jdp_restart"))
		{
			restartDialog();
		}
		else if (item.getItemId()==Settings.getResourceId("jdp_update"))
		{
			reloadDialog();
		}
		else if (item.getItemId()==Settings.getResourceId("jdp_invite"))
		{
			// Does nothing until a circuit is loaded.
			if (Settings.getInstance().playedCircuit!=null)
				Settings.getInstance().playedCircuit.SendInvite(this);
		}
		else if (item.getItemId()==Settings.getResourceId("jdp_quit"))
		{
			finish();
		}
		else
		{
			ret=false;
		}
		return ret;
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		// Persist Settings whenever the screen leaves the foreground, before the superclass pause
		// runs.
		Settings.getInstance().save();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clear the back-reference set in onCreate so that Settings does not keep a destroyed
		// activity.
		Settings.getInstance().engineActivity=null;
	}

	private FrameLayout container;
	/**
	 * The intent given to the map tab as its content. updateMapTabIntent writes its startactivity
	 * extra when the map activity does not yet exist.
	 */
	protected Intent gameMapIntent;
	public void updateMapTabIntent(){
		// Chooses the map screen: "offline" when the controller lists at least one offline map,
		// "map" when it lists none but has a map, and "unavailable" otherwise. The value stays an
		// empty string when no circuit is loaded or offlineMaps is null.
		String activity="";

		if (Settings.getInstance().playedCircuit!=null){
			if (Settings.getInstance().playedCircuit.controller.offlineMaps!=null){
				int offlineMapCount=Settings.getInstance().playedCircuit.controller.offlineMaps.size();
				if (offlineMapCount>0){
					activity="offline";
				}
				else if (Settings.getInstance().playedCircuit.controller.map!=null){
					activity="map";
				}
				else{
					activity="unavailable";
				}
			}
		}
		LocalActivityManager localActivityManager = getLocalActivityManager(); 
		// An existing map activity is switched directly, posted to the UI thread so callers on
		// other threads can use this method. Otherwise the choice is stored on gameMapIntent.
		if (localActivityManager.getActivity(MAPTAB)!=null){
			final MapsActivity mapsActivity=(MapsActivity) localActivityManager.getActivity(MAPTAB);
			final String activityFinal=activity;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mapsActivity.changeActivity(activityFinal);
				}
			});
		}
		else{
			gameMapIntent.putExtra("startactivity", activity);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
        // MeasureUtils is initialised and the Settings back-reference is set before anything else,
        // so later steps such as dipToPixel can rely on them.
        MeasureUtils.init(this);
		Settings.getInstance().engineActivity=this; 
		super.onCreate(savedInstanceState);
		setContentView(Settings.getLayoutId("jdp_engine"));
		container=(FrameLayout) findViewById(Settings.getResourceId("jdp_enginecontainer"));
		final Resources res = getResources(); // Resource object to get Drawables

		tabHost = getTabHost(); // The activity TabHost

		Intent intent;  // Reusable Intent for each tab        
		// Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent(this, RiddlesActivity.class);
        
		tabHost.addTab(tabHost.newTabSpec(RIDDLESTAB)
				.setIndicator(Settings.getString("jdp_Riddles"), res.getDrawable(Settings.getDrawableId("jdp_riddles")))
				.setContent(intent));
        tabsTags.add(RIDDLESTAB);
		// Do the same for the other tabs
		if (!AppManager.getInstance().isFuret2()){
            intent = new Intent().setClass(this, BagActivity.class);

            tabHost.addTab(tabHost.newTabSpec(BAGTAB)
                    .setIndicator(Settings.getString("jdp_Bag"), res.getDrawable(Settings.getDrawableId("jdp_bag")))
                    .setContent(intent));
            tabsTags.add(BAGTAB);
        }
        
		gameMapIntent = new Intent().setClass(this, MapsActivity.class).putExtra("startactivity", "");

		tabHost.addTab(tabHost.newTabSpec(MAPTAB)  // initialize spec
				.setIndicator(Settings.getString("jdp_Map"), res.getDrawable(Settings.getDrawableId("jdp_map")))
				.setContent(gameMapIntent));  
        tabsTags.add(MAPTAB);

		// The MENU tab has a custom indicator and a null content intent; its indicator click is
		// replaced below.
		View tabIndicatorMenu=GUIUtils.getTabIndicatorView(this,getTabWidget(),null,"jdp_menu");
		intent = null;
		tabHost.addTab(tabHost.newTabSpec("MENU")
				.setIndicator(tabIndicatorMenu)
				.setContent(intent));

		// The last child of the tab widget is the MENU indicator. Replacing its click listener
		// opens the current tab activity's options menu instead of switching tabs.
		getTabWidget().getChildAt(tabHost.getTabWidget().getChildCount()-1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getLocalActivityManager().getCurrentActivity().openOptionsMenu();
			}
		});

		// Fix the menu indicator at 48 dp wide and full height so it stays a narrow button beside
		// the content tabs.
		getTabWidget().getChildAt(tabHost.getTabWidget().getChildCount()-1).setLayoutParams(new LinearLayout.LayoutParams(MeasureUtils.dipToPixel(48), ViewGroup.LayoutParams.FILL_PARENT));

		tabHost.setOnTabChangedListener(this);

		tabHost.setCurrentTab(0);

		// Pre-fill ten placeholder entries so that set() in onTabChanged always has a slot to
		// overwrite.
		cheatTabSequence=new ArrayList<CheatTabSelected>();
		cheatSequenceIndex=0;
		int entriesInCheatTabSequence=10;
		for (int i=0;i<entriesInCheatTabSequence;i++){
			cheatTabSequence.add(new CheatTabSelected());
		}
		
		// When Settings holds no circuit, restore the one whose ID setCircuit last stored in this
		// activity's private preferences. A value of -1 means no ID was stored.
		if (Settings.getInstance().playedCircuitShort==null)
		{
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			int playCircuitID=settings.getInt("playedCircuitID", -1);
			if (playCircuitID!=-1)
			{
				Settings.getInstance().playedCircuit=Settings.getInstance().loadCircuit(playCircuitID);
				Settings.getInstance().playedCircuitShort=Settings.getInstance().loadCircuitShort(playCircuitID);
			}
		}
		// A full circuit is used directly. With only the short record, the circuit is downloaded
		// by its ID and test value in mode 0. With neither, the standalone engine circuit is
		// downloaded. Downloads finish in resultCircuit.
		if (Settings.getInstance().playedCircuit!=null)
		{
			setCircuit(Settings.getInstance().playedCircuit);
		}
		else if (Settings.getInstance().playedCircuitShort!=null){
			CircuitDownloader circuitDownloader=new CircuitDownloader(getApplicationContext(),Settings.getInstance().playedCircuitShort.ID,Settings.getInstance().playedCircuitShort.test,-1);
			circuitDownloader.asyncCircuitDownload(this,0,this);
		}
		else
		{
			CircuitDownloader circuitDownloader=new CircuitDownloader(getApplicationContext(),Settings.STANDALONE_ENGINE_CIRCUITID,0,-1);
			circuitDownloader.asyncCircuitDownload(this,0,this);
		}
	}

	/**
	 * Asks for confirmation. Only OK calls restart; Cancel just dismisses the dialog.
	 */
	public void restartDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(Settings.getString("jdp_Warning"));
		alert.setMessage(Settings.getString("jdp_RestartWarning"));
		// Add the buttons
		alert.setNegativeButton(Settings.getString("jdp_Cancel"),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.setPositiveButton(Settings.getString("jdp_OK"),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				restart();
			}
		});
		alert.show();
	}

	/**
	 * Does nothing until a circuit is loaded. It downloads again with mode 2, while reload uses 1
	 * and onCreate uses 0.
	 */
	public void restart() {
		if (Settings.getInstance().playedCircuit==null)
			return;
		CircuitDownloader circuitDownloader=new CircuitDownloader(getApplicationContext(),Settings.getInstance().playedCircuit.ID,Settings.getInstance().playedCircuit.test,-1);
		circuitDownloader.asyncCircuitDownload(this,2,this);
	}

	/**
	 * Asks for confirmation. Only OK calls reload. This is also the dialog cheatsCheck opens.
	 */
	public void reloadDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(Settings.getString("jdp_Warning"));
		alert.setMessage(Settings.getString("jdp_UpdateWarning"));
		// Add the buttons
		alert.setNegativeButton(Settings.getString("jdp_Cancel"),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.setPositiveButton(Settings.getString("jdp_OK"),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				reload();
			}
		});
		alert.show();
	}

	/**
	 * Does nothing until a circuit is loaded.
	 */
	public void reload(){
		if (Settings.getInstance().playedCircuit==null)
			return;
		CircuitDownloader circuitDownloader=new CircuitDownloader(getApplicationContext(),Settings.getInstance().playedCircuit.ID,Settings.getInstance().playedCircuit.test,-1);
		circuitDownloader.asyncCircuitDownload(this,1,this);
	}

	private TabHost tabHost;

	/**
	 * Switches only when the tag is not already current and its tab was actually added.
	 * SHOW_ENGINE_TABS_INTENT is fired first.
	 */
	private void selectTab(String tag,boolean animated){
		if (!tabHost.getCurrentTabTag().equals(tag) && tabsTags.contains(tag))
		{
			ActivityReceiver.fireEvent("com.oblavan.base.SHOW_ENGINE_TABS_INTENT");
			if (animated){
				// fade out a snapshot of the current tab over the newly selected one
				tabHost.setDrawingCacheEnabled(true);
				// The bitmap is captured before the switch and laid over the tab host in the
				// container, so the old tab appears to fade while the new one is already shown
				// beneath it.
				Bitmap cacheBM=tabHost.getDrawingCache();
				final ImageView cacheView=new ImageView(this);
				cacheView.setImageBitmap(cacheBM);
				container.addView(cacheView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER));
				Animation fadeAnimation=new AlphaAnimation(1.0f, 0.0f);
				// The fade lasts 750 ms. The overlay is removed 100 ms after the animation ends,
				// and the drawing cache is turned off again.
				fadeAnimation.setDuration(750);
				fadeAnimation.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation anim) {
						container.postDelayed(new Runnable(){

							@Override
							public void run() {
								container.removeView(cacheView);
								tabHost.setDrawingCacheEnabled(false);
							}
							
						}, 100);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}});
				cacheView.startAnimation(fadeAnimation);
				cacheView.setVisibility(View.INVISIBLE);
				tabHost.setCurrentTabByTag(tag);
			}
			else{
				tabHost.setCurrentTabByTag(tag);
			}
		}
	}

	public void selectRiddles(boolean animated)
	{
		selectTab(RIDDLESTAB,animated);
	}

	public void selectMap(boolean animated)
	{
		selectTab(MAPTAB,animated);
	}

	/**
	 * Has no effect when the bag tab was not added.
	 */
	public void selectBag(boolean animated)
	{
		selectTab(BAGTAB,animated);
	}

	private Circuit circuit;
	/**
	 * Ignores null. Makes the circuit the played one, switches to riddles, stores its ID for
	 * onCreate to restore, refreshes the map tab choice and broadcasts PLAYED_CIRCUIT_CHANGED. For
	 * Furet2 it also calls f2GamePlayedSend on the controller.
	 */
	public void setCircuit(Circuit _circuit)
	{
		if (_circuit!=null)
		{
			circuit=_circuit;
			Settings.getInstance().playedCircuit=circuit;
			tabHost.setCurrentTabByTag(RIDDLESTAB);
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor ed=settings.edit();
			ed.putInt("playedCircuitID", circuit.ID);
			// commit writes synchronously, so the ID is stored before the broadcast goes out.
			ed.commit();
			updateMapTabIntent();
			Intent broadcastIntent=new Intent();
			broadcastIntent.setAction("com.oblavan.base.PLAYED_CIRCUIT_CHANGED");
			sendBroadcast(broadcastIntent);
            if (AppManager.getInstance().isFuret2()){
                circuit.controller.f2GamePlayedSend();
            }
		}
	}

	@Override
	public void resultCircuit(Circuit _circuit)
	{
		setCircuit(_circuit);
	}
}
