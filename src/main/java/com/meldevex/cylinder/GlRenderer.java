/*
 * Draws a lit, textured cylinder that shows one of several face images, for a live wallpaper or a
 * GLSurfaceView. When the static first flag is set, onSurfaceCreated sets GL state and light 0. It
 * then runs checkTexture, which copies the bundled images into the cache directory on first run
 * and counts the face files for the saved template, and uploads one texture per counted face with
 * the filter chosen by sceneState. The face count, the selected face, the texture names,
 * sceneState and the cylinder mesh are static, so every renderer instance shares them. onDrawFrame
 * applies the lighting and blending switches, rotates by sceneState, draws, and advances the
 * rotation by elapsed time.
 */
package com.meldevex.cylinder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.meldevex.opengl.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlRenderer implements GLSurfaceView.Renderer, GLWallpaperService.Renderer {

	/**
	 * Set elsewhere to ask for the ad texture on the next frame; onDrawFrame calls LoadADTextures
	 * and then clears it.
	 */
	public boolean reload = false;

	public static final String TAG = "CYLINDER";

	/**
	 * Guards the GL setup in onSurfaceCreated. Each new renderer, drawing in a new GL context, sets it
	 * again; once false, later surfaces skip the upload and keep using the texture names already in
	 * texturesBuffer.
	 */
	public static boolean first = true;
	/**
	 * Number of existing face files found by checkTexture; it is also the size of texturesBuffer
	 * and the upper bound for setID.
	 */
	public static int counterImg = 0;
	/**
	 * Index into texturesBuffer of the face being drawn, kept in 0..counterImg-1 whenever
	 * counterImg is above zero.
	 */
	public static int setID = 0;
	/**
	 * GL texture names, one per counted face, where slot i holds face image i.
	 */
	static IntBuffer texturesBuffer;

	/**
	 * Steps to the next face and wraps around, so with counterImg 3 setID goes 0, 1, 2, 0; when
	 * counterImg is 0 it stays 0.
	 */
	public static void toggleDoubleTap() {
		setID++;
		if (setID >= counterImg)
			setID = 0;
		if (debug) {
			Log.e(TAG, "setID=" + setID);
		}
	}

	private static boolean debug = false;
	/**
	 * Time of the previous frame; it is zero until the first frame, so that frame adds no motion.
	 */
	private long lastMillis;

	private static final float[] lightAmb = new float[] { .5f, .5f, .5f, 1.0f };
	private static final float[] lightDif = new float[] { 1.0f, 1.0f, 1.0f,
			1.0f };
	/**
	 * A w of 1 makes light 0 a point light placed at z = 2 rather than a directional one.
	 */
	private static final float[] lightPos = new float[] { 0.0f, 0.0f, 2.0f,
			1.0f };

	private static final FloatBuffer lightAmbBfr = Utils.wrapDirect(lightAmb);
	private static final FloatBuffer lightDifBfr = Utils.wrapDirect(lightDif);
	private static final FloatBuffer lightPosBfr = Utils.wrapDirect(lightPos);

	private static GlCylinder cylinder = new GlCylinder(1, 1, 3, 32, 4, true,
			true);

	static final SceneState sceneState = new SceneState();

	private static GlPlane adPlane = new GlPlane(4.0f, 0.32f, true, true);

	private Context context;

	/**
	 * Setting first here makes each new renderer, which draws in its own context, redo the GL
	 * setup and texture upload.
	 */
	public GlRenderer(Context context) {
		this.context = context;
		first = true;
	}

	private IntBuffer adBuffer;
	private boolean loaded = false;

	/**
	 * Does anything only when the ad object, its adImg and its image are all non-null. Each call
	 * generates a fresh texture name and uploads the image with nearest filtering and clamped
	 * edges.
	 */
	private void LoadADTextures(GL10 gl) {
		if (Wallpaper.aAD != null && Wallpaper.aAD.adImg != null
				&& Wallpaper.aAD.getImage() != null) {

			gl.glEnable(GL10.GL_TEXTURE_2D);

			adBuffer = IntBuffer.allocate(1);
			gl.glGenTextures(1, adBuffer);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, adBuffer.get(0));
			gl.glTexParameterx(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE);
			Bitmap bm = Utils.getTextureFromBitmap(Wallpaper.aAD.getImage());
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bm, 0);
			// texImage2D has already handed the pixels to GL, so the bitmap can be freed.
			bm.recycle();
			loaded = true;

		}

	}

	/**
	 * @param ind
	 *            , image ID
	 */

	private void loadTexture(GL10 gl, int ind) {
		Bitmap texture = Utils.getTextureFromBitmapCache(context, ind);

		// When no image comes back, nothing is bound or uploaded and the texture name stays empty.
		if (texture != null) {

			// Filter 0 is nearest, 1 is linear, 2 is linear with mipmaps and clamped edges, and 3
			// is the same filtering with repeat wrapping and the second mipmap helper; any other
			// value uploads nothing.
			switch (sceneState.filter) {
			case 0:

				gl.glBindTexture(GL10.GL_TEXTURE_2D, texturesBuffer.get(ind));
				gl.glTexParameterx(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
						GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
						GL10.GL_CLAMP_TO_EDGE);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);

				break;

			case 1:

				gl.glBindTexture(GL10.GL_TEXTURE_2D, texturesBuffer.get(ind));
				gl.glTexParameterx(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
						GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
						GL10.GL_CLAMP_TO_EDGE);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);

				break;

			case 2:

				gl.glBindTexture(GL10.GL_TEXTURE_2D, texturesBuffer.get(ind));
				gl.glTexParameterx(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MIN_FILTER,
						GL10.GL_LINEAR_MIPMAP_NEAREST);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
						GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
						GL10.GL_CLAMP_TO_EDGE);
				Utils.generateMipmapsForBoundTexture(texture);

				break;

			case 3:

				gl.glBindTexture(GL10.GL_TEXTURE_2D, texturesBuffer.get(ind));
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MIN_FILTER,
						GL10.GL_LINEAR_MIPMAP_NEAREST);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MAG_FILTER,
						GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
						GL10.GL_REPEAT);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
						GL10.GL_REPEAT);
				Utils.generateMipmapsForBoundTexture2(texture);

				break;
			}

			// Freed after whichever branch ran, including an unmatched filter value.
			texture.recycle();
		}

	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		if (first) {
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glClearColor(0, 0, 0, 0);
			gl.glClearDepthf(1.0f);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glDepthFunc(GL10.GL_LEQUAL);

			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

			// This only picks back faces; onDrawFrame turns culling on and off.
			gl.glCullFace(GL10.GL_BACK);

			// Lights
			gl.glEnable(GL10.GL_LIGHT0);
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbBfr);
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDifBfr);
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosBfr);

			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			// Additive blending by source alpha, which only applies on frames where onDrawFrame
			// enables GL_BLEND.
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

			// Must run before the allocation below, since it sets counterImg.
			checkTexture();

			if (counterImg > 0) {
				gl.glEnable(GL10.GL_TEXTURE_2D);
				texturesBuffer = IntBuffer.allocate(counterImg);
				gl.glGenTextures(counterImg, texturesBuffer);
				for (int i = 0; i < counterImg; i++) {
					loadTexture(gl, i);

				}
			}
			// Cleared even when no face was found, so a recount needs a new renderer.
			first = false;
		}

	}

	/**
	 * Copies the bundled face images from raw resources into the cache dir.
	 */
	private void init() {

		// Copies imgCount[0] raw resources, Settings.bs[i], to FaceN.dat in the cache dir,
		// overwriting any earlier copy.
		for (int i = 0; i < Settings.imgCount[0]; i++) {
			File newLocation = new File(context.getCacheDir(), "Face" + i
					+ ".dat");
			InputStream fis = context.getResources().openRawResource(
					Settings.bs[i]);
			DataInputStream dis = new DataInputStream(fis);
			DataOutputStream dos = null;
			try {
				dos = new DataOutputStream(new FileOutputStream(newLocation,
						false));
				// read returns -1 at end of stream; shorter reads are written with only their byte
				// count.
				byte[] buff = new byte[8 * 1024];
				int numChars;
				while ((numChars = dis.read(buff, 0, buff.length)) != -1) {
					dos.write(buff, 0, numChars);
				}

			} catch (IOException e) {
				Log.e(TAG, "When writing file " + newLocation.getPath());
			} finally {
				try {
					dis.close();
					if (dos != null)
						dos.close();
				} catch (IOException e) {
					Log.e(TAG, "When closing files " + newLocation.getPath());
				}

			}
		}
	}

	/**
	 * Used both as the preferences file name and as the key inside it.
	 */
	private static final String KEYPROMPT = "CURRENT_TEMPLATEID";
	private int currentTemplateId;

	/**
	 * Returns -1 when no template id has been saved.
	 */
	private int readSetting() {

		SharedPreferences preferences = this.context.getSharedPreferences(
				KEYPROMPT, Context.MODE_PRIVATE);
		return preferences.getInt(KEYPROMPT, -1);
	}

	private void checkTexture() {
		if (Settings.initial) {
			init();
			Settings.initial = false;
		}

		currentTemplateId = readSetting();
		// Reset before counting, so the count reflects only the current template.
		counterImg = 0;

		int maxSizeImg = 10;
		if (currentTemplateId != -1) {
			// Template ids are 1-based, so id 2 reads imgCount[1]. Without a saved id, up to
			// 10 files are checked.
			maxSizeImg = Settings.imgCount[currentTemplateId - 1];
		}
		// Counts every existing file rather than stopping at the first gap; for example, Face0 and
		// Face2 give a count of 2.
		for (int i = 0; i < maxSizeImg; i++) {
			File pFile = new File(context.getCacheDir(), "Face" + i + ".dat");
			if (pFile.exists()) {
				counterImg++;
			}
		}
		// The face shown must be one of those counted.
		if (setID >= counterImg)
			setID = 0;

		if (debug) {
			Log.e(TAG, "checkTexture: counterImg=" + counterImg);
		}

		if (counterImg == 0) {
			// Shown from the main thread, so the GL thread goes on.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context,"Please click settings and choose your favorite cylinder face template first!",Toast.LENGTH_LONG).show();
				}
			});
			
		}
	}

	public void onDrawFrame(GL10 gl) {

		// Loading the identity each frame makes the translations below absolute, not cumulative.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		if (reload) {
			LoadADTextures(gl);
			reload = false;
		}

		if (loaded == true) {

			gl.glPushMatrix();
			gl.glTranslatef(0, -3.1f, -10.0f);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, adBuffer.get(0));
			gl.glPopMatrix();
		}

		if (sceneState.lighting) {
			gl.glEnable(GL10.GL_LIGHTING);
		} else {
			gl.glDisable(GL10.GL_LIGHTING);
		}

		// The context must be a Wallpaper here, or the cast throws. With blending on, culling is
		// disabled so the faces behind show through.
		if (sceneState.blending || ((Wallpaper) context).mBlending) {
			gl.glEnable(GL10.GL_BLEND);
			gl.glDisable(GL10.GL_CULL_FACE);
		} else {
			gl.glDisable(GL10.GL_BLEND);
			gl.glEnable(GL10.GL_CULL_FACE);
		}
		// Moves the model 5.5 units into the scene, inside the near 1 and far 100 planes set in
		// onSurfaceChanged.
		gl.glTranslatef(0, 0, -5.5f);
		sceneState.rotateModel(gl);

		gl.glColor4f(0.5F, 0.5F, 0.5F, 1.0F);

		if (texturesBuffer != null) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texturesBuffer.get(setID));
		} else {
			Log.e(TAG, "texturesBuffer == null");
		}
		
		// Culling is off for this draw whichever branch ran above, and two-sided lighting lights
		// the back faces as well.
		gl.glDisable(GL10.GL_CULL_FACE);

		gl.glLightModelx(GL10.GL_LIGHT_MODEL_TWO_SIDE, GL10.GL_TRUE);
		cylinder.draw(gl);

		// Motion scales with elapsed time: dxSpeed 0.05 over a 16 ms frame adds 0.8 to dx, after
		// which dampenSpeed receives the same delta.
		long currentMillis = System.currentTimeMillis();
		if (lastMillis != 0) {
			long delta = currentMillis - lastMillis;
			sceneState.dx += sceneState.dxSpeed * delta;
			sceneState.dy += sceneState.dySpeed * delta;
			sceneState.dampenSpeed(delta);
		}

		// Keep the cylinder slowly spinning once it has come to rest
		if (sceneState.isStop()) {
			// These fixed steps are added per frame, not per millisecond, so the idle spin rate
			// follows the frame rate.
			sceneState.dx += 1.0;
			sceneState.dy += 1.1;
		}

		lastMillis = currentMillis;

	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Clamping the height to 1 keeps the aspect division finite; a 1080 by 1920 surface gives
		// an aspect of 0.5625.
		if (height == 0) {
			height = 1;
		}

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 45.0f, ((float) width / height), 1f, 100f);
	}

}
