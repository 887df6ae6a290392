/*
 * Robolectric tests of answer kinds in the engine circuit, opened as game 150. They cover a web
 * answer reported through the page's JavaScript interface, tag replacement, clickable image zones,
 * and answers checked against GPS fixes for unlocking and for a compass. Each test opens the
 * circuit through EngineKit, shows a riddle, starts its answer, and builds the answer activity
 * from the intent the engine started. Dialogs are then driven with press, and queued work runs
 * with idle or idleFor.
 */
package com.oblavan.base;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.oblavan.base.components.riddles.AnswerLocationCompassActivity;
import com.oblavan.base.components.riddles.AnswerLocationUnlockActivity;
import com.oblavan.base.components.riddles.ClickableImageAnswerActivity;
import com.oblavan.base.components.riddles.WebAnswerActivity;
import com.oblavan.base.components.riddles.WebAnswerJavascriptInterface;
import com.oblavan.base.data.RiddleAnswer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import common.utils.Point2D;

import static com.oblavan.base.EngineKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Answer types of the engine's own circuit (src/test/resources/engine/engine.xml). */
@RunWith(RobolectricTestRunner.class)
public class EngineAnswersTest {

	static EngineKit open() throws Exception {
		return new EngineKit().open("/engine/engine.xml", 150);
	}

