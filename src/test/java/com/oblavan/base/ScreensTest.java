/*
 * Exercises the engine's answer, media, web and map screens on the circuit in screens/screens.xml,
 * opened as circuit 301. openEngine opens the engine through EngineKit and writes four 200×100
 * PNGs that the circuit's screens use. Each test then triggers the real caller (an answer's
 * controller, a static show or play method, or a broadcast), and follow takes the started intent,
 * builds that activity and waits. Views are found by type in the window's tree. The touch helpers
 * build multi-pointer MotionEvents and map bitmap coordinates through the view's image matrix, so
 * taps and gestures land on known image pixels whatever scale the view chose. Answers are read
 * from s.playedCircuit, so changes the screens make show in the same objects.
 */
package com.oblavan.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.oblavan.base.components.AudioPlayerActivity;
import com.oblavan.base.components.AudioView;
import com.oblavan.base.components.ImageViewerActivity;
import com.oblavan.base.components.MediaPlayerActivity;
import com.oblavan.base.components.WebViewActivity;
import com.oblavan.base.components.imagezoom.ImageZoomActivity;
import com.oblavan.base.components.imagezoom.LocationImageView;
import com.oblavan.base.components.imagezoom.OfflineMapView;
import com.oblavan.base.components.imagezoom.TouchImageView;
import com.oblavan.base.components.objects.OverlayCameraObjectActivity;
import com.oblavan.base.components.riddles.ClickableImageAnswerActivity;
import com.oblavan.base.components.riddles.DynPuzzleAnswerActivity;
import com.oblavan.base.components.riddles.PuzzleAnswerActivity;
import com.oblavan.base.data.RiddleAnswer;
import com.qualcomm.QCARSamples.VideoPlayback.VideoPlayback;

