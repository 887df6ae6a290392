package com.oblavan.base;

import android.view.Menu;
import android.widget.PopupMenu;

import com.oblavan.alsace.AlsaceApplication;
import com.selbetro.jeuPoitiers.PoitiersApplication;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Starts brands as BrandStart does and checks what their portal shows. */
@RunWith(RobolectricTestRunner.class)
public class BrandStartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@Config(application = AlsaceApplication.class)
	public void alsaceOpensOnSearchWithMapTabAndAccountMenu() throws Exception {
		PortalKit kit = BrandStart.start(tmp.getRoot());
		try {
			assertEquals(Arrays.asList("Mes jeux", "Rechercher", "Carte", "À propos", "[menu]"), BrandStart.tabs(kit.portal));
			assertEquals(1, kit.portal.getTabHost().getCurrentTab());

			// the menu offers logout only to a signed-in user, and remembers the sign-in
			assertFalse(menu(kit.portal).findItem(Settings.getResourceId("jdp_logout")).isVisible());
			LocalLoginManager.getInstance().loggedIn("a@example.org", "pw");
			LocalLoginManager.getInstance().init(kit.portal.getApplication());
			Menu menu = menu(kit.portal);
			assertTrue(menu.findItem(Settings.getResourceId("jdp_logout")).isVisible());
			assertFalse(menu.findItem(Settings.getResourceId("jdp_login")).isVisible());
			kit.portal.onOptionsItemSelected(menu.findItem(Settings.getResourceId("jdp_logout")));
			assertFalse(LocalLoginManager.getInstance().isLoggedIn());
		} finally {
			kit.server.stop();
		}
	}

	@Test
	@Config(application = PoitiersApplication.class)
	public void poitiersHasNoMapTab() throws Exception {
		PortalKit kit = BrandStart.start(tmp.getRoot());
		try {
			assertEquals(Arrays.asList("Mes jeux", "Rechercher", "À propos", "[menu]"), BrandStart.tabs(kit.portal));
			// the search went out under Poitiers' own search name
			assertEquals(3, PortalKit.rows(kit.portal.getLocalActivityManager().getCurrentActivity()).size());
		} finally {
			kit.server.stop();
		}
	}

	private static Menu menu(PortalActivity portal) {
		Menu menu = new PopupMenu(portal, null).getMenu();
		portal.onCreateOptionsMenu(menu);
		portal.onPrepareOptionsMenu(menu);
		return menu;
	}
}
