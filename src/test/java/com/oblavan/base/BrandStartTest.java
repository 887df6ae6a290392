/*
 * Robolectric tests that start a brand's Application through BrandStart.start in a temporary
 * folder. They check the portal's tab labels, the tab open at start, and the number of search
 * rows. Each test stops the server in a finally block, so a failed assertion does not leave it
 * running.
 */
package com.oblavan.base;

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

/** Starts brands as BrandStart does and checks what their portal shows. */
@RunWith(RobolectricTestRunner.class)
public class BrandStartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@Config(application = AlsaceApplication.class)
	public void alsaceOpensOnSearchWithMapTab() throws Exception {
		PortalKit kit = BrandStart.start(tmp.getRoot());
		try {
			assertEquals(Arrays.asList("Mes jeux", "Rechercher", "Carte", "À propos", "[menu]"), BrandStart.tabs(kit.portal));
			// Index 1 is the Rechercher tab, the second label in the list above.
			assertEquals(1, kit.portal.getTabHost().getCurrentTab());
		} finally {
			kit.server.stop();
		}
	}

	@Test
	@Config(application = PoitiersApplication.class)
	public void poitiersHasNoMapTab() throws Exception {
		// start renames the alsace circuit folder to this brand's search_application name, so rows
		// arrive only when the search uses that name.
		PortalKit kit = BrandStart.start(tmp.getRoot());
		try {
			assertEquals(Arrays.asList("Mes jeux", "Rechercher", "À propos", "[menu]"), BrandStart.tabs(kit.portal));
			// the search went out under Poitiers' own search name
			assertEquals(3, PortalKit.rows(kit.portal.getLocalActivityManager().getCurrentActivity()).size());
		} finally {
			kit.server.stop();
		}
	}
}
