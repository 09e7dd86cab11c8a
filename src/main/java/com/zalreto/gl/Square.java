/*
 * A textured quad spanning -1..1 in x and y at z = 0, drawn as a four-vertex triangle strip.
 */
package com.zalreto.gl;

import com.zalreto.gl.math.Float2;
import com.zalreto.gl.math.Float3;

import javax.microedition.khronos.opengles.GL10;

public class Square implements Renderable {
	private TexturedMesh mesh;

	public Square(ITexture texture) {
		// Strip order is bottom-left, top-left, bottom-right, top-right, which forms two triangles
		// covering the quad.
		Float3[] vertices = new Float3[] { new Float3( -1, -1, 0f), new Float3( -1, 1, 0), new Float3( 1, -1, 0), new Float3( 1, 1, 0), };
		// V runs against y: the top vertices (y = 1) get v = 0, so bitmap row 0, uploaded first,
		// appears at the top.
		Float2[] texCoords = new Float2[] { new Float2( 0, 1), new Float2( 0, 0), new Float2( 1, 1), new Float2( 1, 0), };
		mesh = new TexturedMesh(vertices, texCoords, texture);
	}

	public void setOpacity(float opacity) {
		mesh.setOpacity(opacity);
	}
	
	@Override
	public void render(GL10 gl) {		
		mesh.render(gl);
	}

	public void close(GL10 gl) {
		mesh.close(gl);
	}

	public boolean isLoaded() {
		return mesh.isLoaded();
	}

}