	/**
	 * Starts the shown riddle's web answer and checks that the loaded URL carries game=150.
	 * Calling webResult on the interface registered as JeuDePiste acts as the page's script; the
	 * activity finishes after idle for either result.
	 */
	static void web(EngineKit k, String result) {
		k.riddleView().answer(0);
		WebAnswerActivity a = Robolectric.buildActivity(WebAnswerActivity.class, nextStarted(k.engine)).setup().get();
		WebView view = (WebView) a.findViewById(Settings.getResourceId("jdp_webanswerview"));
		assertEquals("http://127.0.0.1:9/check?game=150", shadowOf(view).getLastLoadedUrl());
		((WebAnswerJavascriptInterface) shadowOf(view).getJavascriptInterface("JeuDePiste")).webResult(result);
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void webAnswerKoThenOkWinsRewardsTheOwnerOnly() throws Exception {
		EngineKit k = open();
		// KO shows the bad message, and NEGATIVE dismisses it; the riddle stays open, so a second
		// try with OK wins.
		web(k, "KO");
		assertEquals("Bad web", message());
		press(AlertDialog.BUTTON_NEGATIVE);
		web(k, "OK");
		assertEquals("Good web", message());
		press(AlertDialog.BUTTON_POSITIVE);
		idleFor(300);
		assertEquals(2, k.riddle(1).controller.solved);
		assertNotNull(k.circuit.controller.getObjectWithId(70)); // must own 3: owned
		assertNull(k.circuit.controller.getObjectWithId(71)); // must own 3 and 999: not
		assertFalse(k.riddle(3).controller.isLocked());
	}

	@Test
	public void tagsAreReplaced() throws Exception {
		EngineKit k = open();
		// Expected [DATEMD5]: the MD5 of today's date as yyyy-MM-dd in UTF-8, written as 32 hex
		// digits. %032x restores the leading zeros that BigInteger drops. [PO] gives 10.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(day.getBytes("UTF-8"))));
		assertEquals("150 " + md5 + " 10", k.circuit.controller.replaceTags("[GAMEID] [DATEMD5] [PO]"));
	}

	@Test
	public void clickableImageZones() throws Exception {
		EngineKit k = open().show(2);
		k.riddleView().answer(0);
		assertEquals(ClickableImageAnswerActivity.class.getName(), nextStarted(k.engine).getComponent().getClassName());
		RiddleAnswer image = Settings.getInstance().currentAnswer;
		// (0.2, 0.3) hits the door only, (0.7, 0.8) hits the wall, and (0.5, 0.5) hits neither
		// zone.
		RiddleAnswer door = image.controller.getZones().get(0), wall = image.controller.getZones().get(1);
		assertTrue(door.controller.zoneRectsHit(new Point2D(0.2, 0.3)));
		assertFalse(wall.controller.zoneRectsHit(new Point2D(0.2, 0.3)));
		assertTrue(wall.controller.zoneRectsHit(new Point2D(0.7, 0.8))); // corners given in reverse
		assertFalse(door.controller.zoneRectsHit(new Point2D(0.5, 0.5)));
	}

	@Test
	public void unlockByLocationOpensTheZonesRiddle() throws Exception {
		EngineKit k = open().show(3);
		k.riddleView().answer(0);
		AnswerLocationUnlockActivity a = Robolectric.buildActivity(AnswerLocationUnlockActivity.class, nextStarted(k.engine)).setup().get();
		// the slide menu closed by a tap outside it opens again on the next slide
		android.widget.SeekBar sb = (android.widget.SeekBar) a.findViewById(Settings.getResourceId("jdp_seek"));
		// ACTION_OUTSIDE at 0,0 acts as a tap outside the dialog's window.
		android.view.MotionEvent outside = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
		// Starting to track and moving the bar to 100 opens the slide menu dialog.
		shadowOf(sb).getOnSeekBarChangeListener().onStartTrackingTouch(sb);
		sb.setProgress(100);
		AlertDialog menu = dialog();
		menu.onTouchEvent(outside);
		idle();
		assertFalse(menu.isShowing());
		shadowOf(sb).getOnSeekBarChangeListener().onStartTrackingTouch(sb);
		sb.setProgress(100);
		assertNotSame(menu, dialog());
		assertTrue(dialog().isShowing());
		// The first fix leaves riddle 4 locked. The second, 0.0101 degrees further north, falls in
		// the zone and shows its message.
		fix(a, 43.7000, 7.2700);
		assertTrue(k.riddle(4).controller.isLocked());
		fix(a, 43.7101, 7.2700);
		assertEquals("The tower", message());
		// a tap outside the found zone's message does not close it before its OK
		dialog().onTouchEvent(outside);
		idle();
		assertTrue(dialog().isShowing());
		press(AlertDialog.BUTTON_POSITIVE);
		idleFor(300);
		assertEquals(2, k.riddle(3).controller.solved);
		assertFalse(k.riddle(4).controller.isLocked());
	}

	@Test
	public void compassAnswerByLocation() throws Exception {
		EngineKit k = open();
		// Three 50 by 50 PNG files with these names are written before the compass screen is
		// built.
		k.png("compass.png", 50, 50);
		k.png("needle.png", 50, 50);
		k.png("needle2.png", 50, 50);
		k.show(4).riddleView().answer(0);
		AnswerLocationCompassActivity a = Robolectric.buildActivity(AnswerLocationCompassActivity.class, nextStarted(k.engine)).setup().get();
		click(a, "I am at the tower");
		assertEquals(Settings.getString("jdp_GpsNo"), message()); // no fix yet: no attempt used
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, Settings.getInstance().currentAnswer.controller.attempts);
		// This fix is 0.01 degrees north of the winning one below and out of range, so attempts
		// goes from 0 to 1.
		fix(a, 43.7300, 7.2800);
		click(a, "I am at the tower");
		assertEquals(Settings.getString("jdp_GpsNo"), message()); // out of range: a wrong answer
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, Settings.getInstance().currentAnswer.controller.attempts);
		// No click follows this fix: a fix in range wins on its own and shows the found message.
		fix(a, 43.7200, 7.2800);
		assertEquals("Here it is!", message());
		// The winning dialog belongs to the riddles screen, not to the compass activity that
		// finishes after it.
		assertSame(k.riddles, owner(dialog()));
		press(AlertDialog.BUTTON_POSITIVE);
		idleFor(300);
		assertTrue(a.isFinishing());
		assertEquals(2, k.riddle(4).controller.solved);
	}
}
