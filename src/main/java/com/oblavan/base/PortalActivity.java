/*
 * Hosts the app's top-level tab bar and owns the options menu that the tabs' child activities
 * forward to. onCreate stores itself in Settings as portalActivity before any tab activity exists,
 * so child activities such as the search tab can reach it. It then builds either a lone library
 * tab or the full tab set chosen by AppManager flags, and always appends a tab that has no
 * content. Switching tabs refreshes the action bar menu of the activity behind the new tab.
 * onDestroy saves Settings and terminates the plugin.
 */
package com.oblavan.base;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.oblavan.factory.Furet2Manager;
import com.oblavan.townplayers.Furet3ListWebActivity;

import common.utils.GUIUtils;
import common.utils.MeasureUtils;
import common.utils.Misc;

public class PortalActivity extends TabActivity implements TabHost.OnTabChangeListener {
	private TabHost tabHost;
	/**
	 * These tags are also the ids under which the local activity manager stores each tab's
	 * activity, and onTabChanged looks activities up by them.
	 */
	static public String LIBRARYTAB="LIBRARYTAB";
	static public String SEARCHTAB="SEARCHTAB";
	static public String SEARCHMAPTAB="SEARCHMAPTAB";
	static public String ABOUTTAB="ABOUTTAB";
	static public String F3LISTTAB="F3LISTTAB";

