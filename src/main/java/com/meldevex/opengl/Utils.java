package com.meldevex.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Buffers and textures for the GL renderers.
 */
public class Utils {

	/** A direct FloatBuffer in native order holding the values, positioned at 0. */
	public static FloatBuffer wrapDirect(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	/**
	 * A new bitmap with the picture scaled to sides that are powers of two, rounded up. The
	 * argument is never handed back, so the caller may recycle the result.
	 */
	public static Bitmap getTextureFromBitmap(Bitmap bitmap) {
		Bitmap texture = Bitmap.createBitmap(powerOfTwo(bitmap.getWidth()),
				powerOfTwo(bitmap.getHeight()), Bitmap.Config.ARGB_8888);
		new Canvas(texture).drawBitmap(bitmap, null,
				new Rect(0, 0, texture.getWidth(), texture.getHeight()),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return texture;
	}

	private static int powerOfTwo(int size) {
		int side = 1;
		while (side < size) {
			side <<= 1;
		}
		return side;
	}

	/**
	 * The texture for Face<ind>.dat in the cache dir, or null when that file is missing or not a
	 * picture.
	 */
	public static Bitmap getTextureFromBitmapCache(Context context, int ind) {
		Bitmap bitmap = BitmapFactory.decodeFile(new File(context.getCacheDir(),
				"Face" + ind + ".dat").getPath());
		if (bitmap == null) {
			return null;
		}
		Bitmap texture = getTextureFromBitmap(bitmap);
		bitmap.recycle();
		return texture;
	}

	/**
	 * Uploads the mip chain of the bound texture, halving the picture level by level down to 1x1.
	 */
	public static void generateMipmapsForBoundTexture(Bitmap texture) {
		Bitmap level = texture;
		int ind = 0;
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, ind, level, 0);
		while (level.getWidth() > 1 || level.getHeight() > 1) {
			Bitmap next = Bitmap.createScaledBitmap(level,
					Math.max(1, level.getWidth() / 2),
					Math.max(1, level.getHeight() / 2), true);
			if (level != texture) {
				level.recycle();
			}
			level = next;
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, ++ind, level, 0);
		}
		if (level != texture) {
			level.recycle();
		}
	}

	/** Lets GL build the mip chain of the bound texture from level 0. */
	public static void generateMipmapsForBoundTexture2(Bitmap texture) {
		GLES11.glTexParameteri(GL10.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP,
				GL10.GL_TRUE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);
	}
}
