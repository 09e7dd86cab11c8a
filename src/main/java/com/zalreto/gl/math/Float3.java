/*
 * Immutable float triple with all-ones and all-zeros constants, a helper that packs a triple array
 * into one flat float array, and a per-instance three-element copy.
 */
package com.zalreto.gl.math;

public class Float3
{
	public static Float3 One = new Float3(1);
	public static Float3 Zero = new Float3(0);
	
	public final float x, y, z;

	public Float3()
	{
		this.x = 0;
		this.y = 0;
		this.z = 0;
	}	

	public Float3(float xyz)
	{
		this(xyz, xyz, xyz);
	}

	public Float3(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static float[] flatten(Float3[] floats)
	{
		float[] result = new float[floats.length * 3];

		for (int i = 0; i < floats.length; ++i)
		{
			// Triple i fills slots 3i to 3i+2, so the second triple goes to slots 3, 4 and 5.
			int index = i * 3;
			result[index] = floats[i].x;
			result[index + 1] = floats[i].y;
			result[index + 2] = floats[i].z;
		}

		return result;
	}
	
	public float[] toArray(){
		return new float[]{ x, y, z };
	}
}