	@Override
	public void onTabChanged(String tabId) {
		// The tab id doubles as the key of the embedded activity, so the menu refreshed is the one
		// for the activity now on screen.
		GUIUtils.refreshActionBarMenu(getLocalActivityManager().getActivity(tabId));
	}
	
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(Settings.getMenuId("jdp_portal_menu"), menu);
    	return true; 
    } 
    
    @Override    
    public boolean onPrepareOptionsMenu(Menu menu) {    	
    	// Login is shown only when isFuret2 holds and nobody is logged in; in every other case it
    	// is hidden.
    	MenuItem mi = menu.findItem(Settings.getResourceId("jdp_login"));
    	if (AppManager.getInstance().isFuret2()) {    	
			mi.setVisible(!LocalLoginManager.getInstance().isLoggedIn());
		}
		else {
			mi.setVisible(false);
		}

    	mi = menu.findItem(Settings.getResourceId("jdp_logout"));
    	mi.setVisible(LocalLoginManager.getInstance().isLoggedIn());
    	
    	// These four items are hidden every time the portal prepares the menu, whatever the login
    	// state; a child activity may still change them after calling this.
    	mi = menu.findItem(Settings.getResourceId("jdp_restart"));
    	mi.setVisible(false);
    	mi = menu.findItem(Settings.getResourceId("jdp_delete"));
    	mi.setVisible(false);
    	mi = menu.findItem(Settings.getResourceId("jdp_update"));
    	mi.setVisible(false);
    	mi = menu.findItem(Settings.getResourceId("jdp_invite"));
    	mi.setVisible(false);
    	return super.onPrepareOptionsMenu(menu); 
    } 

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
    	// Returning true reports the item as consumed; only unmatched items return false so other
    	// handlers can take them. Login counts as consumed even when isFuret2 is false and nothing
    	// is started.
    	boolean ret = true;
    	
    	if (item.getItemId() == Settings.getResourceId("jdp_logout")) {
    		LocalLoginManager.getInstance().loggedOut();
    	}
    	else if (item.getItemId() == Settings.getResourceId("jdp_login")) {    		
    		if (AppManager.getInstance().isFuret2()) {
    			Furet2Manager.getInstance().goSignIn(this);
    		}
    	}
    	else if (item.getItemId()==Settings.getResourceId("jdp_contact")) {
    		// The address, topic and body all come from Settings strings, and the last argument is
    		// an empty string.
    		Intent intent = Misc.newEmailIntent(this, Settings.getString("jdp_ContactEmail"), Settings.getString("jdp_ContactTopic"), Settings.getString("jdp_ContactBody"), "");
    		startActivity(intent);
    	}
    	else { 
    		ret = false;
    	}
    	    	
    	return ret; 
    }
    
	@Override	
	public void onStop() {
		super.onStop();		
	}
	
	@Override
	public void onDestroy() {
		// Settings are saved before the plugin is terminated, and both happen before super tears
		// the activity down.
		Settings.getInstance().save();
		AppManager.getInstance().terminatePlugin();
		super.onDestroy();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// MeasureUtils is initialised first because the menu tab's width is converted from dip
		// with it further down. Settings gets this instance before the tabs create their
		// activities, which call back through Settings.portalActivity.
		MeasureUtils.init(this);
		Settings.getInstance().portalActivity = this;
    	super.onCreate(savedInstanceState);
    	
    	setContentView(Settings.getLayoutId("jdp_engine"));
    	
    	// get the TabHost that will contain the Tabs
        tabHost = getTabHost();
        
        Intent intent=null;
        
        // If it's unique game, don't show the tabs ...
        if (AppManager.getInstance().getSingleGameID()>0) {
        	intent =  new Intent(this, LibraryActivity.class);
        	tabHost.addTab(tabHost.newTabSpec(LIBRARYTAB).setIndicator(Settings.getString("jdp_MyLibrary"), Settings.getDrawable("jdp_biblio")).setContent(intent));        	
        }
        else {
	        // CREATION DES TABS
        	       
	        // my library
	        intent = new Intent(this, LibraryActivity.class);
	        
	        tabHost.addTab(tabHost.newTabSpec(LIBRARYTAB).setIndicator(Settings.getString("jdp_MyLibrary"), Settings.getDrawable("jdp_biblio")).setContent(intent));
	
	        // search
	        intent=new Intent().setClass(this, SearchActivity.class);
			// The launching intent's data URI is passed on, so the search tab can read its id,
			// test and player_id query parameters.
			intent.setData(getIntent().getData());
	        
			// The search tab keeps the SEARCHTAB id either way; only its label and icon depend on
			// isFuret3.
			if (AppManager.getInstance().isFuret3()) {
				tabHost.addTab(tabHost.newTabSpec(SEARCHTAB).setIndicator(Settings.getString("jdp_TabJoin"), Settings.getDrawable("jdp_join")).setContent(intent));
			}
			else {
				tabHost.addTab(tabHost.newTabSpec(SEARCHTAB).setIndicator(Settings.getString("jdp_Search"), Settings.getDrawable("jdp_zoom")).setContent(intent));
			}
			
	        // search with map
			if (AppManager.getInstance().canShowSearchMap()) {
		        intent=new Intent().setClass(this, MapSearchActivity.class);
		        tabHost.addTab(tabHost.newTabSpec(SEARCHMAPTAB).setIndicator(Settings.getString("jdp_Map"), Settings.getDrawable("jdp_map")).setContent(intent));
			}
			
			//F3 LIST
			if (AppManager.getInstance().isFuret3()) {
		        intent=new Intent().setClass(this, Furet3ListWebActivity.class);
		        tabHost.addTab(tabHost.newTabSpec(F3LISTTAB).setIndicator(Settings.getString("jdp_TabList"), Settings.getDrawable("jdp_list")).setContent(intent));		        
			}
	        
	        // about
	        intent=new Intent().setClass(this, AboutActivity.class);
	        tabHost.addTab(tabHost.newTabSpec(ABOUTTAB).setIndicator(Settings.getString("jdp_About"), Settings.getDrawable("jdp_about")).setContent(intent));
        }
        
        View v = GUIUtils.getTabIndicatorView(this, tabHost.getTabWidget(), null, "jdp_menu");
        
        // the menu tab has no content, a click opens the options menu
        intent = null;
        tabHost.addTab(tabHost.newTabSpec("MENU").setIndicator(v).setContent(intent));
        
        // The menu tab is always the tab widget's last child. The listener set here opens the
        // options menu of whichever tab activity is current.
        tabHost.getTabWidget().getChildAt(tabHost.getTabWidget().getChildCount()-1).setOnClickListener(new View.OnClickListener() {			
		      @Override
		      public void onClick(View v) {
		    	  getLocalActivityManager().getCurrentActivity().openOptionsMenu();
		      }
		  });
        // A fixed width of 48 dip and full height, set without a weight.
        tabHost.getTabWidget().getChildAt(tabHost.getTabWidget().getChildCount()-1).setLayoutParams(new LinearLayout.LayoutParams(MeasureUtils.dipToPixel(48.0f), LinearLayout.LayoutParams.MATCH_PARENT));
        
        // Set only after every tab exists, so the first addTab, which selects tab 0, does not
        // trigger a menu refresh.
        tabHost.setOnTabChangedListener(this);
        // With the full tab set, index 1 is SEARCHTAB, so the portal opens on search. A single game
        // stays on its Library tab, because index 1 is then the menu tab, which has no content.
        if (AppManager.getInstance().getSingleGameID()<=0) tabHost.setCurrentTab(1);
    }	
}
