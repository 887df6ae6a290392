/*
 * Robolectric tests of loading and saving circuits. One installs a circuit XML, checks the data
 * and controller it yields, and compares the result with a namespace-aware SAX parse of the same
 * file. The other two play riddles through EngineKit, save, load again with Settings.loadCircuit,
 * and compare the restored state piece by piece. Settings.getInstance is shared, so the played
 * circuit and the stored progress are read from it after each step.
 */
package com.oblavan.base;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;

import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.gamelogic.CircuitController;
import com.oblavan.base.gamelogic.MapAnnotation;
import com.oblavan.base.gamelogic.UserParameter;
import com.oblavan.base.network.CircuitXMLHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A circuit XML becomes a live game, and a player's progress survives a save and a new load. */
@RunWith(RobolectricTestRunner.class)
public class CircuitDataTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Settings s = Settings.getInstance();

	@Test
	public void circuitXmlBecomesAGame() throws Exception {
		Circuit c = LibraryTest.install(app, "/circuits/demo.xml", 101);
		assertEquals("Demo circuit", c.title);
		assertEquals(0xff336699, c.topColor);
		assertArrayEquals(new String[] {"no coin", "one coin", "coins"}, c.customGoldTexts);
		assertEquals(5, c.fileDownloads.size());
		assertEquals("ann", c.f3Players.get(0).pseudo);
		// A name holding $ checks that getf2CreatedBy inserts it literally: String.replace takes
		// plain text, while a regex replacement would read $1 as a group reference.
		c.f2_user_name = "Cash$1";
		assertEquals(Settings.getString("jdp_GameBy").replace("%@", "Cash$1"), c.getf2CreatedBy());
		assertEquals(16, c.allObjects.size());
		assertEquals(6, c.allAnswers.size());

		CircuitController g = c.controller;
		assertEquals("[Gold, Map, Letter, Album, Compass]", titles(g.bagObjects));
		assertEquals(10, g.gold.value);
		assertEquals(2, g.map.ID);
		assertEquals(Arrays.asList("maps/map1.png"), g.offlineMaps);
		assertEquals("Tourist office", g.mapAnnotations.get(0).subTitle);
		// Object 20 holds one child before play; after the win in the next test, it holds two.
		assertEquals("[Photo 1]", titles(g.getObjectWithId(20).controller.childObjects));

		CircuitRiddle q11 = c.riddles.get(0), q12 = c.riddles.get(1);
		assertFalse(q11.controller.isLocked());
		assertTrue(q12.controller.isLocked());
		// The %@ placeholder stays in the stored question text, unreplaced.
		assertEquals("<p>Which animal spits water?</p>%@", q11.htmlQuestion);
		assertEquals(Arrays.asList("lion", "lions"), q11.answers.get(0).correctAnswers);
		assertEquals("[Tip 1]", titles(q11.tips));
		assertEquals("[5 coins, Church, Church, Photo 2]", titles(q11.rewards));
		assertEquals("", q12.htmlAnswer);
		assertEquals(Arrays.asList("Peter", "Paul", "Nicholas"), q12.answers.get(1).choices);
		assertTrue(q12.tips.isEmpty());

		// Android's parser fills localName: the same game, with the same object ids, comes out
		SAXParserFactory f = SAXParserFactory.newInstance();
		// With namespace awareness on, localName is filled for each element. Equal object ids and
		// an equal gold internalID show that both parse paths number objects alike.
		f.setNamespaceAware(true);
		XMLReader xr = f.newSAXParser().getXMLReader();
		CircuitXMLHandler h = new CircuitXMLHandler();
		xr.setContentHandler(h);
		xr.parse(new InputSource(getClass().getResourceAsStream("/circuits/demo.xml")));
		assertEquals(titles(g.bagObjects), titles(h.circuit.controller.bagObjects));
		assertEquals(c.allObjects.keySet(), h.circuit.allObjects.keySet());
		assertEquals(g.gold.internalID, h.circuit.controller.gold.internalID);

		// a required attribute missing: no circuit
		File dir = app.getFileStreamPath("circuit103");
		dir.mkdirs();
		// The broken file goes where loadCircuit looks for circuit 103: circuit.xml inside a
		// circuit103 folder of the app's files.
		try (FileWriter w = new FileWriter(new File(dir, "circuit.xml"))) {
			w.write("<circuit id=\"103\"><title>Broken</title></circuit>");
		}
		assertNull(s.loadCircuit(103, app));
	}

	@Test
	public void wonRiddleSurvivesSaveAndLoad() throws Exception {
		EngineKit k = new EngineKit().open("/circuits/demo.xml", 101);
		Circuit c = s.playedCircuit;
		// The typed reply "Lion " with a capital and a trailing space is accepted against lion, as
		// the solved state below shows.
		k.riddle(11).answers.get(0).controller.answerButtonClicked();
		((EditText) shadowOf(EngineKit.dialog()).getView()).setText("Lion ");
		EngineKit.press(AlertDialog.BUTTON_POSITIVE);
		EngineKit.press(AlertDialog.BUTTON_POSITIVE);
		EngineKit.idleFor(1000);
		// Solved 2 marks a win. Gold goes from 10 to 15 through the 5 coins reward, and the
		// Leaflet joins the end of the bag.
		assertEquals(2, k.riddle(11).controller.solved);
		assertEquals(15, c.controller.gold.value);
		assertEquals("[Gold, Map, Letter, Album, Compass, Leaflet]", titles(c.controller.bagObjects));
		c.controller.save();

		// Another circuit is installed before 101 is loaded again; assertNotSame confirms the load
		// built new objects.
		LibraryTest.install(app, "/circuits/unlock.xml", 102);
		Circuit again = s.loadCircuit(101, app);
		assertNotSame(c, again);
		CircuitController g = again.controller;
		assertEquals(2, g.getRiddleWithId(11).controller.solved);
		assertFalse(g.getRiddleWithId(12).controller.isLocked());
		assertTrue(g.getRiddleWithId(13).controller.isLocked());
		assertEquals(titles(c.controller.bagObjects), titles(g.bagObjects));
		assertEquals(titles(c.controller.hiddenObjects), titles(g.hiddenObjects));
		assertEquals(15, g.gold.value);
		// Links are rebuilt on load: object 1 resolves to the same gold instance, and the second
		// map annotation points at answer 121 of the new circuit.
		assertSame(g.getObjectWithId(1), g.gold);
		assertEquals("[Photo 1, Photo 2]", titles(g.getObjectWithId(20).controller.childObjects));
		assertEquals(annotations(c.controller.mapAnnotations), annotations(g.mapAnnotations));
		assertEquals(2, g.mapAnnotations.size());
		assertSame(again.allAnswers.get(121), g.mapAnnotations.get(1).answer);
		assertEquals(11, g.lastConcludedRiddle.ID);
	}

	@Test
	public void skippedRiddleAndUserParameterSurviveSaveAndLoad() throws Exception {
		EngineKit k = new EngineKit().open("/circuits/unlock.xml", 102);
		CircuitRiddle gate = k.riddle(1);
		gate.answers.get(0).controller.answerButtonClicked();
		((EditText) shadowOf(EngineKit.dialog()).getView()).setText("Ann");
		EngineKit.press(AlertDialog.BUTTON_POSITIVE);
		// Answering riddle 1 and then skipping it leaves solved at 1, unlike 2 for a win, and
		// still unlocks riddle 2.
		gate.controller.skipDialog();
		EngineKit.press(AlertDialog.BUTTON_POSITIVE);
		EngineKit.idleFor(1000);
		assertEquals(1, gate.controller.solved);
		assertFalse(k.riddle(2).controller.isLocked());
		s.savePlayedCircuit();

		// Two load and save rounds check that saving a reloaded circuit keeps value and value2,
		// rather than losing them on the second pass.
		for (int load = 0; load < 2; load++) {
			Circuit again = s.loadCircuit(102, app);
			assertEquals(1, again.controller.getRiddleWithId(1).controller.solved);
			assertFalse(again.controller.getRiddleWithId(2).controller.isLocked());
			UserParameter p = again.controller.getUserParameter("nickname");
			assertEquals("Ann", p.value);
			assertEquals("Ann", p.getEntryText());
			assertEquals("Player", p.value2);
			s.saveCircuit(again);
		}

		// progress kept in the old format, before value2 was saved, loads and saves whole
		Circuit old = s.loadCircuit(102, app);
		// The anonymous subclass writes only an int 0, name, value, param0 and type, without
		// value2. This stores progress in the older layout, which the next save and load must read
		// and rewrite whole.
		old.controller.parameters.set(0, new UserParameter() {
			{ name = "nickname"; value = "Ann"; param0 = ""; type = 0; }

			@Override
			public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
				out.writeInt(0);
				out.writeUTF(name);
				out.writeUTF(value);
				out.writeUTF(param0);
				out.writeInt(type);
			}
		});
		s.saveCircuit(old);
		s.saveCircuit(s.loadCircuit(102, app));
		Circuit again = s.loadCircuit(102, app);
		assertEquals(1, again.controller.getRiddleWithId(1).controller.solved);
		assertEquals("Ann", again.controller.getUserParameter("nickname").value);
	}

	/**
	 * Lists short titles in order, so comparing these strings checks both the objects and their
	 * order.
	 */
	private static String titles(List<BagObject> objects) {
		ArrayList<String> t = new ArrayList<String>();
		for (BagObject o : objects) t.add(o.shortTitle);
		return t.toString();
	}

	private static String annotations(List<MapAnnotation> list) {
		StringBuilder b = new StringBuilder();
		// Joins the fields of each annotation into one string, so two lists compare by content
		// rather than by instance.
		for (MapAnnotation a : list) b.append(a.latitude + "," + a.longitude + "," + a.title + "," + a.subTitle + "," + a.type + ";");
		return b.toString();
	}
}
