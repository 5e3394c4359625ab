package com.meldevex.cylinder;

import javax.microedition.khronos.opengles.GL10;

/**
 * How the cylinder is drawn and turned: the texture filter (0 nearest, 1 linear, 2 and 3
 * mipmapped), lighting and blending, the turn angles in degrees and their speeds in degrees per
 * millisecond.
 */
public class SceneState {
	/** Speeds keep this share of themselves over each millisecond. */
	private static final double DAMPING = 0.997;
	/** Below this a speed counts as stopped. */
	private static final float MIN_SPEED = 0.001f;

	public int filter = 1;
	public boolean lighting = true;
	public boolean blending = false;
	public float dx;
	public float dy;
	public float dxSpeed;
	public float dySpeed;

	/** Turns the model by dx about the y axis and by dy about the x axis. */
	public void rotateModel(GL10 gl) {
		gl.glRotatef(dx, 0, 1, 0);
		gl.glRotatef(dy, 1, 0, 0);
	}

	public void dampenSpeed(long deltaMillis) {
		dxSpeed = dampen(dxSpeed, deltaMillis);
		dySpeed = dampen(dySpeed, deltaMillis);
	}

	private static float dampen(float speed, long deltaMillis) {
		speed *= (float) Math.pow(DAMPING, deltaMillis);
		return Math.abs(speed) < MIN_SPEED ? 0 : speed;
	}

	public boolean isStop() {
		return dxSpeed == 0 && dySpeed == 0;
	}
}
