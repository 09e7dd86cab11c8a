/*
 * Serves a panorama stored in one local file. The constructor reads the descriptor from that path,
 * and each request looks up a variation by index and opens its day or night data from the same
 * file. Results reach the caller synchronously, through the given success action or, for
 * IOExceptions, the failure action.
 */
package com.zalreto.panorama;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalreto.gl.CubeElements;
import com.zalreto.panorama.loader.CouldNotParseXmlException;
import com.zalreto.panorama.loader.PanoramaDescriptor;
import com.zalreto.panorama.loader.PanoramaLoadHelper;
import com.zalreto.panorama.loader.PanoramaLoader;
import com.zalreto.panorama.loader.PanoramaVariationDescriptor;
import com.zalreto.panorama.loader.PreviewBitmapsCutter;
import com.zalreto.panorama.loader.UnexpectedFileUuidException;
import com.zalreto.panorama.loader.VariationLowResImages;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.io.InputStreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class LocalPanoramaLoader implements PanoramaLoader
{
	private final PanoramaDescriptor descriptor;
	private File file;

	/**
	 * Descriptor-loading exceptions propagate to the caller, so no loader is built for a file
	 * whose descriptor cannot be read.
	 */
	LocalPanoramaLoader(String localPath) throws FileNotFoundException, UnexpectedFileUuidException, CouldNotParseXmlException
	{
		this.file = new File(localPath);
		this.descriptor = PanoramaLoadHelper.loadDescriptor(localPath);
	}

	public PanoramaDescriptor getDescriptor()
	{
		return this.descriptor;
	}

	@Override
	public void getVariationPreview(int variation, Action<Bitmap> success, Action<Exception> failure)
	{
		try
		{
			// Only IOException reaches failure; a bad variation index throws to the caller.
			// Undecodable data gives success a null bitmap. The preview stream is closed once decoded.
			InputStream preview = descriptor.getVariations()[variation].openPreview(file);
			Bitmap bitmap = BitmapFactory.decodeStream(preview);
			preview.close();
			success.run(bitmap);
		}
		catch (IOException e)
		{
			failure.run(e);
		}
	}

	@Override
	public void getLowResImages(int variation, Action<VariationLowResImages> success, Action<Exception> failure)
	{
		try
		{
			PanoramaVariationDescriptor descr = descriptor.getVariations()[variation];

			InputStreamFactory dayLowResReader = descr.openLowResDay(file);
			final PreviewBitmapsCutter day = new PreviewBitmapsCutter(dayLowResReader);

			// The night cutter is built only when the variation has night images; otherwise
			// success receives null in its place.
			final PreviewBitmapsCutter night;
			if (descr.hasNight())
			{
				InputStreamFactory nightLowResReader = descr.openLowResNight(file);
				night = new PreviewBitmapsCutter(nightLowResReader);
			}
			else
				night = null;

			success.run(new VariationLowResImages(day, night));
		}
		catch (IOException ex)
		{
			failure.run(ex);
		}
	}

	@Override
	public <T extends Action<InputStreamFactory>> void getFinalImages(int variation, final boolean isDay, CubeElements<T> actions, Action<Exception> failure)
	{
		PanoramaVariationDescriptor descr = descriptor.getVariations()[variation];

		// Each action, in the order actions iterates, gets the next preview stream of the chosen
		// day or night reader. The reader must yield at least as many streams as there are
		// actions, or next() throws NoSuchElementException; failure is never called here.
		Iterator<InputStreamFactory> iterator = (isDay ? descr.getDayTexturesReader(file) : descr.getNightTexturesReader(file)).getPreviews().iterator();

		for (T action : actions)
		{
			action.run(iterator.next());
		}
	}
}
