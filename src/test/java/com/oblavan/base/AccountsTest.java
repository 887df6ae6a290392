/*
 * Robolectric tests that drive portal and engine screens against a local GameServer seeded with
 * three circuit files. They cover login, logout and sign-up, the played, completed and rating
 * calls, a game card with its author's game list, and a priced install. Before each test, serve
 * points the static base URLs of the web service, search and circuit downloaders at that server,
 * so every network call lands there; stop shuts the server afterwards. Tests start the app through
 * AppManager.launchPlugin, then build each started activity by hand from the intents the shadow
 * application records.
 */
package com.oblavan.base;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.oblavan.base.components.WebViewActivity;
import com.oblavan.base.components.portal.GameRateActivity;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GameViewF2;
import com.oblavan.base.components.portal.GenericConnexionActivity;
import com.oblavan.base.components.portal.UserGamesViewF2;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.SearchDownloader;
import com.oblavan.base.network.WebSerivceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import standin.AccountService;
import standin.GameServer;

import static com.oblavan.base.PortalKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Furet2 and Verazane account paths against the stand-in server: log in/out, the engine's played/completed
 * notices, rating a game, the Furet2 card and the author's games, the Verazane priced Install.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * Each test gets a fresh folder, so circuit files copied in one test never carry over to the
	 * next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	final Application app = RuntimeEnvironment.getApplication();
	GameServer server;
	AccountService accounts;

	@Before
	public void serve() throws Exception {
		File root = tmp.newFolder();
		for (String f : new String[] { "furet2/a301.xml", "furet2/a302.xml", "verazane/a303.xml" }) {
			// mkdirs creates the subfolder first, because Files.copy does not create parent
			// directories.
			new File(root, f).getParentFile().mkdirs();
			// getResourceAsStream returns null for a missing resource, so a misspelt name fails
			// here inside Files.copy.
			try (InputStream in = getClass().getResourceAsStream("/accounts/" + f)) {
				Files.copy(in, new File(root, f).toPath());
			}
		}
		server = new GameServer(root);
		// One account is registered; the tests log in with its right password and with wrong or
		// old ones to get both answers from the service.
		accounts = AccountService.of(server);
		accounts.addAccount("ann@example.org", "secret");
		// These URLs are static fields, so they must be set again for each new server and its
		// address.
		WebSerivceManager.serverBaseUrlString = server.baseUrl() + "ws/";
		SearchDownloader.serverSearchBaseUrlString = server.baseUrl() + "search.php?";
		CircuitDownloader.serverCircuitBaseUrlString = server.baseUrl() + "circuit.php?";
	}

	@After
	public void stop() {
		server.stop();
	}

	/** starts the app as a host does through launchPlugin; the portal it opens is returned when asked for **/
	PortalActivity launch(int application, boolean portal) {
		// With portal false, the started intent is still taken off the queue, so later next()
		// calls see only the activities that follow it.
		AppManager.getInstance().launchPlugin(app, application, AppManager.PLUGIN_NO, 0);
		Intent intent = next();
		return portal ? Robolectric.buildActivity(PortalActivity.class, intent).setup().get() : null;
	}

	Intent next() {
		// getNextStartedActivity removes the oldest recorded intent, so each call returns a
		// different one, and null once all have been taken.
		return shadowOf(app).getNextStartedActivity();
	}

	static String started(Intent i) {
		return i.getComponent().getClassName();
	}

	static View view(Object a, String id) {
		// Ids are resolved by name through Settings; the same lookup searches a View's descendants
		// or an Activity's content.
		int i = Settings.getResourceId(id);
		return a instanceof View ? ((View) a).findViewById(i) : ((android.app.Activity) a).findViewById(i);
	}

	static String text(Object a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	static MenuItem item(PortalActivity portal, String id) {
		// A fresh menu is built and prepared on every call, so each item's visibility reflects the
		// login state at that moment.
		Menu menu = new RoboMenu(portal);
		portal.onCreateOptionsMenu(menu);
		portal.onPrepareOptionsMenu(menu);
		return menu.findItem(Settings.getResourceId(id));
	}

	static void connect(GenericConnexionActivity cx, String email, String password) {
		((EditText) view(cx, "jdp_editemail")).setText(email);
		((EditText) view(cx, "jdp_editpassword")).setText(password);
		view(cx, "jdp_btnconnect").performClick();
	}

	@Test
	public void logInFromThePortalMenuThenLogOut() {
		PortalActivity portal = launch(AppManager.APPLICATION_FURET2, true);
		assertFalse(item(portal, "jdp_logout").isVisible());
		portal.onOptionsItemSelected(item(portal, "jdp_login"));
		Intent i = next();
		assertEquals(GenericConnexionActivity.class.getName(), started(i));
		GenericConnexionActivity cx = Robolectric.buildActivity(GenericConnexionActivity.class, i).setup().get();

		// A wrong password keeps the connexion screen open with an error and logs nobody in;
		// waitFor polls because the answer arrives asynchronously.
		connect(cx, "ann@example.org", "wrong");
		waitFor(() -> text(cx, "jdp_error").length() > 0);
		assertEquals("Wrong email or password", text(cx, "jdp_error"));
		assertFalse(cx.isFinishing());
		assertFalse(LocalLoginManager.getInstance().isLoggedIn());

		// Sign-up opens a WebViewActivity on the ws/signup page of the same server.
		view(cx, "jdp_btnsignup").performClick();
		i = next();
		assertEquals(WebViewActivity.class.getName(), started(i));
		assertEquals(server.baseUrl() + "ws/signup", i.getStringExtra("url"));

		// The right password finishes the connexion screen and stores the email; after that, the
		// portal menu hides its login item.
		connect(cx, "ann@example.org", "secret");
		waitFor(cx::isFinishing);
		assertEquals("ann@example.org", LocalLoginManager.getInstance().getEmail());
		assertFalse(item(portal, "jdp_login").isVisible());

		portal.onOptionsItemSelected(item(portal, "jdp_logout"));
		assertFalse(LocalLoginManager.getInstance().isLoggedIn());
		assertTrue(item(portal, "jdp_login").isVisible());
	}

	@Test
	public void engineSendsPlayedAndCompletedThenTheRatingIsSentOnClose() throws Exception {
		// No portal is built here; EngineKit opens circuit 301 directly, and
		// Settings.playedCircuit holds it.
		launch(AppManager.APPLICATION_FURET2, false);
		EngineKit k = new EngineKit().open("/accounts/furet2/a301.xml", 301);
		Circuit c = Settings.getInstance().playedCircuit;
		// circuitDownloaded triggers the played notice; the server then records game 55, not the
		// local circuit id 301.
		Settings.getInstance().circuitDownloaded(c);
		// nobody logged in: loginRenew answers at once and the notice goes out
		waitFor(() -> c.gamePlayedSent == 1);
		assertEquals(Collections.singleton(55), accounts.played);

		// a stored account the service no longer accepts: no notice, the flag stays down until a later call
		LocalLoginManager.getInstance().loggedIn("ann@example.org", "old");
		c.controller.NoMoreriddles();
		EngineKit.idleFor(300);
		assertEquals(0, c.gameCompletedSent);
		assertTrue(accounts.completed.isEmpty());
		LocalLoginManager.getInstance().loggedIn("ann@example.org", "secret");
		// A second completed call, made with the accepted password, goes through and raises the
		// flag to 1.
		c.controller.f2GameCompletedSend();
		waitFor(() -> c.gameCompletedSent == 1);
		assertEquals(Collections.singleton(55), accounts.completed);

		// Pressing the positive button of the end-of-game dialog makes the engine start
		// GameRateActivity.
		EngineKit.press(AlertDialog.BUTTON_POSITIVE);
		ActivityController<GameRateActivity> rc = Robolectric.buildActivity(GameRateActivity.class, EngineKit.nextStarted(k.engine)).setup();
		GameRateActivity rate = rc.get();
		// Comments need a login: logged out, they open the connexion screen; logged in, they open
		// the game's mobile page with id 55.
		LocalLoginManager.getInstance().loggedOut();
		view(rate, "jdp_comments").performClick();
		assertEquals(GenericConnexionActivity.class.getName(), started(next()));
		LocalLoginManager.getInstance().loggedIn("ann@example.org", "secret");
		view(rate, "jdp_comments").performClick();
		assertEquals("http://factory.studio.example/game/viewmobile?gameid=55", next().getStringExtra("url"));

		((RatingBar) view(rate, "jdp_ratingbar")).setRating(4);
		((ViewGroup) view(rate, "jdp_difficultyratingbar")).getChildAt(1).performClick();
		// The ratings go out when the rating screen is paused, stopped and destroyed, so the
		// summary of circuit 301 is polled after that.
		rc.pause().stop().destroy();
		CircuitShort cs = Settings.getInstance().GetCircuitShort(301);
		// The wait ends once ratings_count leaves 3 and difficulty_ratings_count leaves 0. The
		// server's answers then give 80 over 1 rating and 37 over 1 difficulty rating.
		waitFor(() -> cs.ratings_count != 3 && cs.difficulty_ratings_count != 0);
		// the difficulty has its own call: the quality rating is not changed by it
		assertEquals(Arrays.asList(80, 1, 37, 1), Arrays.asList(cs.rating, cs.ratings_count, cs.difficulty_rating, cs.difficulty_ratings_count));
		// After closing, the dialog left on screen shows the jdp_GoAppStore string.
		assertEquals(Settings.getString("jdp_GoAppStore"), shadowOf(EngineKit.dialog()).getMessage());
	}

	@Test
	public void furet2CardOpensTheAuthorsGamesAndComments() {
		PortalActivity portal = launch(AppManager.APPLICATION_FURET2, true);
		// The portal hosts its tabs as local activities, and SEARCHTAB is the search tab. Its rows
		// fill once the search reply arrives: two for this app, one for the app in the last test.
		SearchActivity search = (SearchActivity) portal.getLocalActivityManager().getActivity("SEARCHTAB");
		waitFor(() -> rows(search).size() == 2);
		clickRow(search, 0);
		// Clicking the first row flips the search flipper to a GameViewF2 card for that circuit.
		GameViewF2 card = (GameViewF2) search.flipper.getCurrentView();
		assertEquals(Settings.getString("jdp_GameBy").replaceFirst("%@", "author1"), text(card, "jdp_subtitle"));
		assertEquals(3.0f, ((RatingBar) view(card, "jdp_ratingbar")).getRating(), 0.01f);
		assertEquals(Settings.getString("jdp_Difficulty4"), text(card, "jdp_bottomtext"));
		assertEquals("2012-01-01", text(card, "jdp_datetext"));
		// The genre icon is checked by the drawable resource it was created from.
		assertEquals(Settings.getDrawableId("jdp_f2_genre_1"), shadowOf(((ImageView) view(card, "jdp_icon")).getDrawable()).getCreatedFromResId());
		// the Furet2 card gets the game menu of a card
		android.view.Menu menu = new android.widget.PopupMenu(portal, null).getMenu();
		search.onCreateOptionsMenu(menu);
		search.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(Settings.getResourceId("jdp_invite")).isVisible());
		// The card's button downloads the game; once the alert after the task is confirmed, the
		// label reads Play.
		view(card, "jdp_button").performClick();
		PortalGameTest.ok(PortalGameTest.alertAfterTask());
		assertEquals(Settings.getString("jdp_Play"), text(card, "jdp_button"));

		view(card, "jdp_comments").performClick();
		assertEquals("http://m.studio.example/Portal.aspx?module=comment&id=55", next().getStringExtra("url"));

		// Tapping the author subtitle flips to that author's game list, whose adapter is set
		// asynchronously; the server lists one game.
		view(card, "jdp_subtitle").performClick();
		UserGamesViewF2 games = (UserGamesViewF2) search.flipper.getCurrentView();
		android.widget.ListView list = (android.widget.ListView) view(games, "jdp_gameslistview");
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Harbour hunt", ((CircuitShort) list.getAdapter().getItem(0)).title);
	}

	@Test
	public void verazanePricedInstallOpensTheConnexionScreen() {
		PortalActivity portal = launch(AppManager.APPLICATION_VERAZANE, true);
		SearchActivity search = (SearchActivity) portal.getLocalActivityManager().getActivity("SEARCHTAB");
		waitFor(() -> rows(search).size() == 1);
		clickRow(search, 0);
		GameView card = (GameView) search.flipper.getCurrentView();
		// For this app, the priced game's button shows the short connexion label, and pressing it
		// opens the connexion screen.
		assertEquals(Settings.getString("jdp_ConnexionShort"), text(card, "jdp_button"));
		view(card, "jdp_button").performClick();
		assertEquals(GenericConnexionActivity.class.getName(), started(next()));
	}
}
