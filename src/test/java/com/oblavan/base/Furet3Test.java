/*
 * Robolectric tests of the multiplayer mode run against a local GameServer rooted in a temporary
 * folder. setUp points every static server URL at that server and tearDown stops it. Circuits are
 * parsed straight from /furet3/session.xml and handed to EngineActivity through
 * Settings.playedCircuit. Session exchanges finish off the main thread, so tests either poll for a
 * condition with PortalKit.waitFor or, when nothing should change, wait about a second with
 * settle. The tests cover which portal tabs appear, confirming the player, and an object sent from
 * one role reaching another role exactly once.
 */
package com.oblavan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.CircuitXMLHandler;
import com.oblavan.base.network.SearchDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xml.sax.InputSource;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import com.oblavan.townplayers.Furet3JoinView;
import com.oblavan.townplayers.Furet3ListWebActivity;
import com.oblavan.townplayers.Furet3Manager;

import standin.GameServer;

/** Multiplayer (Furet3) mode: portal tabs, player confirmation, objects sent between roles through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Furet3Test {
	/**
	 * Each test gets an empty folder for the server's files, which JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		// These URLs are statics that outlive a test, so every setUp resets all four before any
		// screen reaches the network.
		server = new GameServer(folder.getRoot());
		Furet3Manager.serverUrlString = server.baseUrl() + "session/";
		SearchDownloader.serverSearchBaseUrlString = server.baseUrl() + "search.php?";
		CircuitDownloader.serverBaseUrlString = server.baseUrl() + "upload/";
		CircuitDownloader.serverCircuitBaseUrlString = server.baseUrl() + "circuit.php?";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void furet3PortalShowsJoinAndListTabs() {
		// The application mode must be set before the portal is built, because it decides which
		// tabs are added.
		AppManager.getInstance().application = AppManager.APPLICATION_FURET3;
		PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
		PortalKit.idle();

		TabWidget tabs = portal.getTabWidget();
		List<String> labels = new ArrayList<String>();
		// Tabs whose view has no android.R.id.title are skipped rather than failing the cast.
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TextView title = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			if (title != null) labels.add(title.getText().toString());
		}
		assertTrue(labels.toString(), labels.contains(Settings.getString("jdp_TabJoin")));
		assertTrue(labels.toString(), labels.contains(Settings.getString("jdp_TabList")));
		assertFalse(labels.contains(Settings.getString("jdp_Search")));

		SearchActivity search = (SearchActivity) portal.getLocalActivityManager().getCurrentActivity();
		ViewFlipper flipper = (ViewFlipper) search.findViewById(Settings.getResourceId("jdp_searchviewflipper"));
		// The first tab's search screen shows the join view in place of a search form.
		assertTrue(flipper.getCurrentView() instanceof Furet3JoinView);

		portal.getTabHost().setCurrentTabByTag("F3LISTTAB");
		PortalKit.idle();
		Furet3ListWebActivity list = (Furet3ListWebActivity) portal.getLocalActivityManager().getCurrentActivity();
		android.webkit.WebView web = (android.webkit.WebView) list.findViewById(Settings.getResourceId("jdp_webview"));
		// The list tab loads the server's session/list page, and the WebView's shadow records the
		// URL.
		assertEquals(server.baseUrl() + "session/list", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void playingARiddleAsksToConfirmThePlayerOrToPickOne() throws Exception {
		Circuit circuit = parse();
		// Player 1 is not yet confirmed, so starting the engine asks to confirm them as Ann Lee.
		circuit.controller.f3PlayerId = 1; // from the join link's player_id
		startEngine(circuit);

		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(Settings.getString("jdp_ConfirmPlayer"), "Ann Lee"), shadowOf(confirm).getMessage());
		// Refusing the confirmation opens a list to pick a player; item 1, bob, becomes player 2
		// with the Keeper role.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		PortalKit.idle();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Settings.getString("jdp_PickPlayer"), shadowOf(pick).getTitle());
		assertEquals("bob", pick.getListView().getAdapter().getItem(1).toString());
		shadowOf(pick).clickOnItem(1);
		PortalKit.idle();
		assertEquals(2, circuit.controller.f3PlayerId);
		assertEquals("Keeper", circuit.controller.f3Role().name);

		// once confirmed, playing again asks nothing
		int dialogs = ShadowAlertDialog.getShownDialogs().size();
		// The pick confirmed the player, so playing adds no dialog.
		play(circuit, 0);
		settle();
		assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void objectForAnotherRoleReachesThatRoleOnce() throws Exception {
		// player 1 (Scout) wins the riddle whose reward goes to the Keeper role
		Circuit scout = parse();
		scout.controller.f3PlayerId = 1;
		// f3PlayerConfirmed 1 skips the confirmation dialog, so the riddle view is showing
		// straight away.
		scout.controller.f3PlayerConfirmed = 1;
		EngineActivity engine = startEngine(scout);
		RiddleView view = (RiddleView) riddlesFlipper().getCurrentView();
		// Winning the first riddle queues its reward, which belongs to another role, in
		// f3RemoteObjectsToSend.
		view.answer(0);
		PortalKit.waitFor(() -> scout.controller.f3RemoteObjectsToSend.size() == 1);
		BagObject letter = scout.riddles.get(0).rewards.get(0);
		assertEquals(1, scout.controller.f3RemoteObjectsToSend.size());
		assertSame(letter, scout.controller.f3RemoteObjectsToSend.get(0));

		// with the server out of reach the object stays queued
		String url = Furet3Manager.serverUrlString;
		// Port 1 on the loopback address refuses connections, so this exchange fails and the queue
		// is kept.
		Furet3Manager.serverUrlString = "http://127.0.0.1:1/session/";
		play(scout, 1);
		settle();
		assertEquals(1, scout.controller.f3RemoteObjectsToSend.size());
		// The real URL is restored before the next play so that this exchange reaches the server.
		Furet3Manager.serverUrlString = url;

		// playing a riddle again sends the queue to the session server
		play(scout, 1);
		// The queue empties and one id is recorded in f3RemoteObjectIdsSent.
		PortalKit.waitFor(() -> scout.controller.f3RemoteObjectsToSend.isEmpty());
		assertEquals(1, scout.controller.f3RemoteObjectIdsSent.size());

		// player 2 (Keeper), on another device, gets it when playing a riddle
		Circuit keeper = parse();
		keeper.controller.f3PlayerId = 2;
		keeper.controller.f3PlayerConfirmed = 1;
		// setCircuit moves the same engine onto a second circuit for player 2, as another device
		// would run it; its exchange then delivers object 40.
		engine.setCircuit(keeper);
		PortalKit.waitFor(() -> keeper.controller.getObjectWithId(40) != null);
		PortalKit.waitFor(() -> Settings.getString("jdp_ReceivedObjects").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		BagObject got = keeper.controller.getObjectWithId(40);
		assertEquals("Sealed letter", got.title);
		// The received object remembers the sending player, and the popup line names them through
		// jdp_SentFrom.
		assertEquals(1, got.fromF3PlayerId);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Letter (" + String.format(Settings.getString("jdp_SentFrom"), "Ann Lee") + ")",
				popup.getListView().getAdapter().getItem(0).toString());
		assertTrue(keeper.controller.f3RemoteObjectsToSend.isEmpty());
		shadowOf(popup).clickOnItem(1);
		PortalKit.idle();

		// the server still holds it, but it is not given twice
		int bag = keeper.controller.bagObjects.size();
		int dialogs = ShadowAlertDialog.getShownDialogs().size();
		// The server still holds the object, but this play adds nothing to the bag and shows no
		// new dialog.
		play(keeper, 0);
		settle();
		assertEquals(bag, keeper.controller.bagObjects.size());
		assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
	}

	/** plays a riddle from the riddles screen, which starts a session exchange */
	private static void play(Circuit circuit, int riddle) {
		// This goes through the riddles activity kept in Settings; showRiddle returns true when
		// the riddle is shown.
		RiddlesActivity riddles = Settings.getInstance().riddlesActivity;
		assertTrue(riddles.showRiddle(circuit.riddles.get(riddle), riddles));
	}

	private Circuit parse() throws Exception {
		// Parses with a namespace-aware SAX reader and CircuitXMLHandler; nothing is written to
		// the circuit's directory.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		org.xml.sax.XMLReader xr = spf.newSAXParser().getXMLReader();
		CircuitXMLHandler handler = new CircuitXMLHandler();
		xr.setContentHandler(handler);
		xr.parse(new InputSource(getClass().getResourceAsStream("/furet3/session.xml")));
		return handler.circuit;
	}

	private EngineActivity startEngine(Circuit circuit) {
		// playedCircuit is set before the activity is built, which happens without an Intent.
		Settings.getInstance().playedCircuit = circuit;
		EngineActivity engine = Robolectric.buildActivity(EngineActivity.class).setup().get();
		PortalKit.idle();
		return engine;
	}

	private ViewFlipper riddlesFlipper() {
		return (ViewFlipper) Settings.getInstance().riddlesActivity.findViewById(Settings.getResourceId("jdp_riddlesviewflipper"));
	}

	/** gives an exchange that must change nothing the time to finish */
	private static void settle() throws InterruptedException {
		// About one second of 20 ms sleeps, with the looper idled in between; used where the
		// expected result is that nothing changes.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			PortalKit.idle();
		}
	}
}
