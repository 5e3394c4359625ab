package com.meldevex.cylinder;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: a GlRenderer drawing the cylinder, turned by drags and flings, with the next
 * face on a double tap.
 */
public class Wallpaper extends GLWallpaperService {

	/** Degrees the cylinder turns for each pixel that the finger moves. */
	private static final float TOUCH_SCALE = 0.1f;

	public boolean mBlending = false;

	/** The wallpaper's banner, once fetched. */
	public static AD aAD;

	/** A banner: the picture's address and the picture fetched from it, null when that failed. */
	public static class AD {
		public final String adImg;
		private final Bitmap image;

		public AD(String adImg, Bitmap image) {
			this.adImg = adImg;
			this.image = image;
		}

		public Bitmap getImage() {
			return image;
		}
	}

	@Override
	public Engine onCreateEngine() {
		return new CylinderEngine();
	}

	class CylinderEngine extends GLEngine {
		final GlRenderer renderer = new GlRenderer(Wallpaper.this);
		private GestureDetector gestureDetector;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setRenderer(renderer);
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			setTouchEventsEnabled(true);
			gestureDetector = new GestureDetector(Wallpaper.this,
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {
							// The drag's mean speed so far, in pixels per millisecond.
							float millis = Math.max(1, e2.getEventTime() - e1.getEventTime());
							spin((e2.getX() - e1.getX()) / millis,
									(e2.getY() - e1.getY()) / millis);
							return true;
						}

						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2,
								float velocityX, float velocityY) {
							spin(velocityX / 1000, velocityY / 1000);
							return true;
						}

						@Override
						public boolean onDoubleTap(MotionEvent e) {
							GlRenderer.toggleDoubleTap();
							return true;
						}
					});
			new Thread(new Runnable() {
				@Override
				public void run() {
					aAD = new AD(MMIconPreferenceScreen.imageUrl,
							MMIconPreferenceScreen.getBitmapFromURL(MMIconPreferenceScreen.imageUrl));
					renderer.reload = true;
				}
			}).start();
		}

		/** Sets the cylinder's speeds from the finger's, in pixels per millisecond. */
		private void spin(float pixelsX, float pixelsY) {
			GlRenderer.sceneState.dxSpeed = pixelsX * TOUCH_SCALE;
			GlRenderer.sceneState.dySpeed = pixelsY * TOUCH_SCALE;
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			gestureDetector.onTouchEvent(event);
		}
	}
}
