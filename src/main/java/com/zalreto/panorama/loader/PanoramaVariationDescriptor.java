/*
 * Locates one variation's images in the panorama file from its list of image byte lengths and the
 * offset where the variation starts. Images are stored back to back, so getImageIntervals builds
 * each interval by summing the lengths before it. Index 0 is the preview and indices 1 to 6 are
 * the day faces; where the night faces and the optional low-resolution strips sit depends on
 * fileVersion and the image count.
 */
package com.zalreto.panorama.loader;

import com.zalreto.utils.io.InputStreamFactory;
import com.zalreto.utils.io.Interval;
import com.zalreto.utils.io.SubFileInputStream;
import com.zalreto.utils.io.SubFileInputStreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class PanoramaVariationDescriptor {
	public PanoramaVariationDescriptor(boolean hasNight, long[] imageLengths,
			long imagesStartOffset, int entriesVersion, int indexVal) {
		this.hasNight = hasNight;
		this.imageLengths =imageLengths;
		this.startFilePosition = imagesStartOffset;
		this.fileVersion = entriesVersion;
		index = indexVal;
	}

	/**
	 * fromXml adds this sum to find where the next variation starts.
	 */
	public long getTotalLength(){
		long result = 0;
		for(long x : imageLengths){
			result += x;
		}
		
		return result;
	}
	
	public int getIndex() {
		return index;
	}
	
	public boolean hasNight(){
		return hasNight;
	}
	
	public SequenceTextureReader getDayTexturesReader(File file){
		Interval[] intervals = Arrays.copyOfRange(getImageIntervals(), 1, 7);
		return new SequenceTextureReader(file, intervals);
	}
	
	public SequenceTextureReader getNightTexturesReader(File file){
		if (!hasNight()){
			return null;
		}
		
		int nightPreviewsOffset;
		// Example: 15 images at version 1 give (15-1)%7 == 0, so index 7 is the low-resolution day
		// strip and the night faces are 8 to 13; with 13 images the night faces are 7 to 12.
		if (fileVersion >= 1 && (imageLengths.length - 1) % 7 == 0){
			nightPreviewsOffset = 8;
		} else {
			nightPreviewsOffset = 7;
		}
		
		Interval[] intervals = Arrays.copyOfRange(getImageIntervals(), nightPreviewsOffset, nightPreviewsOffset + 6);
		return new SequenceTextureReader(file, intervals);
	}
	
	public InputStream openPreview(File file) throws IOException{
		Interval interval = getImageIntervals()[0];
		return new SubFileInputStream(file, interval.Start, interval.Length);
	}

	public InputStreamFactory openLowResDay(File file) throws IOException {
		// Returns null when the layout has no low-resolution strip; with 8 images at version 1 the
		// strip is index 7.
		if (fileVersion >= 1 && (imageLengths.length - 1) % 7 == 0){
			Interval interval = getImageIntervals()[7];
			return new SubFileInputStreamFactory(file, interval.Start, interval.Length);
		}
		
		return null;
	}
	
	public InputStreamFactory openLowResNight(File file) throws IOException {
		// In the layout with low-resolution strips, the night strip follows the six night faces at
		// index 14.
		if (hasNight() && fileVersion >= 1 && (imageLengths.length - 1) % 7 == 0){
			Interval interval = getImageIntervals()[14];
			return new SubFileInputStreamFactory(file, interval.Start, interval.Length);
		}
		
		return null;
	}

	// file intervals of all images of this variation, in order
	public Interval[] getImageIntervals(){
		Interval[] result = new Interval[imageLengths.length];
		long currentPosition = startFilePosition;
		for(int i = 0; i < result.length; i++){
			result[i] = Interval.fromStartAndLength(currentPosition, imageLengths[i]);
			currentPosition += imageLengths[i];
		}
		
		return result;
	}

	private int index;
	private long startFilePosition;
	private int fileVersion;
	private long[] imageLengths;
	private boolean hasNight;
}
