/*
 * Builds direct, native-order FloatBuffers positioned at 0, ready to be handed to GL, from plain
 * float arrays or from Float2/Float3 arrays flattened to floats.
 */
package com.zalreto.gl;

import com.zalreto.gl.math.Float2;
import com.zalreto.gl.math.Float3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BufferHelper {
	public static FloatBuffer bufferFromFloats(float[] a_vertices) {
		// float has 4 bytes.
		ByteBuffer vbb = ByteBuffer.allocateDirect(a_vertices.length * 4);
		// GL reads the raw bytes, so they must be in the device's native byte order.
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(a_vertices);
		// Rewinds the buffer after the put, so reading starts at the first float instead of the
		// end.
		vertexBuffer.position(0);
		return vertexBuffer;
	}

	public static FloatBuffer bufferFromFloats(Float2[] a_vertices) {
		return bufferFromFloats(Float2.flatten(a_vertices));
	}

	public static FloatBuffer bufferFromFloats(Float3[] a_vertices) {
		return bufferFromFloats(Float3.flatten(a_vertices));
	}
}
