package com.meldevex.cylinder;

import com.meldevex.opengl.Utils;

import java.nio.FloatBuffer;

/**
 * A width x height rectangle centred on the origin in the xy plane, facing +z, as one triangle
 * strip; the texture's top row at its top edge.
 */
public class GlPlane {
	private final FloatBuffer vertices;
	private final FloatBuffer texCoords;
	private final FloatBuffer normals;

	public GlPlane(float width, float height, boolean withTexture,
			boolean withNormals) {
		float x = width / 2;
		float y = height / 2;
		vertices = Utils.wrapDirect(new float[] { -x, -y, 0, x, -y, 0, -x, y, 0,
				x, y, 0 });
		texCoords = withTexture ? Utils.wrapDirect(new float[] { 0, 1, 1, 1, 0,
				0, 1, 0 }) : null;
		normals = withNormals ? Utils.wrapDirect(new float[] { 0, 0, 1, 0, 0, 1,
				0, 0, 1, 0, 0, 1 }) : null;
	}
}
