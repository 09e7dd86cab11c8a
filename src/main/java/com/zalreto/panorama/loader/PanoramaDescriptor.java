/*
 * Describes one panorama file from its XML header: name, guid, author, company, description, main
 * preview length and a list of variations, each covering a run of image bytes after the header.
 * fromXml walks the header with a pull parser. As each Variation element is read, the running
 * image offset moves past that variation's total length, so variations are expected in file order
 * with their byte ranges back to back. Only the original XML and the images start offset go into a
 * Parcel, and createFromParcel rebuilds everything else by parsing the XML again.
 */
package com.zalreto.panorama.loader;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;

import com.zalreto.utils.io.SubFileInputStream;
import com.zalreto.utils.xml.XmlHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PanoramaDescriptor implements Parcelable, DownloadableItem {
	/**
	 * Android finds a Parcelable's creator through this static field named CREATOR.
	 */
	public static Creator CREATOR = new Creator();
	
	public static class Creator implements Parcelable.Creator<PanoramaDescriptor> {

		@Override
		public PanoramaDescriptor createFromParcel(Parcel source) {
			// Reads in the same order writeToParcel writes: the XML string, then the offset.
			String originalXml = source.readString();
			long imagesStartOffset = source.readLong();
			try {
				return PanoramaDescriptor.fromXml(originalXml, (int)imagesStartOffset);
			} catch (IOException e) {
				Log.e("", "", e);
			} catch (CouldNotParseXmlException e) {
				Log.e("", "", e);
			}
			// Parse failures are logged and yield a null descriptor.
			return null;
		}

		@Override
		public PanoramaDescriptor[] newArray(int size) {
			return new PanoramaDescriptor[size];
		}
		
	}
	
	// parses a descriptor from its XML header
	public static PanoramaDescriptor fromXml(String xml, int imagesStartOffset) throws IOException, CouldNotParseXmlException {
		PanoramaDescriptor result = new PanoramaDescriptor();
		result.originalXml = xml;
		// Stored before the loop changes the parameter, so the descriptor keeps the first image
		// offset, which getPreview reads from.
		result.imagesStartOffset = imagesStartOffset;
		
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xml));
			
			// Stays 0 unless a PanoramaVersion element comes before a Variation, because each
			// variation takes the value current when it is read.
			int entriesVersion = 0;
			ArrayList<PanoramaVariationDescriptor> variations = new ArrayList<PanoramaVariationDescriptor>();
			for(;;){
				int type = parser.next();
				if (type == XmlPullParser.END_DOCUMENT){
					break;
				}
				
				String name = parser.getName();
				if (type == XmlPullParser.START_TAG){
					if (name.equals("MainPreviewLength")){
						// Long.decode accepts decimal, 0x or # hex and leading-zero octal;
						// malformed text throws an unchecked NumberFormatException that is not
						// wrapped here.
						result.mainPreviewLength = Long.decode(XmlHelper.readText(parser));
					} else if (name.equals("Name")){
						result.name = XmlHelper.readText(parser);
					} else if (name.equals("PanoramaVersion")){
						entriesVersion = Integer.decode(XmlHelper.readText(parser));
					} else if (name.equals("PanoramaGuid")){
						result.panoramaGuid = XmlHelper.readText(parser);
					} else if (name.equals("Company")){
						result.company = XmlHelper.readText(parser);
					} else if (name.equals("Description")){
						result.description = XmlHelper.readText(parser);
					}else if (name.equals("PanoramaAuthor")){
						result.author = XmlHelper.readText(parser);
					} else if (name.equals("Variation")){
						// The index is the number of variations read so far, so indices are
						// 0-based in document order.
						PanoramaVariationDescriptor variationDescriptor = readVariation(parser, imagesStartOffset, entriesVersion, variations.size());
						// Example: offset 1000 and FileLengths 100;200 start the next variation at
						// 1300.
						imagesStartOffset += variationDescriptor.getTotalLength();
						variations.add(variationDescriptor);
					}
				}
			}
			
			// Other tags are ignored without being skipped, so their text events simply pass
			// through the loop.
			result.variations = variations.toArray(new PanoramaVariationDescriptor[variations.size()]);
			
			return result;
		} catch (XmlPullParserException e) {
			throw new CouldNotParseXmlException(e);
		}
	}

	/**
	 * Called just after a Variation start tag; every child is consumed by readText or skip, so the
	 * first END_TAG seen is the Variation's own. HasNight is true only for the exact text True,
	 * and FileLengths is a semicolon-separated list that must be present.
	 */
	private static PanoramaVariationDescriptor readVariation(XmlPullParser parser, int imagesStartOffset, int fileVersion, int index) throws IOException, XmlPullParserException, CouldNotParseXmlException {
		boolean hasNight = false;
		long[] imageLengths = null;
		for(;;){
			int type = parser.next();
			if (type == XmlPullParser.END_TAG){
				if (imageLengths == null){
					throw new CouldNotParseXmlException("Required FileLengths tag was not found.");
				}
				break;
			}
			if (parser.getEventType() != XmlPullParser.START_TAG){
				continue;
			}
			String name = parser.getName();
			if (name.equals("HasNight")){
				if (XmlHelper.readText(parser).equals("True")){
					hasNight = true;
				}
			} else if (name.equals("FileLengths")){
				String[] fileLengthsStrings = XmlHelper.readText(parser).split(";");
				imageLengths = new long[fileLengthsStrings.length];
				for(int i = 0; i < imageLengths.length; i++){
					imageLengths[i] = Long.decode(fileLengthsStrings[i]);
				}
			} else {
				XmlHelper.skip(parser);
			}
		}
		
		return new PanoramaVariationDescriptor(hasNight,
				imageLengths, imagesStartOffset, fileVersion, index);
	}
	
	private String name;
	private String panoramaGuid;
	private String author;
	private String originalXml;
	private long imagesStartOffset;
	private String company;
	private String description;
	private long mainPreviewLength;
	private int version;
	private PanoramaVariationDescriptor[] variations;
	
	private long companyLogoLength;
	
	/**
	 * Reads mainPreviewLength bytes starting at the first image offset.
	 */
	public InputStream getPreview(File file) throws IOException {
		return new SubFileInputStream(file, imagesStartOffset, mainPreviewLength);
	}

	public String getName() {
		return name;
	}
	
	public PanoramaVariationDescriptor[] getVariations(){
		return variations;
	}
	
	public String getGuid(){
		return panoramaGuid;
	}
	
	public String getAuthor()
	{
		return author;
	}
	
	public String getBrand(){
		return company;
	}
	
	public String getDescription(){
		return description;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(originalXml);
		dest.writeLong(imagesStartOffset);
	}
}
