package com.meldevex.cylinder;

import com.meldevex.opengl.Utils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * An open cylinder as gluCylinder builds it: along the z axis from 0 to height, its radius going
 * from base to top, cut into slices around and stacks along. The bound texture wraps once round
 * it.
 */
public class GlCylinder {
	private final int slices;
	private final int stacks;
	private final FloatBuffer vertices;
	private final FloatBuffer texCoords;
	private final FloatBuffer normals;

	public GlCylinder(float base, float top, float height, int slices,
			int stacks, boolean withTexture, boolean withNormals) {
		this.slices = slices;
		this.stacks = stacks;
		// One triangle strip a stack, two vertices for each of the slices + 1 edges.
		int count = stacks * (slices + 1) * 2;
		float[] v = new float[count * 3];
		float[] t = new float[count * 2];
		float[] n = new float[count * 3];
		// The side's slope tilts the normals of a cone, as in gluCylinder.
		float nz = (base - top) / height;
		float length = (float) Math.sqrt(1 + nz * nz);
		int k = 0;
		for (int j = 0; j < stacks; j++) {
			for (int i = 0; i <= slices; i++) {
				double angle = 2 * Math.PI * i / slices;
				float sin = (float) Math.sin(angle);
				float cos = (float) Math.cos(angle);
				for (int row = j; row <= j + 1; row++, k++) {
					float radius = base + (top - base) * row / stacks;
					v[k * 3] = radius * sin;
					v[k * 3 + 1] = radius * cos;
					v[k * 3 + 2] = height * row / stacks;
					n[k * 3] = sin / length;
					n[k * 3 + 1] = cos / length;
					n[k * 3 + 2] = nz / length;
					t[k * 2] = (float) i / slices;
					t[k * 2 + 1] = (float) row / stacks;
				}
			}
		}
		vertices = Utils.wrapDirect(v);
		texCoords = withTexture ? Utils.wrapDirect(t) : null;
		normals = withNormals ? Utils.wrapDirect(n) : null;
	}

	public void draw(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		if (texCoords != null) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		}
		if (normals != null) {
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, normals);
		}
		int strip = (slices + 1) * 2;
		for (int j = 0; j < stacks; j++) {
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, j * strip, strip);
		}
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