import common.utils.Misc;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The answer, media, web and map screens, each opened from its real caller on the circuit screens/screens.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	final Settings s = Settings.getInstance();
	EngineActivity engine;

	@org.junit.Before
	public void openEngine() throws Exception {
		EngineKit kit = new EngineKit().open("/screens/screens.xml", 301);
		engine = kit.engine;
		// Fixed 200×100 sizes give zones, taps and map positions known pixel coordinates.
		for (String name : new String[] { "zone.png", "plan.png", "map.png", "frame.png" })
			kit.png(name, 200, 100);
	}

	static void idle(long ms) {
		// idleFor moves the looper clock forward, running tasks posted with delays of up to ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	RiddleAnswer answer(int id) {
		return s.playedCircuit.controller.getAnswerWithId(id);
	}

	/** builds and shows the activity last started from 'from', checking its class **/
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		// The intent is removed from the queue, and its class is checked before the activity is
		// built from it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(type, intent).setup().get();
		// Runs work the new activity posts during its first 100 ms, such as layout follow-ups.
		idle(100);
		return a;
	}

	static <T extends View> ArrayList<T> find(View v, Class<T> type, ArrayList<T> found) {
		// A pre-order walk, so found keeps views in tree order; the Activity overload returns the
		// first and throws IndexOutOfBoundsException when none exists.
		if (type.isInstance(v))
			found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), type, found);
		return found;
	}

	static <T extends View> T find(Activity a, Class<T> type) {
		return find(a.getWindow().getDecorView(), type, new ArrayList<T>()).get(0);
	}

	/** a touch event with one pointer per (x, y) pair **/
	static MotionEvent ev(int action, float... xy) {
		// Values are read in pairs, so a trailing odd value is ignored; ev(ACTION_MOVE, 50, 100,
		// 250, 100) gives pointer 0 at (50, 100) and pointer 1 at (250, 100).
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		// Pressure and size are 1; meta state, precision, device, edge flags, source and flags are
		// all 0.
		return MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** taps the image at a fraction of the bitmap's size **/
	static void tap(TouchImageView image, float fx, float fy) {
		// For example, fx 0.25 and fy 0.5 on a 200×100 bitmap give bitmap point (50, 50), which
		// mapPoints converts to view coordinates.
		float[] pt = { fx * image.getDrawable().getIntrinsicWidth(), fy * image.getDrawable().getIntrinsicHeight() };
		image.getImageMatrix().mapPoints(pt);
		image.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, pt[0], pt[1]));
		image.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, pt[0], pt[1]));
		// Runs tasks posted up to 600 ms ahead, so delayed responses to the tap have happened
		// before the checks.
		idle(600);
	}

	static float[] values(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return v;
	}

	@Test
	public void clickableImageOkZoneAnswersRightAndKoZoneMarksRed() throws Exception {
		RiddleAnswer image = answer(311);
		image.controller.answerButtonClicked();
		ClickableImageAnswerActivity screen = follow(engine, ClickableImageAnswerActivity.class);
		TouchImageView view = find(screen, TouchImageView.class);

		// The left half of the image is a KO zone, so answer 312 must stay closed.
		tap(view, 0.25f, 0.5f);
		assertFalse(answer(312).controller.isOpened());

		tap(view, 0.75f, 0.5f);
		assertTrue(answer(313).controller.isOpened());
		// state holds one array per tap; each entry records the zone's answer ID and the tap
		// position as a fraction, here 0.75 across.
		JSONArray state = new JSONArray(image.controller.state);
		assertEquals(312, state.getJSONArray(0).getJSONObject(0).getInt("ID"));
		assertEquals(313, state.getJSONArray(1).getJSONObject(0).getInt("ID"));
		assertEquals(0.75, state.getJSONArray(1).getJSONObject(0).getDouble("x"), 0.01);

		// a tap outside the image does nothing
		view.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 1, 1));
		view.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 1, 1));
		idle(600);
		// The outside tap must leave the recorded state unchanged.
		assertEquals(state.toString(), image.controller.state);
	}

	@Test
	public void offlineMapGalleryPagesAndKeepsEachPageMatrix() {
		// Built without an intent, the gallery shows its two pages starting at "1 / 2".
		OfflineMapActivity maps = Robolectric.buildActivity(OfflineMapActivity.class).setup().get();
		idle(100);
		TextView status = (TextView) maps.findViewById(Settings.getResourceId("jdp_gallerystatus"));
		Button right = (Button) maps.findViewById(Settings.getResourceId("jdp_galleryrightbutton"));
		assertEquals("1 / 2", status.getText().toString());

		TouchImageView page = find(maps, TouchImageView.class);
		// A 60-pixel drag pans the first page; its matrix is saved to compare after paging away
		// and back.
		page.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
		page.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 160, 100));
		page.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 160, 100));
		float[] panned = values(page.getImageMatrix());

		right.performClick();
		idle(100);
		assertEquals("2 / 2", status.getText().toString());
		// the second page is a map: image, player marker and the circuit's annotation
		assertEquals(3, find(maps, OfflineMapView.class).getChildCount());

		right.performClick();
		idle(100);
		assertEquals("1 / 2", status.getText().toString());
		// Returning to page 1 must restore that page's panned matrix, not a freshly fitted one.
		assertArrayEquals(panned, values(find(maps, TouchImageView.class).getImageMatrix()), 0.01f);
	}

	@Test
	public void soundAndVideoStartOnTheirFileUrls() {
		// The content URI is the package base followed by the circuit file's absolute path.
		Uri sound = Uri.parse("content://" + AppManager.PACKAGE_BASE + s.getFilesDirectory("sound.mp3"));
		// the shadow player plays only the data source it knows
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(engine, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioPlayerActivity.playSound("sound.mp3");
		AudioPlayerActivity audio = follow(engine, AudioPlayerActivity.class);
		AudioView player = find(audio, AudioView.class);
		assertFalse(player.isPlaying());
		// The player starts only after the looper has run the posted start, so playback is checked
		// 1000 ms later.
		idle(1000);
		assertTrue(player.isPlaying());
		// the player plays on the earpiece (in-call mode); leaving it gives the device its normal mode back
		android.media.AudioManager am = (android.media.AudioManager) audio.getSystemService(android.content.Context.AUDIO_SERVICE);
		assertEquals(android.media.AudioManager.MODE_IN_CALL, am.getMode());
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(audio);
		assertEquals(android.media.AudioManager.MODE_NORMAL, am.getMode());

		// a riddle's sound is released when the next one starts, even one whose file is missing
		Misc.playSound(engine, "sound.mp3", false);
		// Misc keeps the current player in a static field, read here to hold on to the first one.
		MediaPlayer first = ReflectionHelpers.getStaticField(Misc.class, "soundMP");
		Misc.playSound(engine, "gone.mp3", false);
		// END is the state a released player reaches, so the first sound was released even though
		// "gone.mp3" does not exist.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

		String video = "content://" + AppManager.PACKAGE_BASE + s.getFilesDirectory("clip.mp4");
		MediaPlayerActivity.playMedia(video);
		MediaPlayerActivity media = follow(engine, MediaPlayerActivity.class);
		VideoView videoView = find(media, VideoView.class);
		// The VideoView must receive the same content URL that playMedia was given.
		assertEquals(video, shadowOf(videoView).getVideoURIString());
		assertTrue(videoView.isPlaying());
	}

	/** left open: closing a provider's stream needs java.io opened to Robolectric on Java 17 **/
	Bitmap open(String url) throws Exception {
		return BitmapFactory.decodeStream(engine.getContentResolver().openInputStream(Uri.parse(url)));
	}

	@Test
	public void providerOpensCircuitFilesAndTheBundledImagesOfTheHtmlHead() throws Exception {
		// A width of 200 shows that the provider served the PNG written for the circuit.
		assertEquals(200, open("content://" + AppManager.PACKAGE_BASE + s.getFilesDirectory("zone.png")).getWidth());

		// Every bundled image the HTML head refers to must come from the ".resources" authority
		// and decode, and there must be at least two.
		Matcher m = Pattern.compile("content://([^/']+)/(\\w+\\.png)").matcher(s.getHtmlHead(s.playedCircuit));
		int images = 0;
		while (m.find()) {
			assertEquals(AppManager.PACKAGE_BASE + ".resources", m.group(1));
			assertNotNull(m.group(2), open(m.group()));
			images++;
		}
		assertTrue(images >= 2);
		// The head must also append the pressed-button rule right after the button style.
		assertTrue(s.getHtmlHead(s.playedCircuit).contains(Settings.BUTTON_STYLE + "}\n.pressedbutton"));
	}

	@Test
	public void webPageOpensInTheApplication() {
		WebViewActivity.showUrl("http://127.0.0.1:9/comments");
		WebViewActivity web = follow(engine, WebViewActivity.class);
		// getLastLoadedUrl records the URL passed to loadUrl, showing that the page opened in the
		// app's own WebView.
		assertEquals("http://127.0.0.1:9/comments", shadowOf(find(web, android.webkit.WebView.class)).getLastLoadedUrl());
	}

	/** A camera whose shutter gives a real JPEG picture. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback is called, at once and with a 40×30 picture at quality 90;
			// the shutter and raw callbacks are ignored.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	@Test
	@Config(shadows = PictureCamera.class)
	public void cameraConfirmsAPictureIntoTheUserParamAnswer() throws Exception {
		// Registers camera 0 and marks the camera as available, so the answer opens the camera
		// screen.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		AppManager.getInstance().cameraAvailable = true;
		answer(317).controller.answerButtonClicked();
		OverlayCameraObjectActivity screen = follow(s.riddlesActivity, OverlayCameraObjectActivity.class);
		idle(1100);
		screen.takePicture();
		idle(100);

		// The picture goes to a viewer started for a result with request code 1, and the viewer's
		// result is fed back to the camera screen.
		ShadowActivity.IntentForResult viewer = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(1, viewer.requestCode);
		Activity confirm = Robolectric.buildActivity(ImageViewerActivity.class, viewer.intent).setup().get();
		// Clicks the first button of the viewer, which accepts the picture.
		find(confirm.getWindow().getDecorView(), Button.class, new ArrayList<Button>()).get(0).performClick();
		shadowOf(screen).receiveResult(viewer.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());

		// The accepted picture is written to userparams/selfie.png, answer 317 is not left open,
		// and the camera screen closes.
		assertTrue(s.getFilesDirectory("userparams/selfie.png").length() > 0);
		assertFalse(answer(317).controller.isOpened());
		assertTrue(screen.isFinishing());
	}

	@Test
	@Config(instrumentedPackages = { "com.oblavan.base.components.riddles.PuzzleAnswerActivity",
			"com.oblavan.base.components.riddles.DynPuzzleAnswerActivity" })
	public void puzzleAndArScreensOpenFromTheirAnswerTypes() {
		answer(314).controller.answerButtonClicked();
		PuzzleAnswerActivity puzzle = follow(engine, PuzzleAnswerActivity.class);
		// A positive width shows the cocos2d-x GL view was laid out.
		assertTrue(find(puzzle, Cocos2dxGLSurfaceView.class).getWidth() > 0);
		assertFalse(puzzle.isFinishing());

		answer(315).controller.answerButtonClicked();
		DynPuzzleAnswerActivity dyn = follow(engine, DynPuzzleAnswerActivity.class);
		Button validate = (Button) dyn.findViewById(Settings.getResourceId("jdp_c2dx_button0"));
		assertEquals(View.VISIBLE, validate.getVisibility());
		assertEquals(Settings.getString("jdp_Validate"), validate.getText().toString());
		// The answer-over broadcast for 315 must close the dynamic puzzle screen.
		ActivityReceiver.fireEvent(ActivityReceiver.ANSWER_OVER_INTENT, 315);
		idle(200);
		assertTrue(dyn.isFinishing());

		answer(316).controller.answerButtonClicked();
		// Answer 316 opens the AR video playback screen, which must stay open.
		assertFalse(follow(engine, VideoPlayback.class).isFinishing());
	}

	@Test
	public void imageZoomShowsAnImageOrAMapWithPlayerAndAnnotations() {
		ImageZoomActivity.showImage("plan.png");
		ImageZoomActivity zoom = follow(engine, ImageZoomActivity.class);
		TouchImageView image = find(zoom, TouchImageView.class);
		// A plain image puts only the image itself in the map view.
		assertEquals(1, find(zoom, OfflineMapView.class).getChildCount());
		float fit = values(image.getImageMatrix())[Matrix.MSCALE_X];
		image.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
		// The second pointer goes down at (200, 100); the move spreads the pointers from 100 px
		// apart to 200 px (250 − 50), so the scale must double from the fit.
		image.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		image.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		assertEquals(2 * fit, values(image.getImageMatrix())[Matrix.MSCALE_X], 0.01f);

		// The image name is followed by latitude and longitude pairs for the map.
		ImageZoomActivity.showImage(new String[] { "map.png", "43.70", "7.26", "43.70", "7.27", "43.71", "7.27" });
		ImageZoomActivity map = follow(engine, ImageZoomActivity.class);
		OfflineMapView mapView = find(map, OfflineMapView.class);
		ArrayList<LocationImageView> annotations = find(mapView, LocationImageView.class, new ArrayList<LocationImageView>());
		assertEquals(1, annotations.size());
		// the fountain stands at the centre of the 200x100 map from the first display
		standsAt(annotations.get(0), find(map, TouchImageView.class), 100, 50);
		// If the given points span latitudes 43.70 to 43.71 and longitudes 7.26 to 7.27, then
		// 7.2625 lies a quarter across 200 px (50) and 43.7075 a quarter down from 43.71 over 100
		// px (25).
		EngineKit.fix(map, 43.7075, 7.2625);
		// the player a quarter from the left and from the top
		standsAt(mapView.getChildAt(1), find(map, TouchImageView.class), 50, 25);
	}

	/** marker is centred on the image's pixel x, y **/
	static void standsAt(View marker, TouchImageView image, float x, float y) {
		float[] expected = { x, y };
		// Maps the image pixel to view coordinates through the current image matrix.
		image.getImageMatrix().mapPoints(expected);
		ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) marker.getLayoutParams();
		// The marker's centre is its margin plus half its size; a 2-pixel tolerance covers
		// rounding.
		assertEquals(expected[0], at.leftMargin + marker.getWidth() / 2f, 2);
		assertEquals(expected[1], at.topMargin + marker.getHeight() / 2f, 2);
	}
}
