/*
 * Describes a downloaded image stored on disk. It opens ImageViewActivity with the image path as
 * the "path" extra, and it serves a preview stream from a separate preview path. Both paths are
 * fixed at construction; the image loader in LocalItemsManager passes the image file itself as the
 * preview when no .preview file exists.
 */
package com.zalreto.downloads;

import android.content.Intent;
import android.util.Log;

import com.zalreto.ImageViewActivity;
import com.zalreto.controls.Zalreto360ItemInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ImageLocalItemDescriptor extends LocalItemDescriptor {

	// ********************* Static fields *********************//
	private static final String LOG_TAG = ImageLocalItemDescriptor.class
			.getName();
	
	// ************************* Fields ************************//
	private String previewPath;
	private String imagePath;
	
	
	// ****************** Construction/destruction *****************//
	public ImageLocalItemDescriptor(Zalreto360ItemInfo itemInfo, String previewPath, String imagePath) {
		super(itemInfo);
		this.previewPath=previewPath;
		this.imagePath=imagePath;
	}
	
	
	// ****************** Property accessors **********************//
	@Override
	public Class getActivityClass() {
		return ImageViewActivity.class;
	}

	@Override
	public void fillIntentExtras(Intent intent) {
		intent.putExtra("path", imagePath);
	}

	@Override
	public InputStream getPreviewStream() {
		// Each call opens a new stream that the caller must close; a missing file is logged and
		// yields null instead of an exception.
		try {
			return new FileInputStream(previewPath);
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "", e);
		}
		return null;
	}

	@Override
	public String getPath() {
		return imagePath;
	}
}
