package com.oblavan.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.oblavan.base.components.SplashViewActivity;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.CircuitShort;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the engine tests: installs a circuit from the test resources as if downloaded,
 * opens it as SplashViewActivity opens it into EngineActivity, and reaches the engine's screens.
 * Needs the TabShadows (robolectric.properties).
 */
class EngineKit {
	final Application app = RuntimeEnvironment.getApplication();
	EngineActivity engine;
	RiddlesActivity riddles;
	Circuit circuit;

	/** installs the circuit resource as circuit<id>/circuit.xml and opens the engine on it **/
	EngineKit open(String resource, int id) throws Exception {
		File dir = app.getFileStreamPath("circuit" + id);
		new File(dir, "files").mkdirs();
		try (InputStream in = EngineKit.class.getResourceAsStream(resource)) {
			Files.copy(in, new File(dir, "circuit.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		AppManager.getInstance().locationAvailable = true;
		Settings s = Settings.getInstance();
		// the singleton outlives each test: forget the screens of an earlier one
		s.engineActivity = null;
		s.riddlesActivity = null;
		s.bagActivity = null;
		s.mapActivity = null;
		s.playedCircuit = s.loadCircuit(id, app);
		s.playedCircuitShort = new CircuitShort(s.playedCircuit);
		circuit = s.playedCircuit;

		SplashViewActivity splash = Robolectric.buildActivity(SplashViewActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		engine = Robolectric.buildActivity(EngineActivity.class, nextStarted(splash)).setup().get();
		idle();
		riddles = s.riddlesActivity;
		return this;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** lets the engine's Timer threads (a conclusion runs 50 ms later) post to the main thread **/
	static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		idle();
	}

	CircuitRiddle riddle(int id) {
		return circuit.controller.getRiddleWithId(id);
	}

	RiddleView riddleView() {
		return (RiddleView) riddles.flipper.getCurrentView();
	}

	ListView list() {
		return (ListView) riddles.flipper.getChildAt(0);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** clicks item i of the latest list dialog **/
	static void pick(int i) {
		ListView l = dialog().getListView();
		l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getItemIdAtPosition(i));
		idle();
	}

	/** the activity whose window shows dialog d **/
	static Activity owner(android.app.Dialog d) {
		android.content.Context c = d.getContext();
		while (!(c instanceof Activity))
			c = ((android.content.ContextWrapper) c).getBaseContext();
		return (Activity) c;
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** clicks the view showing text in activity a **/
	static void click(Activity a, String text) {
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle();
	}

	/** a GPS fix at lat, lon (5 m accuracy) for activity a **/
	static void fix(Activity a, double lat, double lon) {
		android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((android.location.LocationManager) a.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	/** unlocks riddle id and opens it as an annotation tap or a link does **/
	EngineKit show(int id) {
		riddle(id).controller.unlock();
		Settings.getInstance().showRiddle(id, riddles);
		idle();
		return this;
	}

	/** a solid PNG of w x h pixels as the circuit's file name **/
	void png(String name, int w, int h) throws java.io.IOException {
		File f = Settings.getInstance().getFilesDirectory(circuit, name);
		f.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
	}

	static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
