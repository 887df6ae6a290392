/*
 * Keeps a stack of library pages in a view flipper. The first page is one game card when
 * AppManager reports a single game id, otherwise the whole library list in reverse order. Back
 * pops the stack, menus are shared between the portal activity and a visible GameView, and a
 * LIBRARY_CHANGED broadcast refreshes the stacked pages.
 */
package com.oblavan.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewFlipper;

import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GamesView;

public class LibraryActivity extends FlipperActivity implements ApplicationNotifiable {

	private ActivityReceiver receiver;

	/**
	 * Returns pop's result, which onKeyDown passes on as whether the back key was consumed.
	 */
	public boolean back() {
		return pop(true);
	}

	private void registerReceiver() {
		receiver = new ActivityReceiver(this);
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.LIBRARY_CHANGED"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return back();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return Settings.getInstance().portalActivity.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		View view = flipper.getCurrentView();
		// The portal prepares the menu first; a visible GameView then prepares it as well and its
		// result replaces the portal's.
		boolean ret = Settings.getInstance().portalActivity.onPrepareOptionsMenu(menu);
		if (view instanceof GameView)
			ret = ((GameView) view).onPrepareOptionsMenu(menu);
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		View view = flipper.getCurrentView();
		// A visible GameView sees the item first; the portal handles it only when the card does
		// not.
		if (view instanceof GameView) {
			if (((GameView) view).onOptionsItemSelected(item))
				return true;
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
		setContentView(Settings.getLayoutId("jdp_library"));

		// The flipper must be set before push places the first page.
		flipper = (ViewFlipper) findViewById(Settings.getResourceId("jdp_libraryviewflipper"));

		// A positive id opens straight onto that game's card; zero or less shows the library list.
		if (AppManager.getInstance().getSingleGameID() > 0) {
			GameView view = new GameView(this, Settings.getInstance().loadCircuitShort(AppManager.getInstance().getSingleGameID()), false, -1);
			push(view, false);
		} else {
			GamesView view = new GamesView(this, Settings.getInstance().getLibraryShortCircuitsReverse(), false);
			push(view, false);
		}
	}

	public void libraryChanged() {
		// Every stacked page is refreshed, not only the visible one. The library list is matched on
		// its exact class, the cards of every kind.
		int nb = flipper.getChildCount();
		for (int i = 0; i < nb; i++) {
			View view = flipper.getChildAt(i);
			if (view.getClass().equals(GamesView.class))
				((GamesView) view).updateGames(Settings.getInstance().getLibraryShortCircuitsReverse());
			if (view instanceof GameView)
				((GameView) view).updateUI();
		}
	}

	@Override
	public void event(String eventName, Intent intent) {
		if (eventName.equals("com.oblavan.base.LIBRARY_CHANGED")) {
			libraryChanged();
		}
	}
}
