/*
 * Robolectric tests that drive the portal and engine screens and check which intents, tabs and
 * views result. Each test starts from the AppManager and Settings singletons reset by reset().
 * Setup goes through one of two helpers. demo() writes a small circuit into the app's files dir
 * and loads it, and openAbout() builds the portal against a local GameServer. The test then acts
 * on a link, menu item or plugin call, and reads the started intents one at a time through next().
 */
package com.oblavan.base;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.oblavan.base.components.SplashViewActivity;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.components.objects.HtmlObjectView;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.SearchDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.GameServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The portal shell: the About page and the links of a page, the contact item, the plugin launch and single-game mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/**
	 * Circuit id shared by demo(), which names its folder "circuit101" from it, and by the plugin
	 * tests, which pass it to launchPlugin.
	 */
	static final int DEMO = 101;
	/**
	 * Gives each call of openAbout a new empty folder, deleted after the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Robolectric's application; its shadow queues the intents of started activities, which next()
	 * reads.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	GameServer server;

	/** the singletons outlive a test: each test starts as a fresh process would, and leaves no plugin mode behind */
	@Before
	@After
	public void reset() {
		// Only tests that called openAbout have a server to stop.
		if (server != null) server.stop();
		AppManager.getInstance().plugin = AppManager.PLUGIN_NO;
		AppManager.getInstance().gameID = -1;
		// pluginOpensTheSplashOfAnInstalledGame checks that launchPlugin turns this off, so it is
		// turned back on here.
		AppManager.ERROR_REPORTING = true;
		Settings s = Settings.getInstance();
		// The engine test reads riddlesActivity and bagActivity back from Settings, so references
		// left by an earlier test would point at the wrong objects.
		s.playedCircuit = null;
		s.playedCircuitShort = null;
		s.engineActivity = null;
		s.bagActivity = null;
		s.riddlesActivity = null;
	}

	Intent next() {
		// Removes and returns the oldest queued intent, or null when none is left, so each call
		// consumes one.
		return shadowOf(app).getNextStartedActivity();
	}

	/** puts the demo circuit in the files dir and returns it parsed */
	Circuit demo() throws Exception {
		File dir = app.getFileStreamPath("circuit" + DEMO);
		new File(dir, "files/maps").mkdirs();
		// A missing resource gives a null stream, and Files.copy then throws NullPointerException.
		try (InputStream in = getClass().getResourceAsStream("/circuits/demo.xml")) {
			// REPLACE_EXISTING keeps the copy from throwing if circuit.xml is already there.
			Files.copy(in, new File(dir, "circuit.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "files/maps/map1.png"))) {
			// Any valid PNG serves; its size and pixels are not checked.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Settings.getInstance().loadCircuit(DEMO, app);
	}

	/** opens the portal as the launcher does, its search pointed at an empty stand-in server, and shows About */
	AboutActivity openAbout() throws Exception {
		server = new GameServer(tmp.newFolder());
		// Both URLs are static, so they stay pointed at this server after the test.
		SearchDownloader.serverSearchBaseUrlString = server.baseUrl() + "search.php?";
		CircuitDownloader.serverBaseUrlString = server.baseUrl();
		// setup() creates, starts and resumes the portal as the launcher's ACTION_MAIN intent
		// would.
		PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Switching tabs is what starts the About activity; before that, getActivity returns null
		// for its tag.
		portal.getTabHost().setCurrentTabByTag(PortalActivity.ABOUTTAB);
		return (AboutActivity) portal.getLocalActivityManager().getActivity(PortalActivity.ABOUTTAB);
	}

	@Test
	public void aboutPageCarriesTheVersion() throws Exception {
		WebView web = (WebView) openAbout().findViewById(Settings.getResourceId("jdp_webview"));
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("content://" + app.getPackageName() + "/", page.baseUrl);
		// the manifest's versionName and the highest circuit format read
		assertTrue(page.data, page.data.contains("1.0 xV17"));
	}

	@Test
	public void linksOfAPageGoToMailBrowserAndPortal() throws Exception {
		WebView web = (WebView) openAbout().findViewById(Settings.getResourceId("jdp_webview"));
		WebViewClient links = shadowOf(web).getWebViewClient();
		// Drops the intents started while the portal opened, so next() sees only those caused by
		// links.
		shadowOf(app).clearNextStartedActivities();

		// Returning true means the page does not load the link itself; the mail intent's address,
		// subject and body come from the mailto query.
		assertTrue(links.shouldOverrideUrlLoading(web, "mailto:team@example.org?subject=Hi&body=Hello"));
		Intent mail = next();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "team@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));

		links.shouldOverrideUrlLoading(web, "http://example.org/a");
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.org/a"), view.getData());
		links.shouldOverrideUrlLoading(web, "exthttp://example.org/b");
		assertEquals(Uri.parse("http://example.org/b"), next().getData());

		// The app's own jeudepiste scheme reopens PortalActivity with the whole URI as data.
		links.shouldOverrideUrlLoading(web, "jeudepiste://open?id=202");
		Intent own = next();
		assertEquals(PortalActivity.class.getName(), own.getComponent().getClassName());
		assertEquals(Uri.parse("jeudepiste://open?id=202"), own.getData());

		// any other link stays in the page
		assertTrue(links.shouldOverrideUrlLoading(web, "content://" + app.getPackageName() + "/page.html"));
		assertNull(next());
		assertEquals("content://" + app.getPackageName() + "/page.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void contactItemWritesToThePublisher() throws Exception {
		AboutActivity about = openAbout();
		// Clears the intents started while opening, as in the links test.
		shadowOf(app).clearNextStartedActivities();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(about).clickMenuItem(Settings.getResourceId("jdp_contact")));
		Intent mail = next();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// Compared to the string resources, so changing those texts needs no change here.
		assertArrayEquals(new String[] { Settings.getString("jdp_ContactEmail") }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Settings.getString("jdp_ContactTopic"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Settings.getString("jdp_ContactBody"), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void engineLinksOpenObjectsImagesAndTheBag() throws Exception {
		// EngineActivity reads the played circuit and its short form from Settings, so both are
		// set before it is built.
		Settings.getInstance().playedCircuit = demo();
		Settings.getInstance().playedCircuitShort = new CircuitShort(Settings.getInstance().playedCircuit);
		EngineActivity engine = Robolectric.buildActivity(EngineActivity.class).setup().get();
		// The engine's riddles tab is taken from Settings, where the test expects it once the
		// engine is set up.
		RiddlesActivity riddles = Settings.getInstance().riddlesActivity;
		riddles.showRiddle(Settings.getInstance().playedCircuit.controller.getRiddleWithId(11), riddles);
		WebView web = (WebView) riddles.flipper.getCurrentView().findViewById(Settings.getResourceId("jdp_riddlewebview"));
		WebViewClient links = shadowOf(web).getWebViewClient();

		// push/object/3 puts a view of object 3 on top of the riddles flipper.
		links.shouldOverrideUrlLoading(web, "furet://push/object/3");
		assertTrue(riddles.flipper.getCurrentView() instanceof HtmlObjectView);

		// push/img/ names a file under the circuit's files folder, here the map written by demo().
		links.shouldOverrideUrlLoading(web, "furet://push/img/maps/map1.png");
		assertTrue(riddles.flipper.getCurrentView() instanceof OfflineMapGallery);

		// bag/object/3 switches the engine to its bag tab and shows the object there, on top of
		// one view already in the bag flipper, hence a count of 2.
		links.shouldOverrideUrlLoading(web, "furet://bag/object/3");
		assertEquals(EngineActivity.BAGTAB, engine.getTabHost().getCurrentTabTag());
		BagActivity bag = Settings.getInstance().bagActivity;
		assertTrue(bag.flipper.getCurrentView() instanceof HtmlObjectView);
		assertEquals(2, bag.flipper.getChildCount());
	}

	@Test
	public void pluginOpensTheSplashOfAnInstalledGame() throws Exception {
		// Marks the demo as downloaded, which makes launchPlugin open its splash screen.
		Settings.getInstance().circuitDownloaded(demo());
		AppManager.getInstance().launchPlugin(app, AppManager.APPLICATION_ALSACE, AppManager.PLUGIN_TEST, DEMO);

		assertEquals(SplashViewActivity.class.getName(), next().getComponent().getClassName());
		assertEquals(DEMO, Settings.getInstance().playedCircuit.ID);
		assertEquals(DEMO, Settings.getInstance().playedCircuitShort.ID);
		assertFalse(AppManager.ERROR_REPORTING);
	}

	@Test
	public void pluginOpensTheSingleGamePortalAndExitClosesIt() throws Exception {
		Circuit c = demo();
		// The demo is only owned, not downloaded, so the plugin opens the portal on its library
		// card instead of the splash.
		Settings.getInstance().circuitOwned(new CircuitShort(c));
		AppManager.getInstance().launchPlugin(app, AppManager.APPLICATION_ALSACE, AppManager.PLUGIN_TEST, DEMO);

		Intent intent = next();
		assertEquals(PortalActivity.class.getName(), intent.getComponent().getClassName());
		// NO_HISTORY keeps this portal out of the back stack.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		// Robolectric only records the intent, so the portal is built from it here.
		PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, intent).setup().get();
		TabHost tabs = portal.getTabHost();
		// In single-game mode the portal has two tabs and opens on the library.
		assertEquals(2, tabs.getTabWidget().getTabCount());
		assertEquals(PortalActivity.LIBRARYTAB, tabs.getCurrentTabTag());
		LibraryActivity library = (LibraryActivity) portal.getLocalActivityManager().getActivity(PortalActivity.LIBRARYTAB);
		GameView card = (GameView) library.flipper.getCurrentView();
		assertEquals(c.title, ((TextView) card.findViewById(Settings.getResourceId("jdp_title"))).getText().toString());
		// The button offers Install because the circuit is not downloaded.
		assertEquals(Settings.getString("jdp_Install"), ((Button) card.findViewById(Settings.getResourceId("jdp_button"))).getText().toString());

		// Leaving plugin mode must finish the open portal.
		AppManager.getInstance().exitPlugin();
		assertTrue(portal.isFinishing());
	}
}
