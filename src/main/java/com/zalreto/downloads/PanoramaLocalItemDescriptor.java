/*
 * Describes a panorama kept on the device. Its item info comes from the panorama descriptor and
 * the id, a tap opens `PanoramaActivity` with the file path as an extra, and the preview is read
 * from a separate preview file when one exists.
 */
package com.zalreto.downloads;

import android.content.Intent;
import android.util.Log;

import com.zalreto.controls.Zalreto360ItemInfo;
import com.zalreto.panorama.PanoramaActivity;
import com.zalreto.panorama.loader.PanoramaDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PanoramaLocalItemDescriptor extends LocalItemDescriptor {
	private PanoramaDescriptor descriptor;
	private String path;
	private String previewPath;
	private final static String LOG_TAG = PanoramaLocalItemDescriptor.class.getName();
	
	public PanoramaLocalItemDescriptor(PanoramaDescriptor descriptor, String path, int id, String previewPath)
	{
		super(Zalreto360ItemInfo.fromPanoramaDescriptor(descriptor, id));
		this.descriptor = descriptor;
		this.path = path;
		this.previewPath = previewPath;
	}
	
	@Override
	public Class getActivityClass() {
		return PanoramaActivity.class;
	}

	@Override
	public void fillIntentExtras(Intent intent) {
		intent.putExtra("path", path);
	}

	@Override
	public InputStream getPreviewStream() {
		try {
			return new FileInputStream(previewPath);
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "", e);
			
			try {
				return descriptor.getPreview(new File(path));
			} catch (IOException e1) {
				Log.e(LOG_TAG, "", e1);
			}
		}
		
		return null;
	}

	@Override
	public String getPath() {
		return path;
	}
}
