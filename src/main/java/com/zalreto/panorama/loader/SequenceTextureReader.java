/*
 * Builds stream factories for cube faces from a list of file intervals, using a cursor that
 * consumes one interval for each face.
 */
package com.zalreto.panorama.loader;

import android.util.Log;

import com.zalreto.gl.CubeElements;
import com.zalreto.utils.io.InputStreamFactory;
import com.zalreto.utils.io.Interval;
import com.zalreto.utils.io.SubFileInputStreamFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class SequenceTextureReader implements PreviewStreamsFactory {
	private File storage;
	private Interval[] intervals;
	private int index;
	
	public SequenceTextureReader(File storageValue, Interval[] intervalsValue){
		storage = storageValue;
		intervals = intervalsValue;
		index = 0;
	}
	
	/**
	 * The finally moves the cursor forward even if building the factory throws.
	 */
	private SubFileInputStreamFactory readNextStream(){
		try{
			Log.d("SequenceTextureReader", "creating texture attached to: " + storage.getPath() + " at: " + intervals[index].Start + " length: " + intervals[index].Length);
			return new SubFileInputStreamFactory(storage, intervals[index].Start, intervals[index].Length);
		} finally {
			index++;
		}
	}
	
	/**
	 * Faces take the next six intervals in the order front, left, top, right, back, bottom; with
	 * the six intervals from PanoramaVariationDescriptor, a second call runs past the array.
	 */
	public CubeElements<InputStreamFactory> getPreviews() {
		SubFileInputStreamFactory front = readNextStream();
		SubFileInputStreamFactory left = readNextStream();
		SubFileInputStreamFactory top = readNextStream();
		SubFileInputStreamFactory right = readNextStream();
		SubFileInputStreamFactory back = readNextStream();
		SubFileInputStreamFactory bottom = readNextStream();
		ArrayList<InputStreamFactory> streams = new ArrayList<InputStreamFactory>();
		Collections.addAll(streams, front, left, top, right, back, bottom);
		return CubeElements.make(streams);
	}
}
