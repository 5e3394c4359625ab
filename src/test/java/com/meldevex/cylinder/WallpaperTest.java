/*
 * Runs the wallpaper's engine and GlRenderer under Robolectric against a GL10 proxy that records
 * each call as text, so the tests assert on call counts and arguments. The tests cover texture
 * loading for each face set, the cylinder's strips, the GL thread's life, drag and fling speeds
 * with damping, double-tap face changes and the banner upload. reset() puts the static state of
 * GlRenderer and Settings back before each test, because that state outlives any single engine. A
 * face set is chosen by writing its number under CURRENT_TEMPLATEID.
 */
package com.meldevex.cylinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	/** The GL calls, each as its name and its number arguments. */
	private final List<String> calls = new ArrayList<>();
	/** Stands in for the GL thread's GL10: records the calls and names textures 1, 2, 3... */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> {
				StringBuilder call = new StringBuilder(method.getName());
				for (Object arg : args == null ? new Object[0] : args) {
					// For example, glBindTexture(GL_TEXTURE_2D, 4) is recorded as "glBindTexture
					// 3553 4", and any buffer or other object argument shows as "*".
					call.append(' ').append(arg instanceof Number ? arg : "*");
				}
				calls.add(call.toString());
				if (method.getName().equals("glGenTextures")) {
					// Names 1 to n are written at indexes 0 to n - 1 with absolute puts, which
					// leave the buffer's position untouched.
					for (int i = 0; i < (int) args[0]; i++) {
						((IntBuffer) args[1]).put(i, i + 1);
					}
				}
				return null;
			});
	private Wallpaper wallpaper;
	/**
	 * This is the static scene object the renderer itself reads, so writes here reach it directly.
	 */
	private SceneState scene = GlRenderer.sceneState;

	@Before
	public void reset() {
		// first is set to true so that the next onSurfaceCreated loads textures, as the first
		// tests expect.
		GlRenderer.first = true;
		Settings.initial = true;
		GlRenderer.setID = 0;
		scene.dx = scene.dy = scene.dxSpeed = scene.dySpeed = 0;
		wallpaper = Robolectric.setupService(Wallpaper.class);
	}

	private Wallpaper.CylinderEngine startEngine() {
		// onCreateEngine is called directly, not through a wallpaper connection, so onCreate must
		// be called by hand; it sets the renderer, which starts a GL thread.
		Wallpaper.CylinderEngine engine = (Wallpaper.CylinderEngine) wallpaper.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		return engine;
	}

	private void storeSet(int set) {
		wallpaper.getSharedPreferences("CURRENT_TEMPLATEID", 0).edit()
				.putInt("CURRENT_TEMPLATEID", set).commit();
	}

	private void touch(Wallpaper.CylinderEngine engine, long downTime, long time, int action, float x) {
		// The pointer is at (x, 100) with meta state 0; because only x varies, any spin lands in
		// dxSpeed.
		engine.onTouchEvent(MotionEvent.obtain(downTime, time, action, x, 100, 0));
	}

	private long count(String call) {
		// Only exact matches count, arguments included.
		return calls.stream().filter(call::equals).count();
	}

	@Test
	public void firstSurfaceLoadsOneTextureAFaceAndFramesDrawTheCylinder() throws Exception {
		GlRenderer renderer = startEngine().renderer;
		renderer.onSurfaceCreated(gl, null);
		for (int i = 0; i < 20; i++) {
			assertArrayEquals(Files.readAllBytes(Paths.get(String.format("src/main/res/raw/bsface%02d.jpg", i + 1))),
					Files.readAllBytes(new File(wallpaper.getCacheDir(), "Face" + i + ".dat").toPath()));
		}
		// The default set copies 20 pictures to the cache but counts 10 faces, and each of the 10
		// gets a texture and a filter.
		assertEquals(10, GlRenderer.counterImg);
		assertEquals(1, count("glGenTextures 10 *"));
		// Filter 1: linear.
		assertEquals(10, count("glTexParameterx 3553 10240 9729"));

		calls.clear();
		GlRenderer.setID = 3;
		renderer.onDrawFrame(gl);
		// Because the proxy names textures 1, 2, 3..., setID 3 binds name 4.
		assertEquals(1, count("glBindTexture 3553 4"));
		// Four stacks, a strip of 66 vertices each.
		assertEquals(4, calls.stream().filter(call -> call.matches("glDrawArrays 5 \\d+ 66")).count());

		// A stored set counts its own faces; filter 0: nearest.
		storeSet(3);
		scene.filter = 0;
		GlRenderer.first = true;
		calls.clear();
		renderer.onSurfaceCreated(gl, null);
		// Puts the linear filter back at once, because sceneState is static and later tests share
		// it.
		scene.filter = 1;
		assertEquals(9, GlRenderer.counterImg);
		assertEquals(9, count("glTexParameterx 3553 10240 9728"));
	}

	private static long glThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().startsWith("GLThread")).count();
	}

	@Test
	public void engineRunsAGlThreadThatPausesWhileHiddenAndEndsOnDestroy() throws Exception {
		long before = glThreads();
		Wallpaper.CylinderEngine engine = startEngine();
		// setRenderer started exactly one new thread named GLThread.
		assertEquals(before + 1, glThreads());
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		engine.onDestroy();
		// onDestroy ends the GL thread asynchronously, so the count is polled for up to about 1 s.
		for (int wait = 0; wait < 100 && glThreads() > before; wait++) {
			Thread.sleep(10);
		}
		assertEquals(before, glThreads());
	}

	@Test
	public void flingSpinsTheCylinderThenItSlowsToAGentleTurn() throws Exception {
		Wallpaper.CylinderEngine engine = startEngine();
		long t = SystemClock.uptimeMillis();
		touch(engine, t, t, MotionEvent.ACTION_DOWN, 100);
		touch(engine, t, t + 10, MotionEvent.ACTION_MOVE, 200);
		// onScroll measures from the down event, so (200 - 100) px / 10 ms = 10 px/ms, times
		// TOUCH_SCALE 0.1, gives a dxSpeed of 1 degree per millisecond.
		float dragSpeed = scene.dxSpeed;
		assertTrue(dragSpeed > 0);
		touch(engine, t, t + 20, MotionEvent.ACTION_UP, 300);
		float speed = scene.dxSpeed;
		// Lifting the finger is a fling, whose velocity comes from the gesture detector rather
		// than from the mean speed of the drag.
		assertTrue(speed > 0 && speed != dragSpeed);
		assertEquals(0, scene.dySpeed, 0);

		engine.renderer.onDrawFrame(gl);
		Thread.sleep(25);
		engine.renderer.onDrawFrame(gl);
		// The second frame advanced dx by the time elapsed over the 25 ms sleep, at least 20 ms at
		// the fling speed, and damped that speed.
		assertTrue(scene.dx >= speed * 20);
		assertTrue(scene.dxSpeed < speed);
		float dx = scene.dx;
		calls.clear();
		engine.renderer.onDrawFrame(gl);
		assertEquals(1, count("glRotatef " + dx + " 0.0 1.0 0.0"));

		// 0.997^5000 is about 3e-7, so any speed below about 3300 degrees per millisecond falls
		// under MIN_SPEED 0.001 and is set to 0.
		scene.dampenSpeed(5000);
		assertTrue(scene.isStop());
		dx = scene.dx;
		engine.renderer.onDrawFrame(gl);
		// Even when stopped, a frame still turns dx by 1 degree: this is the gentle turn in the
		// test's name.
		assertEquals(dx + 1, scene.dx, 1e-3);
	}

	@Test
	public void doubleTapTurnsToTheNextFaceAndWraps() {
		Wallpaper.CylinderEngine engine = startEngine();
		// With two faces, the next face after 0 is 1, and after 1 it wraps back to 0.
		GlRenderer.counterImg = 2;
		for (int expected : new int[] { 1, 0 }) {
			long t = SystemClock.uptimeMillis();
			touch(engine, t, t, MotionEvent.ACTION_DOWN, 100);
			touch(engine, t, t + 50, MotionEvent.ACTION_UP, 100);
			// The second tap comes 150 ms after the first, inside the platform's double-tap
			// timeout.
			touch(engine, t + 150, t + 150, MotionEvent.ACTION_DOWN, 100);
			touch(engine, t + 150, t + 200, MotionEvent.ACTION_UP, 100);
			assertEquals(expected, GlRenderer.setID);
			// The 1 s gap keeps the next pair's first tap from pairing with this pair's second
			// tap.
			SystemClock.sleep(1000);
		}
	}

	@Test
	public void storedSetWithoutFacesAsksToChooseATemplateAndTheGlThreadDrawsOn() throws Exception {
		Settings.initial = false;
		storeSet(2);
		GlRenderer renderer = startEngine().renderer;
		// A separate daemon thread, joined for up to 5 s, shows that setup and one frame return
		// even when set 2 has no faces, and a hang cannot keep the JVM alive.
		Thread glThread = new Thread(() -> {
			renderer.onSurfaceCreated(gl, null);
			renderer.onDrawFrame(gl);
		});
		glThread.setDaemon(true);
		glThread.start();
		glThread.join(5000);
		assertFalse(glThread.isAlive());
		// The frame still drew the cylinder, with one strip starting at vertex 0.
		assertEquals(1, count("glDrawArrays 5 0 66"));
		// The prompt reaches the main looper, so it shows only after idle().
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please click settings and choose your favorite cylinder face template first!",
				ShadowToast.getTextOfLatestToast());
		assertEquals(0, GlRenderer.counterImg);
	}

	@Test
	public void aNewEngineSetsUpItsOwnContextAndShowsAFaceOfTheNewSet() {
		startEngine().renderer.onSurfaceCreated(gl, null);
		GlRenderer.setID = 9;
		// Set 3, chosen since, has 9 faces.
		storeSet(3);
		calls.clear();
		GlRenderer renderer = startEngine().renderer;
		renderer.onSurfaceCreated(gl, null);
		// In the new context, GL_LIGHT0 (16384) is enabled exactly once and the 9 faces get their
		// textures in one call.
		assertEquals(1, count("glEnable 16384"));
		assertEquals(1, count("glGenTextures 9 *"));
		calls.clear();
		renderer.onDrawFrame(gl);
		// setID 9 is past the new set's faces 0 to 8, yet the frame binds texture name 1, the
		// first face.
		assertEquals(1, count("glBindTexture 3553 1"));
	}

	@Test
	public void fetchedBannerIsUploadedOnTheNextFrame() throws Exception {
		HttpServer server = PictureServer.start(100, 20);
		// The banner's address reaches this server through the HTTP proxy setting.
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			GlRenderer renderer = startEngine().renderer;
			// The engine's own thread fetches the banner through the proxy and then sets reload,
			// which is polled for up to about 5 s.
			for (int wait = 0; wait < 500 && !renderer.reload; wait++) {
				Thread.sleep(10);
			}
			assertEquals(MMIconPreferenceScreen.imageUrl, Wallpaper.aAD.adImg);
			// The 100 x 20 picture arrives 320 pixels wide.
			assertEquals(320, Wallpaper.aAD.getImage().getWidth());
			renderer.onDrawFrame(gl);
			// The next frame uploads the banner as one new texture and clears reload.
			assertEquals(1, count("glGenTextures 1 *"));
			assertFalse(renderer.reload);
		} finally {
			System.setProperty("http.proxyPort", "9");
			server.stop(0);
		}
	}
}
