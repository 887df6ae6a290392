package scratchhs;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import com.oblavan.base.*;
import com.oblavan.base.data.*;
import com.oblavan.base.components.riddles.*;
import com.oblavan.base.components.imagezoom.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import java.io.*;
import java.nio.file.*;
import java.time.Duration;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	Application app = RuntimeEnvironment.getApplication();
	Settings s = Settings.getInstance();
	@Before public void load() throws Exception {
		File dir = app.getFileStreamPath("circuit301"); File files = new File(dir, "files"); files.mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/screens/screens.xml")) { Files.copy(in, new File(dir, "circuit.xml").toPath(), StandardCopyOption.REPLACE_EXISTING); }
		for (String name : new String[] { "zone.png", "plan.png", "map.png", "frame.png" }) {
			try (FileOutputStream out = new FileOutputStream(new File(files, name))) { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out); }
		}
		s.playedCircuit = s.loadCircuit(301, app);
		System.out.println("PKG=" + AppManager.PACKAGE_BASE + " cam=" + AppManager.getInstance().isCameraAvailable());
	}
	@Test @Config(instrumentedPackages = { "com.oblavan.base.components.riddles.PuzzleAnswerActivity" })
	public void puzzle() {
		s.currentAnswer = s.playedCircuit.controller.getAnswerWithId(314);
		PuzzleAnswerActivity p = Robolectric.buildActivity(PuzzleAnswerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(p.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		System.out.println("finishing=" + p.isFinishing());
	}
	@Test public void provider() throws Exception {
		Uri file = Uri.parse("content://" + AppManager.PACKAGE_BASE + s.getFilesDirectory("zone.png"));
		assertEquals(200, BitmapFactory.decodeStream(app.getContentResolver().openInputStream(file)).getWidth());
		Bitmap b = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(Uri.parse("content://" + AppManager.PACKAGE_BASE + ".resources/jdp_videoplay.png")));
		System.out.println("res=" + b);
	}
	@Test public void zoom() {
		Intent i = new Intent(app, ImageZoomActivity.class).putExtra("imageUrlParams", new String[] { "map.png", "43.70", "7.26", "43.70", "7.27", "43.71", "7.27" });
		ImageZoomActivity z = Robolectric.buildActivity(ImageZoomActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		OfflineMapView v = (OfflineMapView) ((android.view.ViewGroup) z.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("children=" + v.getChildCount() + " w=" + v.getWidth() + " m=" + v.getMatrix());
	}
}
