package com.melnebex.fix.socketadapter;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Wraps a buffered input stream.
 */
public class CoppeliaBufferedInputStream extends BufferedInputStream {

	/**
	 * Constructor.
	 * 
	 * @param inputStream - the stream this wrapper is based on.
	 */
	public CoppeliaBufferedInputStream( InputStream inputStream) {
		// Adds nothing to BufferedInputStream and keeps its default buffer size.
		super(inputStream);
	}
	
	
}
