/*
 * Abstracts how an InputStream is obtained, and each getData call may throw IOException.
 */
package com.zalreto.utils.io;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamFactory {
	public InputStream getData() throws IOException;
}
