/*
 * Interface with no methods; SequenceTextureReader implements it.
 */
package com.zalreto.panorama.loader;

public interface PreviewStreamsFactory {
	
}
