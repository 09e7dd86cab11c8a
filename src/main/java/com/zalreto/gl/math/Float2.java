/*
 * Immutable float pair with all-ones and all-zeros constants, and a helper that packs a pair array
 * into one flat float array.
 */
package com.zalreto.gl.math;

public class Float2
{
	public static Float2 One = new Float2(1);
	public static Float2 Zero = new Float2(0);
	
	public final float x, y;

	public Float2()
	{
		this.x = 0;
		this.y = 0;
	}	

	public Float2(float xy)
	{
		this(xy, xy);
	}

	public Float2(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public static float[] flatten(Float2[] floats)
	{
		float[] result = new float[floats.length * 2];

		for (int i = 0; i < floats.length; ++i)
		{
			// Pair i fills slots 2i and 2i+1.
			int index = i * 2;
			result[index] = floats[i].x;
			result[index + 1] = floats[i].y;
		}

		return result;
	}
}
