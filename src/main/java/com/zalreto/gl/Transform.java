/*
 * Helpers that wrap a Renderable in a translate, scale or rotate step; nesting them builds chains
 * such as TransformedSquare's.
 */
package com.zalreto.gl;

import com.zalreto.gl.math.Float3;

public class Transform {
	public static Translated translate(Renderable r, Float3 translate) {
		return new Translated(r, translate);
	}
	
	public static Scaled scale(Renderable r, Float3 scale) {
		return new Scaled(r, scale);
	}
	
	public static Rotated rotate(Renderable r, Float3 rotation) {
		return new Rotated(r, rotation);
	}
}
