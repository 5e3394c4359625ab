package com.meldevex.cylinder;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper service whose engines draw with a Renderer on a GL thread, through a GLSurfaceView
 * that works on the engine's own surface.
 */
public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer extends GLSurfaceView.Renderer {
	}

	public class GLEngine extends Engine {
		private EngineSurfaceView surfaceView;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			surfaceView = new EngineSurfaceView(GLWallpaperService.this);
			// Texture names stay valid while the wallpaper is hidden (see GlRenderer.first).
			surfaceView.setPreserveEGLContextOnPause(true);
		}

		public void setRenderer(Renderer renderer) {
			surfaceView.setRenderer(renderer);
		}

		public void setRenderMode(int renderMode) {
			surfaceView.setRenderMode(renderMode);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible) {
				surfaceView.onResume();
			} else {
				surfaceView.onPause();
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			surfaceView.onDestroy();
		}

		/** Its surface callbacks come from, and its GL thread draws on, the engine's surface. */
		private class EngineSurfaceView extends GLSurfaceView {
			EngineSurfaceView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			/** Ends the GL thread. */
			void onDestroy() {
				super.onDetachedFromWindow();
			}
		}
	}
}
