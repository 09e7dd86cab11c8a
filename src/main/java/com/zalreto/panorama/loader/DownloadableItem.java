/*
 * Marker interface with no methods; PanoramaDescriptor implements it.
 */
package com.zalreto.panorama.loader;

public interface DownloadableItem {
}
