/*
 * Draws a fixed vertex list with texture coordinates as a triangle strip, bound to one texture.
 * Buffers are built once. Each render enables the client arrays, points them at the buffers, draws
 * and disables them again, so no array state stays on. Loading state and unloading are passed
 * through to the texture.
 */
package com.zalreto.gl;

import com.zalreto.gl.math.Float2;
import com.zalreto.gl.math.Float3;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TexturedMesh implements Renderable {

	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	private int vertexCount;
	private ITexture texture;
	private float opacity;
	
	public TexturedMesh(Float3[] vertices, Float2[] texCoords, ITexture texture) {
		vertexBuffer = BufferHelper.bufferFromFloats(vertices);
		texCoordBuffer = BufferHelper.bufferFromFloats(texCoords);
		vertexCount = vertices.length;
		this.texture = texture; 
		opacity = 1;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}
	
	@Override
	public void render(GL10 gl) {
		// Only alpha varies; the white color multiplier leaves texel colors unchanged.
		gl.glColor4f(1f,1f,1f,this.opacity );
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.getId());
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Clockwise winding is declared as front-facing for this mesh's vertex order.
		gl.glFrontFace(GL10.GL_CW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCount);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	public void close(GL10 gl) {
		this.texture.unload(gl);
	}

	public boolean isLoaded() {
		return this.texture.isLoaded();
	}

}
