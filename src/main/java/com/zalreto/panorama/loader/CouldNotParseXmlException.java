/*
 * Checked exception for a panorama header whose XML, or its declared length, cannot be parsed.
 */
package com.zalreto.panorama.loader;

public class CouldNotParseXmlException extends Exception {
	public CouldNotParseXmlException(String message){
		super(message);
	}
	
	public CouldNotParseXmlException(Throwable e) {
		super(e);
	}

}
