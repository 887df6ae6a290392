/*
 * Drives the portal's game card through Robolectric against a local GameServer serving a temporary
 * copy of the portal resources. Each test opens the portal through PortalKit, then clicks rows,
 * card buttons and options-menu items, and checks dialogs, the Settings library and files on disk.
 * Background work is awaited by polling with waitFor, which idles the main looper between checks.
 * alertAfterTask and ok confirm a task's result dialog, and waitForSplash waits for the splash
 * launch that follows install, update and restart. Settings is a singleton shared with the app
 * code, so the ownership read through s is what the portal itself saved.
 */
package com.oblavan.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.oblavan.base.components.SplashViewActivity;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.mapoverlay.MapSearchItemizedOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.acra.ACRA;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.oblavan.base.PortalKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A game card against the stand-in server: from the map tab, install, update, restart, delete, invite. */
@RunWith(RobolectricTestRunner.class)
public class PortalGameTest {
	/**
	 * A fresh folder for each test keeps installed circuits and edited server files from leaking
	 * into the next test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same singleton the app code writes to, so assertions on ownership and saved circuits see
	 * the app's own state.
	 */
	final Settings s = Settings.getInstance();
	PortalKit kit;
	SearchActivity search;

	@Before
	public void start() throws Exception {
		// The kit is built before the portal opens because its constructor points the downloaders'
		// static URLs at this test's server.
		kit = new PortalKit(tmp.newFolder());
		search = kit.open(null);
	}

	@After
	public void stop() {
		kit.server.stop();
		// ERROR_REPORTING is static and the failed-install test turns it off, so it is restored
		// here before later tests in the same JVM run.
		AppManager.ERROR_REPORTING = true;
	}

	static String title(android.view.View card) {
		// Resource ids are looked up by name through Settings, as the app's layouts use.
		return ((TextView) card.findViewById(Settings.getResourceId("jdp_title"))).getText().toString();
	}

	/** the alert a background task leaves once its progress dialog is gone */
	static AlertDialog alertAfterTask() {
		// ProgressDialog is a subclass of AlertDialog, so the latest dialog is skipped while the
		// task's progress is showing; requiring a message also skips message-less dialogs such as
		// item lists.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog alert) {
		// Idling after the click runs the handlers the button posts before the caller's next
		// assertion.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	void waitForSplash() {
		waitFor(() -> {
			// getNextStartedActivity removes each intent it returns, so polling drops any earlier
			// non-splash intent started through the portal.
			Intent next = shadowOf((Activity) kit.portal).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(SplashViewActivity.class.getName());
		});
	}

	/** opens "Castle walk" and installs it from its card */
	GameView install() {
		// Row 0 of the first list is "Castle walk", the circuit with id 201.
		clickRow(search, 0);
		GameView card = (GameView) search.flipper.getCurrentView();
		card.findViewById(Settings.getResourceId("jdp_button")).performClick();
		// The install runs as a background task, so its result alert appears only after the
		// progress dialog closes.
		AlertDialog installed = alertAfterTask();
		assertEquals(Settings.getString("jdp_CircuitInstalled"), shadowOf(installed).getMessage());
		ok(installed);
		waitForSplash();
		return card;
	}

	@Test
	public void mapTabGroupsMarkersAndATapOpensTheCard() {
		MapSearchActivity map = (MapSearchActivity) kit.tab("SEARCHMAPTAB");
		// Waits until the result markers have been added as the second overlay.
		waitFor(() -> map.mapView.getOverlays().size() == 2);
		// a second result set, as each resume brings, leaves the earlier location overlay not listening
		com.google.android.maps.MyLocationOverlay first = map.myLocationOverlay;
		// refresh brings a new result set, which replaces myLocationOverlay; the assertion checks
		// that the replaced overlay no longer receives LocationManager updates.
		map.refresh();
		waitFor(() -> map.myLocationOverlay != first);
		assertFalse(shadowOf((android.location.LocationManager) map.getSystemService(android.content.Context.LOCATION_SERVICE)).getLocationUpdateListeners().contains(first));
		MapSearchItemizedOverlay markers = (MapSearchItemizedOverlay) map.mapView.getOverlays().get(1);
		assertEquals(2, markers.size());

		// Tapping the first marker lists both circuits plus Close, so circuits at nearby points
		// are offered as one list.
		assertTrue(markers.onTap(markers.getItem(0).getPoint(), map.mapView));
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("Castle walk", "Wine road", Settings.getString("jdp_Close")), Arrays.asList(list.getItems()));
		// Item 1 is "Wine road", id 202, which then opens on the map tab's flipper.
		list.clickOnItem(1);
		idle();
		assertEquals("Wine road", title(map.flipper.getCurrentView()));

