package com.zalreto.utils.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers for walking an XmlPullParser element by element.
 */
public class XmlHelper {

	/**
	 * Called on a START_TAG. Returns the element's text ("" when it is empty) and leaves the
	 * parser on the element's END_TAG.
	 */
	public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Called on a START_TAG. Consumes the element with everything it holds and leaves the parser
	 * on its END_TAG.
	 */
	public static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG)
			throw new IllegalStateException("skip must start on a START_TAG");
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			case XmlPullParser.END_DOCUMENT:
				throw new XmlPullParserException("unexpected end of document", parser, null);
			}
		}
	}
}
