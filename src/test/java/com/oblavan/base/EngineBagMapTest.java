/*
 * Robolectric tests drive the engine's bag and map tabs on a circuit installed as id 150 from
 * engine.xml. Each test builds a fresh kit with open(), selects a tab, and idles the main looper
 * so that posted UI work has run before it asserts. The bag test opens objects by id and checks
 * which view the bag's flipper ends up showing. The puzzle test drags a piece with synthetic
 * touches and then reloads the saved circuit. The map test changes the map tab's child by emptying
 * the circuit's offline maps and then its map.
 */
package com.oblavan.base;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.oblavan.base.components.SimpleMessageActivity;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.components.objects.HtmlObjectView;
import com.oblavan.base.components.objects.ImagePuzzleActivity;
import com.oblavan.base.gamelogic.PuzzlePieceLocation;
import com.oblavan.base.mapoverlay.AnnotationsItemizedOverlay;

import com.google.android.maps.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static com.oblavan.base.EngineKit.*;
import static org.junit.Assert.*;

/** The bag and the map tab on the engine's own circuit (src/test/resources/engine/engine.xml). */
@RunWith(RobolectricTestRunner.class)
public class EngineBagMapTest {

	/**
	 * The PNGs are written into the circuit's files directory after the engine has opened, but
	 * before any test opens an object that would show them.
	 */
	static EngineKit open() throws Exception {
		EngineKit k = new EngineKit().open("/engine/engine.xml", 150);
		k.png("board.png", 200, 200);
		k.png("p1.png", 40, 40);
		k.png("p2.png", 40, 40);
		k.png("maps/m1.png", 100, 100);
		return k;
	}

	/**
	 * Looks the object up in the played circuit and asks the bag to show it. It then idles so the
	 * view switch has run, and returns whatever view the flipper now shows.
	 */
	static View open(EngineKit k, int objectID) {
		BagActivity bag = Settings.getInstance().bagActivity;
		bag.showObjectFromRoot(k.circuit.controller.getObjectWithId(objectID), false);
		idle();
		return bag.flipper.getCurrentView();
	}

	@Test
	public void bagObjectsOpenByType() throws Exception {
		EngineKit k = open();
		k.engine.selectBag(false);
		idle();
		assertTrue(open(k, 3) instanceof HtmlObjectView);
		assertTrue(open(k, 40) instanceof OfflineMapGallery); // only images inside
		assertTrue(open(k, 42) instanceof BagObjectsView);
		assertTrue(open(k, 44) instanceof OfflineMapGallery); // no image at all: an empty gallery
		// For the puzzle, the flipper stays on the bag list; the puzzle's own screen is only
		// requested through an Intent.
		assertTrue(open(k, 50) instanceof BagObjectsView); // the puzzle opens its own screen
		assertEquals(ImagePuzzleActivity.class.getName(), nextStarted(k.engine).getComponent().getClassName());
		// Object 60 shows no view; it switches the engine to the map tab, so only the tab tag is
		// checked.
		open(k, 60);
		assertEquals(EngineActivity.MAPTAB, k.engine.getTabHost().getCurrentTabTag());
	}

	/**
	 * Down time and event time are both now, and meta state is 0; the DOWN, MOVE, UP calls that
	 * follow make up one gesture.
	 */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * This is a linear search on ID. It returns null when no piece matches, so the later field
	 * read fails the test.
	 */
	static PuzzlePieceLocation piece(ArrayList<PuzzlePieceLocation> pieces, int id) {
		for (PuzzlePieceLocation p : pieces)
			if (p.ID == id)
				return p;
		return null;
	}