		// the card on the map installs, plays and deletes as on the search tab
		TextView button = (TextView) map.flipper.getCurrentView().findViewById(Settings.getResourceId("jdp_button"));
		button.performClick();
		ok(alertAfterTask());
		waitForSplash();
		assertTrue(s.isCircuitOwnedAndDownloaded(202));
		assertEquals(Settings.getString("jdp_Play"), button.getText().toString());
		// Delete goes through the map activity's own menu; after confirming, the flipper must show
		// the map again rather than the removed card.
		shadowOf(map).clickMenuItem(Settings.getResourceId("jdp_delete"));
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(s.isCircuitOwned(202));
		assertSame(map.mapView, map.flipper.getCurrentView());
	}

	@Test
	public void installWritesTheCircuitAndItsFilesAndOpensTheSplash() throws Exception {
		install();
		// getFileStreamPath resolves in the app's files directory, where each circuit is stored as
		// "circuit" plus its id.
		File dir = app.getFileStreamPath("circuit201");
		assertTrue(new File(dir, "circuit.xml").isFile());
		// The downloaded image must match, byte for byte, the one the server serves under
		// upload/201.
		assertArrayEquals(Files.readAllBytes(new File(kit.root, "upload/201/map.png").toPath()),
				Files.readAllBytes(new File(dir, "files/201/map.png").toPath()));
		assertTrue(s.isCircuitOwnedAndDownloaded(201));
		assertEquals(Arrays.asList("Castle walk"), rows(kit.portal.getLocalActivityManager().getActivity("LIBRARYTAB")));
	}

	@Test
	public void updateRestartAndDeleteChangeTheLibrary() throws Exception {
		install();
		File xml = new File(kit.root, "alsace/c201.xml");
		// Renaming the circuit in the server's XML gives the update something to change: "Castle
		// walk" becomes "Castle tour".
		Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), "UTF-8").replace("Castle walk", "Castle tour").getBytes("UTF-8"));
		shadowOf(search).clickMenuItem(Settings.getResourceId("jdp_update"));
		// The first ok confirms the update prompt; the second confirms the result alert once the
		// download finishes.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		ok(alertAfterTask());
		waitForSplash();
		assertEquals("Castle tour", s.getLibraryShortCircuits().get(0).title);

		Circuit played = s.loadCircuit(201, app);
		// Marks the first riddle solved and saves it, so the restart has progress to reset to 0.
		played.riddles.get(0).controller.solved = 1;
		s.saveCircuit(played);
		shadowOf(search).clickMenuItem(Settings.getResourceId("jdp_restart"));
		ok(ShadowAlertDialog.getLatestAlertDialog());
		waitForSplash();
		assertEquals(0, s.loadCircuit(201, app).riddles.get(0).controller.solved);

		shadowOf(search).clickMenuItem(Settings.getResourceId("jdp_delete"));
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// Delete must drop ownership, the circuit's files, its library row and the open card.
		assertFalse(s.isCircuitOwned(201));
		assertFalse(app.getFileStreamPath("circuit201").exists());
		assertEquals(Arrays.asList(), rows(kit.portal.getLocalActivityManager().getActivity("LIBRARYTAB")));
		assertFalse(search.flipper.getCurrentView() instanceof GameView);
	}

	@Test
	public void failedInstallWithoutCrashReportsSaysUnavailableAndReleasesTheWakeLock() {
		// as in plugin mode, where AppManager does not start ACRA
		AppManager.ERROR_REPORTING = false;
		// Clearing ACRA's singleton by reflection leaves ACRA uninitialised, so the failure path
		// has to report without it.
		ReflectionHelpers.setStaticField(ACRA.class, "errorReporterSingleton", null);
		// Removing the image makes the download of circuit 201 fail.
		new File(kit.root, "upload/201/map.png").delete();
		clickRow(search, 0);
		search.flipper.getCurrentView().findViewById(Settings.getResourceId("jdp_button")).performClick();
		assertEquals(Settings.getString("jdp_CircuitUnavailable"), shadowOf(alertAfterTask()).getMessage());
		// The wake lock taken for the download must be released on failure as well.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(s.isCircuitOwned(201));
	}

	@Test
	public void closingThePortalUnregistersTheTabsReceivers() {
		kit.tab("SEARCHMAPTAB");
		// After destroying the portal, any ActivityReceiver still registered would be a receiver
		// left behind by a tab.
		kit.controller.pause().stop().destroy();
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(w.broadcastReceiver instanceof ActivityReceiver);
		}
	}

	@Test
	public void inviteSendsTheFormattedText() {
		// Row 1 is "Wine road"; the invite is built from the card now open.
		clickRow(search, 1);
		shadowOf(search).clickMenuItem(Settings.getResourceId("jdp_invite"));
		Intent send = shadowOf((Activity) kit.portal).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(String.format(Settings.getString("jdp_InvitationTopic"), "Wine road"), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(String.format(Settings.getString("jdp_InvitationBody"), "Wine road"), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
