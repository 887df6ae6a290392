/*
 * Robolectric tests play the demo circuit, installed as id 101 through EngineKit, which copies the
 * resource again and resets Settings' screens for each test. Answers go through
 * RiddleView.answer(index), where -1 skips, and dialogs are driven with type, pick and press.
 * Wherever the engine concludes on a Timer, the tests wait in real time with idleFor(300).
 * Assertions read controller state: solved, points, gold, locks, bag contents and map annotations.
 * They also read the status icons of the riddle list, whose row 0 is riddle 11 and row 1 is riddle
 * 12.
 */
package com.oblavan.base;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;

import com.oblavan.base.components.riddles.AnswerLocationActivity;
import com.oblavan.base.components.riddles.RiddleContextView;
import com.oblavan.base.components.riddles.RiddleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static com.oblavan.base.EngineKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The riddle flow of the shared demo circuit: list, text and list answers, conclusion, tips. */
@RunWith(RobolectricTestRunner.class)
public class EngineRiddleTest {

	/**
	 * This only works while the latest dialog is a text entry whose view is an EditText.
	 */
	static void type(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Builds the row view straight from the list's adapter, so the row need not be on screen. It
	 * returns the resource id Robolectric recorded for the jdp_status drawable, to compare against
	 * Settings.getDrawableId values.
	 */
	int statusIcon(EngineKit k, int row) {
		ImageView img = (ImageView) k.list().getAdapter().getView(row, null, k.list()).findViewById(Settings.getResourceId("jdp_status"));
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void textAnswerWinsRewardsUnlocksAndAnnotates() throws Exception {
		EngineKit k = new EngineKit().open("/circuits/demo.xml", 101);
		// Opening the demo plays riddle 11 at once; its row shows play and riddle 12's row shows a
		// lock.
		assertSame(k.riddle(11), k.circuit.controller.lastPlayedRiddle);
		assertTrue(k.riddles.flipper.getCurrentView() instanceof RiddleView);
		assertEquals(Settings.getDrawableId("jdp_play"), statusIcon(k, 0));
		assertEquals(Settings.getDrawableId("jdp_lock"), statusIcon(k, 1));
		int annotations = k.circuit.controller.mapAnnotations.size();

		k.riddleView().answer(0);
		type("tiger");
		assertEquals("Not that one.", message());
		press(AlertDialog.BUTTON_POSITIVE); // Retry opens the entry again
		// Input padded with spaces, in capitals and accented still wins, as the next assertion
		// shows.
		type("  LÍON ");
		assertEquals("Well done!", message());
		press(AlertDialog.BUTTON_POSITIVE);
		// The conclusion runs on a Timer 50 ms later, so real time has to pass before its work is
		// posted to the main thread.
		idleFor(300);

		// solved is 2 after a win, 1 after a skip (skipConcludes) and -1 after a timeout
		// (timeoutFails).
		assertEquals(2, k.riddle(11).controller.solved);
		assertEquals(15, k.circuit.controller.gold.value);
		assertFalse(k.riddle(12).controller.isLocked());
		// Unlocking riddle 12 hands over its starting reward, object 8; object 24 is placed inside
		// container object 20.
		assertNotNull(k.circuit.controller.getObjectWithId(8)); // Q12's starting reward
		assertNotNull(k.circuit.controller.getObjectWithId(20).controller.getObjectWithId(24));
		assertEquals(annotations + 1, k.circuit.controller.mapAnnotations.size());
		assertEquals(Settings.getString("jdp_NewInBag"), shadowOf(dialog()).getTitle());
		// The new-objects list ends with Continue, and picking it leaves the riddle's context view
		// showing.
		pick(dialog().getListView().getCount() - 1); // Continue
		assertTrue(k.riddles.flipper.getCurrentView() instanceof RiddleContextView);
		assertEquals(Settings.getDrawableId("jdp_done"), statusIcon(k, 0));
	}

	/**
	 * show(id) unlocks the riddle and opens it; the assertion confirms it became the last played
	 * riddle.
	 */
	static EngineKit openOn(int id) throws Exception {
		EngineKit k = new EngineKit().open("/circuits/demo.xml", 101).show(id);
		assertSame(k.riddle(id), k.circuit.controller.lastPlayedRiddle);
		return k;
	}

	@Test
	public void lockedRiddleSaysSo() throws Exception {
		EngineKit k = new EngineKit().open("/circuits/demo.xml", 101);
		// root(false) brings back the list; row 1 is the still-locked riddle 12, so the click only
		// produces the locked message.
		k.riddles.root(false);
		k.list().performItemClick(null, 1, 1);
		assertEquals(Settings.getString("jdp_LockedRiddle"), message());
	}

	@Test
	public void locationThenListAnswersWinAndShowNextRiddle() throws Exception {
		EngineKit k = openOn(12);
		k.riddleView().answer(0);
		// A location answer starts AnswerLocationActivity through an Intent, and the test builds
		// that activity from the Intent.
		AnswerLocationActivity a = Robolectric.buildActivity(AnswerLocationActivity.class, nextStarted(k.engine)).setup().get();
		fix(a, 43.7100, 7.2670); // about 670 m away
		click(a, "I am there");
		assertEquals("Not there yet.", message());
		// While attempts remain, the failure dialog belongs to the answer screen, which stays open
		// after Retry.
		assertSame(a, owner(dialog())); // an attempt is left
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(a.isFinishing());
		fix(a, 43.70405, 7.2670); // 5 m away
		assertEquals("You found it!", message());
		// On a win, the dialog moves to the riddles activity and the answer screen finishes.
		assertSame(k.riddles, owner(dialog())); // the answer screen closes at once
		assertTrue(a.isFinishing());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(5, k.riddle(12).controller.points);

		// Answer 1 is a list choice: item 1 is wrong, and item 3 is right after a Retry.
		k.riddleView().answer(1);
		pick(1); // Peter
		assertEquals("No, not Peter.", message());
		press(AlertDialog.BUTTON_POSITIVE); // Retry
		pick(3); // Nicholas
		assertEquals("Right, Nicholas!", message());
		press(AlertDialog.BUTTON_POSITIVE);
		idleFor(300);
		assertEquals(2, k.riddle(12).controller.solved);
		assertFalse(k.riddle(13).controller.isLocked());
		// Winning riddle 12 unlocks riddle 13 and makes it the last played, so the engine moves
		// straight on to it.
		assertSame(k.riddle(13), k.circuit.controller.lastPlayedRiddle);
	}

	@Test
	public void locationAnswerFailedOnItsLastAttemptSaysSoOnTheRiddles() throws Exception {
		EngineKit k = openOn(12);
		k.riddleView().answer(0);
		AnswerLocationActivity a = Robolectric.buildActivity(AnswerLocationActivity.class, nextStarted(k.engine)).setup().get();
		fix(a, 43.7100, 7.2670);
		// The second failed fix is the last attempt. The failure dialog now belongs to the riddles
		// screen, answer 121 stays unopened and no points are given.
		click(a, "I am there");
		press(AlertDialog.BUTTON_POSITIVE);
		click(a, "I am there");
		assertEquals("Not there yet.", message());
		assertSame(k.riddles, owner(dialog()));
		assertTrue(a.isFinishing());
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(k.circuit.controller.getAnswerWithId(121).controller.isOpened());
		assertEquals(0, k.riddle(12).controller.points);
	}

	@Test
	public void skipConcludes() throws Exception {
		EngineKit k = openOn(12);
		// Index -1 asks for confirmation to skip; confirming it concludes the riddle with solved 1
		// and the donebut icon.
		k.riddleView().answer(-1);
		assertEquals(Settings.getString("jdp_SkipConfirm"), message());
		press(AlertDialog.BUTTON_POSITIVE);
		idleFor(300);
		assertEquals(1, k.riddle(12).controller.solved);
		assertFalse(k.riddle(13).controller.isLocked()); // no reward unlocked: the next riddle is
		assertEquals(Settings.getDrawableId("jdp_donebut"), statusIcon(k, 1));
	}

	@Test
	public void timeoutFails() throws Exception {
		EngineKit k = openOn(12); // its tic-tac sound file is missing: the countdown runs silent
		// Moving the read start back by 601000 ms ages the riddle by just over ten minutes; the
		// countdown concludes it as failed once time is allowed to pass.
		k.riddle(12).controller.readStartTime -= 601000;
		idleFor(300);
		assertEquals(-1, k.riddle(12).controller.solved);
	}

	@Test
	public void tipIsRefusedForWantOfGoldThenBought() throws Exception {
		EngineKit k = new EngineKit().open("/circuits/demo.xml", 101);
		// The message quotes a price of 2 gold, so holding 1 is refused and the gold is unchanged.
		// With 10 gold, the purchase leaves 8 and puts object 4 in the bag.
		k.circuit.controller.gold.value = 1;
		k.riddles.onOptionsItemSelected(new RoboMenuItem(Settings.getResourceId("jdp_buy")));
		assertEquals(String.format(Settings.getString("jdp_TipNeedGold"), k.circuit.controller.getGoldCustomText(2)), message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, k.circuit.controller.gold.value);

		k.circuit.controller.gold.value = 10;
		k.riddles.onOptionsItemSelected(new RoboMenuItem(Settings.getResourceId("jdp_buy")));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(8, k.circuit.controller.gold.value);
		assertTrue(k.circuit.controller.bagObjects.contains(k.circuit.controller.getObjectWithId(4)));
	}

	@Test
	public void userParameterTextAndTipAnswerConclude() throws Exception {
		EngineKit k = openOn(13);
		k.riddleView().answer(0);
		// The typed nickname is stored as a user parameter, and each [UDPARAM=nickname] tag is
		// replaced; one answer alone leaves the riddle unsolved at 0.
		type("Zed");
		assertEquals("Zed and Zed", k.circuit.controller.replaceTags("[UDPARAM=nickname] and [UDPARAM=nickname]"));
		assertEquals(0, k.riddle(13).controller.solved);
		k.riddleView().answer(1); // type 7: buy the tip, which marks the square on the map
		int annotations = k.circuit.controller.mapAnnotations.size();
		// Buying the tip adds exactly one map annotation before its dialog is continued.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(annotations + 1, k.circuit.controller.mapAnnotations.size());
		pick(1); // Continue
		idleFor(300);
		assertEquals(2, k.riddle(13).controller.solved);
		assertEquals(Settings.getString("jdp_NoMoreRiddle"), message());
		// A value containing $1 comes back literally, so the replacement does not treat it as a
		// group reference.
		k.circuit.controller.getUserParameter("nickname").value = "Zed $1";
		assertEquals("Zed $1", k.circuit.controller.replaceTags("[UDPARAM=nickname]"));
	}

	@Test
	public void engineMenuRestartsInvitesAndQuits() throws Exception {
		EngineKit k = new EngineKit().open("/circuits/demo.xml", 101);
		// no circuit loaded, as after a failed first download: restart, update and invite do nothing
		Settings.getInstance().playedCircuit = null;
		k.engine.onOptionsItemSelected(new RoboMenuItem(Settings.getResourceId("jdp_restart")));
		press(AlertDialog.BUTTON_POSITIVE);
		k.engine.onOptionsItemSelected(new RoboMenuItem(Settings.getResourceId("jdp_update")));
		press(AlertDialog.BUTTON_POSITIVE);
		k.engine.onOptionsItemSelected(new RoboMenuItem(Settings.getResourceId("jdp_invite")));
		// With playedCircuit null, invite starts no activity.
		assertNull(nextStarted(k.engine));
		Settings.getInstance().playedCircuit = k.circuit;
		k.riddle(12).controller.unlock();
		// Riddle 12 is unlocked and saved first, so that the reloaded circuit showing it locked
		// again proves the restart reset progress.
		Settings.getInstance().savePlayedCircuit();
		k.engine.onOptionsItemSelected(new RoboMenuItem(Settings.getResourceId("jdp_restart")));
		assertEquals(Settings.getString("jdp_RestartWarning"), message());
		press(AlertDialog.BUTTON_POSITIVE);
		// Restart replaces playedCircuit off the main thread; this loop waits up to 50 rounds of
		// 20 ms for the reference to change.
		for (int i = 0; i < 50 && Settings.getInstance().playedCircuit == k.circuit; i++)
			idleFor(20);
		assertNotSame(k.circuit, Settings.getInstance().playedCircuit);
		assertTrue(Settings.getInstance().playedCircuit.controller.getRiddleWithId(12).controller.isLocked());

		k.engine.onOptionsItemSelected(new RoboMenuItem(Settings.getResourceId("jdp_invite")));
		// With a circuit loaded again, invite starts an activity, and quit finishes the engine.
		assertNotNull(nextStarted(k.engine));
		k.engine.onOptionsItemSelected(new RoboMenuItem(Settings.getResourceId("jdp_quit")));
		assertTrue(k.engine.isFinishing());
	}
}
