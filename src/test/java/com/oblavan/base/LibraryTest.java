/*
 * Robolectric tests of how Settings keeps its library of circuits. It reads bundled starting
 * circuits from an asset plist, tracks owned and downloaded circuits by id, and converts data
 * files saved under an older package name. Settings is a shared singleton, so each s.load() acts
 * as a fresh start that reads whatever earlier steps saved. The helpers install circuits the way a
 * download leaves them, build a context whose assets come from a zip written at run time, and
 * serialize objects with their class names rewritten.
 */
package com.oblavan.base;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.oblavan.base.data.ApplicationData;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.ObjectStreamField;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

/** The library of owned circuits kept by Settings across starts, and the old-package files. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Settings s = Settings.getInstance();

	/** puts a circuit of the test resources where a download leaves it and parses it as the engine does */
	static Circuit install(Application app, String resource, int id) throws Exception {
		// Uses the same directory layout as EngineKit.open; reParseXML(false) parses the copied
		// XML without touching the network.
		File dir = app.getFileStreamPath("circuit" + id);
		new File(dir, "files").mkdirs();
		try (InputStream in = LibraryTest.class.getResourceAsStream(resource)) {
			Files.copy(in, new File(dir, "circuit.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		CircuitDownloader cd = new CircuitDownloader(app, id, 0, -1);
		cd.reParseXML(false);
		return cd.getCircuit();
	}

	@Test
	public void libraryKeepsOwnedCircuitsAcrossStarts() throws Exception {
		// bundled: the demo circuit as owned only, the unlock circuit as downloaded
		s.applicationContext = withStartingCircuits("<dict><key>xml</key><string><![CDATA[" + text("/circuits/demo.xml")
				+ "]]></string><key>downloaded</key><false/></dict><dict><key>xml</key><string><![CDATA["
				+ text("/circuits/unlock.xml") + "]]></string></dict>");
		// The first entry is marked downloaded false and loads as owned only; the second has no
		// such key and loads as owned and downloaded.
		s.load();
		assertEquals(Arrays.asList(101, 102), s.applicationData.circuitIDs);
		assertFalse(s.isCircuitOwnedAndDownloaded(101));
		assertTrue(s.isCircuitOwnedAndDownloaded(102));

		s.circuitDownloaded(install(app, "/circuits/demo.xml", 101));
		CircuitShort other = new CircuitShort();
		other.ID = 555;
		other.title = "Owned only";
		s.circuitOwned(other);
		// Owning 555 twice still leaves it in the id list only once.
		s.circuitOwned(other);
		Circuit played = install(app, "/circuits/unlock.xml", 102);
		played.controller.getRiddleWithId(1).controller.solved = 1;
		// Saving the circuit lets the next load read riddle 1's solved value back.
		s.saveCircuit(played);

		s.load();
		assertEquals(1, s.loadCircuit(102, app).controller.getRiddleWithId(1).controller.solved);
		assertEquals(Arrays.asList(101, 102, 555), s.applicationData.circuitIDs);
		assertEquals("Demo circuit", s.GetCircuitShort(101).title);
		assertEquals("Owned only", s.GetCircuitShort(555).title);
		assertTrue(s.isCircuitOwnedAndDownloaded(101));
		assertFalse(s.isCircuitOwnedAndDownloaded(555));
		assertEquals(3, s.getLibraryShortCircuits().size());

		// Deleting removes the circuit's directory and its short record. The next load adds the
		// bundled 101 back at the end, so the order becomes 102, 555, 101.
		s.deleteCircuit(101);
		assertFalse(app.getFileStreamPath("circuit101").exists());
		assertFalse(s.canRestoreCircuit(101));
		assertNull(s.GetCircuitShort(101));
		// the bundled circuit comes back at the next start, owned but not downloaded
		s.load();
		assertEquals(Arrays.asList(102, 555, 101), s.applicationData.circuitIDs);
		assertFalse(s.isCircuitOwnedAndDownloaded(101));

		// a lost short file and a bad bundled circuit leave the owned list as it is
		new File(app.getFilesDir(), "basecircuitshort555.data").delete();
		// A deleted short file and an unparseable bundled entry leave the id list as it was, but
		// 555 has no short record any more.
		s.applicationContext = withStartingCircuits("<dict><key>xml</key><string>not a circuit</string></dict>");
		s.load();
		assertEquals(Arrays.asList(102, 555, 101), s.applicationData.circuitIDs);
		assertNull(s.GetCircuitShort(555));
	}

	@Test
	public void oldPackageFilesAreConvertedOnce() throws Exception {
		ApplicationData data = new ApplicationData();
		// The data is built with the current classes; writeOld then stores it under the old
		// package name.
		data.circuitIDs.add(77);
		CircuitShort shortOld = new CircuitShort();
		shortOld.ID = 77;
		shortOld.title = "Old game";
		File settings = new File(app.getFilesDir(), "settings.data");
		File circuitShort = new File(app.getFilesDir(), "circuitshort77.data");
		writeOld(settings, data);
		writeOld(circuitShort, shortOld);
		// ISO-8859-1 maps every byte to one character, so the old class name can be searched in
		// the binary stream.
		assertTrue(new String(Files.readAllBytes(settings.toPath()), "ISO-8859-1").contains("com.oblavan.jeudepiste.data.ApplicationData"));

		// Two loads: the first converts and deletes the old files, and the second shows the
		// converted data was saved in the new files.
		for (int start = 0; start < 2; start++) {
			s.load();
			assertTrue(s.isCircuitOwned(77));
			assertEquals("Old game", s.GetCircuitShort(77).title);
			assertFalse(settings.exists());
			assertFalse(circuitShort.exists());
		}
	}

	/** a context whose assets hold a jdp_startingcircuits.plist with these circuit entries */
	private Context withStartingCircuits(String entries) throws Exception {
		// The zip stands in for a package file: its assets/ entry is read by an AssetManager built
		// and pointed at it through reflection. Only getAssets is overridden in the wrapper.
		File apk = new File(app.getCacheDir(), "startingcircuits.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
			z.putNextEntry(new ZipEntry("assets/jdp_startingcircuits.plist"));
			z.write(("<plist version=\"1.0\"><dict><key>Circuits</key><array>" + entries + "</array></dict></plist>").getBytes("UTF-8"));
		}
		final AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		return new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	/**
	 * Reads the whole resource as UTF-8 text for inlining into the plist's CDATA.
	 */
	private static String text(String resource) throws IOException {
		try (InputStream in = LibraryTest.class.getResourceAsStream(resource)) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** serializes as the app did when its data classes lived in com.oblavan.jeudepiste.data */
	private static void writeOld(File f, Object o) throws IOException {
		// Descriptors outside com.oblavan.base.data are written normally. The app's own are
		// written by hand: renamed class, the same serialVersionUID, the SC_SERIALIZABLE flag,
		// then each field's type code and name.
		try (OutputStream fo = new FileOutputStream(f); ObjectOutputStream out = new ObjectOutputStream(fo) {
			@Override
			protected void writeClassDescriptor(ObjectStreamClass d) throws IOException {
				if (!d.getName().startsWith("com.oblavan.base.data.")) {
					super.writeClassDescriptor(d);
					return;
				}
				writeUTF(d.getName().replace("com.oblavan.base.data.", "com.oblavan.jeudepiste.data."));
				writeLong(d.getSerialVersionUID());
				writeByte(ObjectStreamConstants.SC_SERIALIZABLE);
				ObjectStreamField[] fields = d.getFields();
				writeShort(fields.length);
				for (ObjectStreamField field : fields) {
					writeByte(field.getTypeCode());
					writeUTF(field.getName());
					// Object fields also carry their type string, written with writeObject as the
					// stream format expects.
					if (!field.isPrimitive()) writeObject(field.getTypeString());
				}
			}
		}) {
			out.writeObject(o);
		}
	}
}
