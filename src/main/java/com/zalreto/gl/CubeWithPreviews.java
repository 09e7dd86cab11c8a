/*
 * Builds a cube of six textured faces around the origin and draws each face from its full-quality
 * texture once that texture is loaded, or from a preview texture until then. The constructor pairs
 * each face placement with an async texture. That texture gets its data when the matching factory
 * in textureDataFactories reports ready. Preview squares are built from the cut preview bitmaps
 * with textures loaded by TexturesManager.loadSync. render walks the preview and final faces in
 * step, and one opacity value is pushed into every face before it is drawn.
 */
package com.zalreto.gl;

import com.zalreto.gl.math.Float3;
import com.zalreto.panorama.loader.PreviewBitmapsCutter;
import com.zalreto.utils.OnReady;
import com.zalreto.utils.SetterIterator;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.alpha.Function1;
import com.zalreto.utils.io.InputStreamFactory;
import com.zalreto.utils.tasks.CancellationToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

public class CubeWithPreviews implements Renderable{
	/**
	 * Copied into each face right before it renders, so a change shows on the next render call.
	 */
	float opacity = 1f;
	/**
	 * Null when building the previews threw, which makes render draw only loaded final faces.
	 */
	CubeElements<TransformedSquare> preview;
	CubeElements<TransformedSquare> finalImage = new CubeElements<>();
	/**
	 * Makers, texture factories and preview bitmaps are all paired by iteration position.
	 */
	CubeElements<SquareMaker> makers = new CubeElements<>();
	
	public <T extends OnReady<InputStreamFactory>> CubeWithPreviews(final TexturesManager texturesManager, 
			final float size, 
			PreviewBitmapsCutter previewBitmapsCutter,
			CubeElements<T> textureDataFactories) throws IOException {
		// Each face is the unit square rotated, scaled by size, then moved size along one axis;
		// with size 10 the front face spans -10..10 in x and y at z = -10.
		makers.front = new SquareMaker() {
			public TransformedSquare run(ITexture t, CancellationToken cancellationToken) {
				return new TransformedSquare(t, new Float3(), new Float3(size), new Float3(0,0,-size));
			}
		};
		makers.back = new SquareMaker() {
			public TransformedSquare run(ITexture t, CancellationToken cancellationToken) {
				// Rotated applies the x component about the Y axis, so this turns the face half a
				// turn about Y before it is moved to z = +size.
				return new TransformedSquare(t, new Float3(((float)Math.PI), 0,0), new Float3(size), new Float3(0,0,size));
			}
		};
		makers.left = new SquareMaker() {
			public TransformedSquare run(ITexture t, CancellationToken cancellationToken) {
				return new TransformedSquare(t, new Float3((float)(Math.PI/2),0,0), new Float3(size), new Float3(-size,0,0));
			}
		};
		makers.right = new SquareMaker() {
			public TransformedSquare run(ITexture t, CancellationToken cancellationToken) {
				return new TransformedSquare(t, new Float3((float)(-Math.PI/2),0,0), new Float3(size), new Float3(size,0,0));
			}
		};
		makers.top = new SquareMaker() {
			public TransformedSquare run(ITexture t, CancellationToken cancellationToken) {
				// The y component is applied about the X axis, tipping the square flat before it
				// is lifted to y = +size.
				return new TransformedSquare(t, new Float3(0,(float)(Math.PI/2),0), new Float3(size), new Float3(0,size,0));
			}
		};
		makers.bottom = new SquareMaker() {
			public TransformedSquare run(ITexture t, CancellationToken cancellationToken) {
				return new TransformedSquare(t, new Float3(0,(float)(-Math.PI/2),0), new Float3(size), new Float3(0,-size,0));
			}
		};
		
		Iterator<SquareMaker> squareMakerIt = makers.iterator();
		Iterator<T> factoryIt = textureDataFactories.iterator();		
		SetterIterator<TransformedSquare> finalImageIt = finalImage.setterIterator();
		
		// The factories drive the loop, so final slots past the last factory are never set; render
		// tolerates null final faces.
		while (factoryIt.hasNext()) {
			SquareMaker squareMaker = squareMakerIt.next();
			
			// The texture exists before its data; it has no bitmap factory until the matching
			// factory's onReady fires.
			final AsyncLoadTexture texture = texturesManager.makeAsync();
			
			finalImageIt.setAndMove(squareMaker.run(texture));
			
			T factory = factoryIt.next();
			
			// When the stream source is ready, the texture gets a bitmap factory and is queued,
			// and TexturesManager.loadAsync uploads it later.
			factory.onReady(new Action<InputStreamFactory>() {
				@Override
				public void run(InputStreamFactory isf) {
					texture.setBitmapFactory(new SimpleBitmapFactory(isf));
					texturesManager.notifyReadyToLoad(texture);
				}				
			});
		}
		// Any failure while cutting previews or pairing them with makers drops the whole preview
		// cube rather than keeping a partial one.
		try {
			Iterator<SquareMaker> smit = makers.iterator();
			Iterator<IBitmapFactory> bmfit = previewBitmapsCutter.getBitmaps().iterator();
			ArrayList<TransformedSquare> preview = new ArrayList<>();
			while (smit.hasNext()) {
				SquareMaker squareMaker = smit.next();
				IBitmapFactory bf = bmfit.next();
				TransformedSquare ts = squareMaker.run(texturesManager.make(bf));
				preview.add(ts);
			}
			this.preview = CubeElements.make(preview);
		} catch (Exception ex) {
			this.preview = null;
		}
	}
	
	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}
	
	@Override
	public void render(GL10 gl) {
		// Faces still loading stay blank here, since there is no preview to stand in.
		if (preview == null) {
			for (TransformedSquare r : finalImage) {
				if (r != null && r.isLoaded()) {
					r.setOpacity(opacity);
					r.render(gl);
				}
			}
		} else {
			Iterator<TransformedSquare> prit = preview.iterator();
			Iterator<TransformedSquare> fit = finalImage.iterator();
			
			// Each face draws its final square if loaded, otherwise its preview.
			while (prit.hasNext()) {
				TransformedSquare r = prit.next(),
						rf = fit.next();
				
				if (rf != null && rf.isLoaded()) {
					r = rf;
				}
				
				r.setOpacity(opacity);
				r.render(gl);
			}
		}
	}

	private abstract class SquareMaker extends Function1<TransformedSquare, ITexture> {
		
	}
}
