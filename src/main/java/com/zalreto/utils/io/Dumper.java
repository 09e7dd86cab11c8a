/*
 * Declares a private static counter and a static dump method that takes an InputStream.
 */
package com.zalreto.utils.io;

import java.io.InputStream;

public class Dumper {
	@SuppressWarnings("unused")
	private static int count = 0;

	public static void dump(InputStream inputStream) {
	}
}
