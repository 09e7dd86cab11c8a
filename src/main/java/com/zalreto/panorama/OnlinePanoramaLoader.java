/*
 * Fetches a panorama from the web API by id and password, passing each request straight to
 * WebApiAccessor with the same success and failure actions. The descriptor is used only to tell
 * whether a variation has night images. Downloaded images go through the shared temp-files
 * context.
 */
package com.zalreto.panorama;

import android.graphics.Bitmap;

import com.zalreto.WebApiAccessor;
import com.zalreto.gl.CubeElements;
import com.zalreto.panorama.loader.PanoramaDescriptor;
import com.zalreto.panorama.loader.PanoramaLoader;
import com.zalreto.panorama.loader.PanoramaVariationDescriptor;
import com.zalreto.panorama.loader.VariationLowResImages;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.io.InputStreamFactory;
import com.zalreto.utils.io.SubFileInputStreamFactory;
import com.zalreto.utils.io.TempFilesContext;

import java.io.File;
import java.util.ArrayList;

public class OnlinePanoramaLoader implements PanoramaLoader
{
	private int panoramaId;
	private String password;
	private PanoramaDescriptor descriptor;
	private TempFilesContext tempFilesContext;
	private WebApiAccessor webApiAccessor;

	public OnlinePanoramaLoader(int panoramaId, String password, PanoramaDescriptor descriptor, WebApiAccessor webApiAccessor, TempFilesContext tempFilesContext)
	{
		this.panoramaId = panoramaId;
		this.password = password;
		this.webApiAccessor = webApiAccessor;
		this.tempFilesContext = tempFilesContext;
		this.descriptor = descriptor;
	}


	@Override
	public void getVariationPreview(int variation, Action<Bitmap> success, Action<Exception> failure)
	{
		webApiAccessor.getVariationPreview(panoramaId, password, variation, success, failure);
	}

	@Override
	public void getLowResImages(int variation, Action<VariationLowResImages> success, Action<Exception> failure)
	{
		PanoramaVariationDescriptor descr = descriptor.getVariations()[variation];
		// Passes hasNight so the accessor is told whether this variation has night images.
		webApiAccessor.getVariationLowResImages(panoramaId, password, variation, descr.hasNight(), success, failure, tempFilesContext);
	}

	/**
	 * Adapts a caller's stream-factory action to the String path the accessor delivers, wrapping
	 * that path's file in a SubFileInputStreamFactory.
	 */
	private class StringToStreamFactory<T extends Action<InputStreamFactory>> implements Action<String>
	{
		private T factory;

		private StringToStreamFactory(T factory)
		{
			this.factory = factory;
		}

		@Override
		public void run(String path)
		{
			factory.run(new SubFileInputStreamFactory(new File(path)));
		}
	}

	@Override
	public <T extends Action<InputStreamFactory>> void getFinalImages(final int variation, final boolean isDay, final CubeElements<T> actions, final Action<Exception> failure)
	{
		// Each action is wrapped in turn, and a CubeElements is rebuilt from the wrappers in the
		// order actions iterated them.
		ArrayList<StringToStreamFactory<T>> lst = new ArrayList<StringToStreamFactory<T>>();

		for (T f : actions)
			lst.add(new StringToStreamFactory<T>(f));

		CubeElements<StringToStreamFactory<T>> fs = CubeElements.make(lst);

		webApiAccessor.getVariationFinalImages(panoramaId, password, variation, isDay, fs, failure, tempFilesContext);
	}
}