	@Test
	public void imagePuzzlePieceIsDraggedAndFoundAgain() throws Exception {
		EngineKit k = open();
		k.engine.selectBag(false);
		idle();
		open(k, 50);
		// The activity is built from the Intent the bag started, so it receives the extras the
		// engine put there.
		ImagePuzzleActivity a = Robolectric.buildActivity(ImagePuzzleActivity.class, nextStarted(k.engine)).setup().get();
		View board = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// The touch points assume the board is drawn in a centred square of the smaller side. For
		// a 480 x 800 view, side is 480, left is 0 and top is 160, so (0.25, 0.9) lands at (120,
		// 592).
		int side = Math.min(board.getWidth(), board.getHeight());
		float left = (board.getWidth() - side) / 2f, top = (board.getHeight() - side) / 2f;
		// piece 51 waits at (0.25, 0.9) of the board; it is dropped at its centre
		touch(board, MotionEvent.ACTION_DOWN, left + 0.25f * side, top + 0.9f * side);
		touch(board, MotionEvent.ACTION_MOVE, left + 0.4f * side, top + 0.6f * side);
		touch(board, MotionEvent.ACTION_UP, left + 0.5f * side, top + 0.5f * side);
		PuzzlePieceLocation p = piece(k.circuit.controller.getObjectWithId(50).controller.puzzlePieces, 51);
		// The 0.02 tolerance is a fraction of the board side and absorbs rounding to pixel
		// coordinates.
		assertEquals(0.5, p.x, 0.02);
		assertEquals(0.5, p.y, 0.02);

		// Reloading circuit 150 from storage shows the drop was saved, not just held in memory.
		p = piece(Settings.getInstance().loadCircuit(150, k.app).controller.getObjectWithId(50).controller.puzzlePieces, 51);
		assertEquals(0.5, p.x, 0.02);
		assertEquals(0.5, p.y, 0.02);
	}

	/**
	 * Reaches through MapsActivity's own LocalActivityManager to the child registered as
	 * "CURRENT", which is the activity the map tab hosts right now.
	 */
	static Object mapChild(EngineKit k) {
		idle();
		return ((MapsActivity) k.engine.getLocalActivityManager().getActivity(EngineActivity.MAPTAB)).getLocalActivityManager().getActivity("CURRENT");
	}

	@Test
	public void mapTabPicksItsChildAndAnAnnotationTapOpensItsRiddle() throws Exception {
		EngineKit k = open();
		k.engine.selectMap(false);
		assertTrue(mapChild(k) instanceof OfflineMapActivity);

		// Once the offline maps are emptied, updateMapTabIntent has to rebuild the tab's child,
		// and it becomes GameMapActivity.
		k.circuit.controller.offlineMaps.clear();
		k.engine.updateMapTabIntent();
		GameMapActivity map = (GameMapActivity) mapChild(k);
		// Riddle 4 is unlocked first so that tapping its annotation offers to open it; onTap
		// returning true means the tap was handled.
		k.riddle(4).controller.unlock();
		for (Overlay o : map.mapView.getOverlays()) {
			if (o instanceof AnnotationsItemizedOverlay) {
				AnnotationsItemizedOverlay annotations = (AnnotationsItemizedOverlay) o;
				assertTrue(annotations.onTap(annotations.getItem(0).getPoint(), map.mapView));
			}
		}
		// Confirming the dialog plays riddle 4 and switches the engine to the riddles tab.
		press(AlertDialog.BUTTON_POSITIVE);
		assertSame(k.riddle(4), k.circuit.controller.lastPlayedRiddle);
		assertEquals(EngineActivity.RIDDLESTAB, k.engine.getTabHost().getCurrentTabTag());

		// With no map at all, the tab falls back to a message screen, and the old GameMapActivity
		// must have unregistered its location overlay.
		k.circuit.controller.map = null;
		k.engine.updateMapTabIntent();
		assertTrue(mapChild(k) instanceof SimpleMessageActivity);
		// the map screen is gone: its location overlay no longer listens
		android.location.LocationManager lm = (android.location.LocationManager) map.getSystemService(android.content.Context.LOCATION_SERVICE);
		assertFalse(org.robolectric.Shadows.shadowOf(lm).getLocationUpdateListeners().contains(map.myLocationOverlay));
	}
}
