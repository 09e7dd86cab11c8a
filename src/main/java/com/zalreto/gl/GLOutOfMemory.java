/*
 * Unchecked exception that GL.throwIfError raises when GL reports out of memory.
 */
package com.zalreto.gl;

public class GLOutOfMemory extends RuntimeException {

	public GLOutOfMemory() {
	}

	public GLOutOfMemory(Throwable cause) {
		super(cause);
	}

	
}
