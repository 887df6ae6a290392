/*
 * Builds the fixture shared by the portal tests. It copies the /portal classpath resources into a
 * given folder, serves that folder with GameServer, and rewrites the static server URL fields of
 * CircuitDownloader and SearchDownloader so that the app's requests reach that server. open then
 * launches PortalActivity through Robolectric, and the static helpers read and drive the games
 * list by resource name. waitFor is the synchronisation point: it polls a condition while idling
 * the main looper, so results that background tasks post to it get delivered.
 */
package com.oblavan.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.SearchDownloader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import standin.GameServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the portal tests: the stand-in server on a copy of src/test/resources/portal, the code's server
 * URLs pointed at it, and the portal opened as the launcher opens it.
 */
class PortalKit {
	final GameServer server;
	final File root;
	PortalActivity portal;
	ActivityController<PortalActivity> controller;

	PortalKit(File dir) throws Exception {
		root = dir;
		// new File(URI) accepts only file: URIs, so the resources must be on disk rather than
		// inside a jar.
		Path from = new File(PortalKit.class.getResource("/portal").toURI()).toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			// The cast lets a for-each loop walk the Stream; Files.walk yields each directory
			// before its contents, so directories exist before their files are copied.
			for (Path p : (Iterable<Path>) paths::iterator) {
				// Mirrors each path under root: for example, portal/upload/201/map.png becomes
				// root/upload/201/map.png.
				Path to = root.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}
		server = new GameServer(root);
		// These fields are static, so they stay pointed at this server until the next kit
		// overwrites them; the app appends paths or queries to each prefix.
		CircuitDownloader.serverBaseUrlString = server.baseUrl() + "upload/";
		CircuitDownloader.serverCircuitBaseUrlString = server.baseUrl() + "circuit.php?";
		SearchDownloader.serverSearchBaseUrlString = server.baseUrl() + "search.php?";
	}

	/** opens the portal (data: a link URI or null) and waits for the search tab's first list **/
	SearchActivity open(String data) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// A link URI is opened as ACTION_VIEW, as a link opens the portal; null gives the
		// launcher's ACTION_MAIN.
		if (data != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
		controller = Robolectric.buildActivity(PortalActivity.class, intent).setup();
		portal = controller.get();
		final SearchActivity search = (SearchActivity) tab("SEARCHTAB");
		// The first search runs in the background, so the list is empty until its results are
		// posted.
		waitFor(() -> rows(search).size() > 0);
		return search;
	}

	Activity tab(String tag) {
		// Switching to the tab first makes its LocalActivityManager start the tab activity, so
		// getActivity can return it.
		portal.getTabHost().setCurrentTabByTag(tag);
		return portal.getLocalActivityManager().getActivity(tag);
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(Settings.getResourceId("jdp_gameslistview"));
	}

	static ArrayList<String> rows(Activity a) {
		ArrayList<String> titles = new ArrayList<String>();
		ListView list = list(a);
		// The null check returns an empty list before the first results set an adapter.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			titles.add(((CircuitShort) list.getAdapter().getItem(i)).title);
		}
		return titles;
	}

	static void clickRow(Activity a, int i) {
		ListView list = list(a);
		// The adapter builds the row view, and the position doubles as the id; idling runs the
		// click's posted effects.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	static void type(Activity a, String query) {
		((EditText) a.findViewById(Settings.getResourceId("jdp_input_search_query"))).setText(query);
		// The go button only starts the search; its results arrive later, so callers follow with
		// waitFor.
		a.findViewById(Settings.getResourceId("jdp_button_go")).performClick();
	}

	static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** lets the background tasks (search, download) finish and their results reach the UI thread **/
	static void waitFor(Callable<Boolean> done) {
		try {
			boolean ok = done.call();
			// Up to 500 rounds of 10 ms sleeps, about 5 seconds plus idling time, before giving
			// up.
			for (int i = 0; i < 500 && !ok; i++) {
				Thread.sleep(10);
				idle();
				ok = done.call();
			}
			// The AssertionError from assertTrue is an Error, not an Exception, so it passes the
			// catch unchanged; only exceptions thrown by the condition are wrapped.
			assertTrue(ok);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
