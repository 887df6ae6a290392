package com.oblavan.base;

import com.oblavan.base.components.SplashViewActivity;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GameViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import common.utils.MeasureUtils;

import java.util.Arrays;

import static com.oblavan.base.PortalKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The search tab against the stand-in server: text search, no result, no server, link entries, link URIs. */
@RunWith(RobolectricTestRunner.class)
public class PortalSearchTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	PortalKit kit;

	@Before
	public void start() throws Exception {
		// Only the kit is built here; each test chooses how the portal opens.
		kit = new PortalKit(tmp.newFolder());
	}

	@After
	public void stop() {
		kit.server.stop();
	}

	@Test
	public void searchShowsTheMatchingCircuitsOfTheApp() {
		SearchActivity search = kit.open(null);
		// The first list, before any query, holds all three circuits.
		assertEquals(Arrays.asList("Castle walk", "Wine road", "Mountain games"), rows(search));

		// The match ignores case and is not limited to titles: "CASTLE" also returns "Wine road".
		type(search, "CASTLE");
		waitFor(() -> rows(search).size() == 2);
		assertEquals(Arrays.asList("Castle walk", "Wine road"), rows(search));
	}

	@Test
	public void unknownWordKeepsTheRowsAndSaysNoResults() {
		SearchActivity search = kit.open(null);
		type(search, "submarine");
		// A search with no match shows one toast and keeps the three earlier rows.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(Settings.getString("jdp_NoResults"), ShadowToast.getTextOfLatestToast());
		assertEquals(3, rows(search).size());
	}

	@Test
	public void stoppedServerSaysUnreachable() {
		SearchActivity search = kit.open(null);
		// The server stops after the first list has loaded, so only the typed query fails.
		kit.server.stop();
		type(search, "castle");
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(Settings.getString("jdp_CantReachServer"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linkEntrySearchesItsKeyAndBackReturns() {
		SearchActivity search = kit.open(null);
		// "games" returns only "Mountain games", an entry whose click runs the search of its own
		// key and lists "Castle walk".
		type(search, "games");
		waitFor(() -> rows(search).size() == 1);
		clickRow(search, 0);
		waitFor(() -> rows(search).contains("Castle walk"));
		assertEquals(Arrays.asList("Castle walk"), rows(search));

		// Back restores both the previous results and the typed query.
		back(search);
		waitFor(() -> rows(search).contains("Mountain games"));
		assertEquals(Arrays.asList("Mountain games"), rows(search));
		assertEquals("games", ((EditText) search.findViewById(Settings.getResourceId("jdp_input_search_query"))).getText().toString());
	}

	@Test
	public void linkUriOpensItsCircuit() {
		// With id=202 the portal lists only that circuit; the extra test and player_id parameters
		// must not stop it.
		SearchActivity search = kit.open("jeudepiste://open?id=202&test=1&player_id=7");
		assertEquals(Arrays.asList("Wine road"), rows(search));
		clickRow(search, 0);
		GameView card = (GameView) search.flipper.getCurrentView();
		assertEquals("Wine road", ((TextView) card.findViewById(Settings.getResourceId("jdp_title"))).getText().toString());

		// the game link opens the card on its own screen
		GameViewActivity game = Robolectric.buildActivity(GameViewActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("jeudepiste://game?id=201"))).setup().get();
		// The game screen builds its card in the background, so its title view appears only later.
		waitFor(() -> game.findViewById(Settings.getResourceId("jdp_title")) != null);
		assertEquals("Castle walk", ((TextView) game.findViewById(Settings.getResourceId("jdp_title"))).getText().toString());
	}

	@Test
	public void gameLinkWithNoPortalInstallsAndPlaysOnItsOwnScreen() {
		// a fresh start by the link: no portal, no measures
		Settings.getInstance().portalActivity = null;
		ReflectionHelpers.setStaticField(MeasureUtils.class, "_metrics", null);
		GameViewActivity game = Robolectric.buildActivity(GameViewActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("jeudepiste://game?id=201"))).setup().get();
		waitFor(() -> game.findViewById(Settings.getResourceId("jdp_icon")) != null);
		ImageView icon = (ImageView) game.findViewById(Settings.getResourceId("jdp_icon"));
		// The icon image loads asynchronously after the card is shown.
		waitFor(() -> icon.getDrawable() != null);

		TextView button = (TextView) game.findViewById(Settings.getResourceId("jdp_button"));
		button.performClick();
		AlertDialog installed = PortalGameTest.alertAfterTask();
		// With no portal, the result alert must belong to the game screen itself.
		assertSame(game, EngineKit.owner(installed));
		PortalGameTest.ok(installed);
		assertEquals(Settings.getString("jdp_Play"), button.getText().toString());
		// Once installed, the button plays, starting the splash from the game screen.
		assertEquals(SplashViewActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}
}
