/*
 * Opens a panorama file and starts loading one variation for display. A file starts with a 16-byte
 * UUID, then a four-byte little-endian length and that many bytes of UTF-16LE XML header, with
 * images straight after, so the stream position after the header is the offset given to
 * PanoramaDescriptor.fromXml. load returns a TexturesManager at once and asks the PanoramaLoader
 * for low-resolution images. When they arrive it builds a Panorama whose cubes pair those images
 * with per-face TextureDownloadedBinders, which PanoramaLoader fills as the full images arrive.
 */
package com.zalreto.panorama.loader;

import android.util.Log;

import com.zalreto.gl.CubeElements;
import com.zalreto.gl.CubeWithPreviews;
import com.zalreto.gl.TexturesManager;
import com.zalreto.panorama.Panorama;
import com.zalreto.utils.OnReady;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.io.InputStreamFactory;
import com.zalreto.utils.tasks.ActionDispatcher;
import com.zalreto.utils.tasks.AsyncContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public class PanoramaLoadHelper {
	private static PanoramaDescriptor getPanoramaDescriptor(File file)
				throws FileNotFoundException, UnexpectedFileUuidException, CouldNotParseXmlException {
		FileInputStream fileInputStream = new FileInputStream(file);
		DataInputStream inputStream = new DataInputStream(fileInputStream);
		// The file is closed on every path, once the descriptor is read or has failed.
		try{
			try{
				// The first 16 bytes must match this fixed UUID; any read failure, such as a file
				// shorter than 16 bytes, is reported the same way.
				UUID expectedUuid = UUID.fromString("3fa1653e-3a35-4846-aa88-b7337ea6f37e");
				if (expectedUuid.compareTo(readUUID(inputStream)) != 0){
					throw new UnexpectedFileUuidException();
				}
			} catch(IOException e){
				throw new UnexpectedFileUuidException();
			}
		
			try{
				int xmlLength = readLittleEndianInt(inputStream);
				// Rejecting a negative length or one larger than the bytes left keeps a corrupt
				// header from allocating a huge buffer; for example, a 1000-byte file at position
				// 20 allows at most 980.
				long remaining = file.length() - fileInputStream.getChannel().position();
				if (xmlLength < 0 || xmlLength > remaining){
					throw new CouldNotParseXmlException("Invalid XML header length.");
				}
				byte[] buff = new byte[xmlLength];
				// One read call must fill the buffer; a short read throws a RuntimeException,
				// which the catch below does not convert.
				if (xmlLength != inputStream.read(buff)){
					throw new RuntimeException();
				}
			
				// The length counts bytes, which is two per character for most text in UTF-16LE.
				String xml = new String(buff, "UTF-16LE");
			
				// DataInputStream adds no buffering, so the channel position equals the bytes
				// consumed, which is where the first image begins.
				int imagesStartOffset = (int)fileInputStream.getChannel().position();
				return PanoramaDescriptor.fromXml(xml, imagesStartOffset);
			} catch(IOException e){
				// IOExceptions from reading the header or from fromXml are wrapped as parse
				// failures.
				throw new CouldNotParseXmlException(e);
			}
		} finally {
			try{
				// Closing the DataInputStream also closes the FileInputStream; errors while
				// closing are ignored.
				inputStream.close();
			} catch(IOException e){
			}
		}
	}

	public static PanoramaDescriptor loadDescriptor(String fileName) throws UnexpectedFileUuidException, FileNotFoundException, CouldNotParseXmlException{
		File f = new File(fileName);
		return getPanoramaDescriptor(f);
	}
	
	/**
	 * variationIndex must be a valid index into the descriptor's variations. The manager gets 12
	 * textures with night images and 6 without, and it is returned before any image is loaded; the
	 * Panorama reaches onLowResLoaded later, and an IOException while building cubes goes to
	 * onError.
	 */
	public static TexturesManager load(AsyncContext asyncContext, ActionDispatcher dispatcher, final PanoramaLoader panoramaLoader,
			int variationIndex, PanoramaDescriptor descriptor,
			final Action<Panorama> onLowResLoaded, final Action<Exception> onError){
		final PanoramaVariationDescriptor variation = descriptor.getVariations()[variationIndex];
		final TexturesManager result = new TexturesManager(variation.hasNight() ? 12 : 6, dispatcher, asyncContext);
		
		panoramaLoader.getLowResImages(
				variationIndex,
				new Action<VariationLowResImages>(){
					@Override
					public void run(VariationLowResImages obj) {
						try {
							onLowResLoaded.run(makePanoramaAndStartLoadingTextures(result, panoramaLoader, obj, variation, onError));
						} catch (IOException e) {
							Log.e("", "", e);
							onError.run(e);
						}
					}
				},
				onError);
		
		return result;
	}

	private static Panorama makePanoramaAndStartLoadingTextures(TexturesManager textureManager, PanoramaLoader panoramaLoader,
			VariationLowResImages lowResImages,
			PanoramaVariationDescriptor variation, Action<Exception> onError) throws IOException {
		Panorama result = new Panorama();
		result.DayCube = getCubeWithPreviews(variation.getIndex(), true, textureManager, panoramaLoader, lowResImages.day, onError);
		// A night cube is built only when the low-resolution night images exist.
		if (lowResImages.night != null){
			result.NightCube = getCubeWithPreviews(variation.getIndex(), false, textureManager, panoramaLoader, lowResImages.night, onError);
		}
		result.TexturesManager = textureManager;
		return result;
	}

	/**
	 * Each of the six faces gets a binder; getFinalImages hands each one its stream factory
	 * through run, while CubeWithPreviews subscribes through onReady, in either order.
	 */
	private static CubeWithPreviews getCubeWithPreviews(int variationIndex, boolean isDay,
			TexturesManager textureManager, final PanoramaLoader panoramaLoader,
			PreviewBitmapsCutter lowResImages, Action<Exception> onError) throws IOException{
		CubeElements<TextureDownloadedBinder> downloads = new CubeElements<TextureDownloadedBinder>();
		downloads.back = new TextureDownloadedBinder();
		downloads.bottom = new TextureDownloadedBinder();
		downloads.front = new TextureDownloadedBinder();
		downloads.left = new TextureDownloadedBinder();
		downloads.right = new TextureDownloadedBinder();
		downloads.top = new TextureDownloadedBinder();
		
		panoramaLoader.getFinalImages(variationIndex, isDay, downloads, onError);
		
		return new CubeWithPreviews(textureManager,
				isDay ? 1.0f : 2.0f, lowResImages, downloads);
	}
	
	/**
	 * DataInputStream reads each long big-endian, most significant half first.
	 */
	private static UUID readUUID(DataInputStream inputStream) throws IOException{
		long mostSig = inputStream.readLong();
		long leastSigBits = inputStream.readLong();
		
		return new UUID(mostSig, leastSigBits);
	}
	
	// reads little endian int
	private static int readLittleEndianInt(DataInputStream inputStream) throws IOException{
		byte[] buff = new byte[4];
		inputStream.read(buff);
		int result = ((buff[3] & 0xff) << 24) + ((buff[2] & 0xff) << 16) + ((buff[1] & 0xff) << 8) + (buff[0] & 0xff);
		
		return result;
	}
	
	/**
	 * Whichever side arrives first is stored: an early value waits for onReady, and an early
	 * action receives the value when run is called. Each side holds only one pending item.
	 */
	private static class TextureDownloadedBinder implements OnReady<InputStreamFactory>, Action<InputStreamFactory>{
		@Override
		public void onReady(Action<InputStreamFactory> action) {
			if(parameter != null){
				action.run(parameter);
			} else {
				this.action = action;
			}
		}

		@Override
		public void run(InputStreamFactory obj) {
			if (action != null){
				action.run(obj);
			} else {
				parameter = obj;
			}
		}
		
		private InputStreamFactory parameter;
		private Action<InputStreamFactory> action;
	}
}
