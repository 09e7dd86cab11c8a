/*
 * Plain holder that ties a panorama's textures manager to its day and night cube renderables.
 */
package com.zalreto.panorama;

import com.zalreto.gl.CubeWithPreviews;
import com.zalreto.gl.TexturesManager;

public class Panorama
{

	public TexturesManager TexturesManager;
	public CubeWithPreviews DayCube;
	public CubeWithPreviews NightCube;

}
