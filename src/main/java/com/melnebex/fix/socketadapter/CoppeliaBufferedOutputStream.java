package com.melnebex.fix.socketadapter;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * Wraps a BufferedOutputStream.
 */
public class CoppeliaBufferedOutputStream extends BufferedOutputStream {

	/**
	 * Constructor 
	 * 
	 * @param outputStream - the stream this one is based on.
	 */
	public CoppeliaBufferedOutputStream( OutputStream outputStream) {
		// Adds nothing to BufferedOutputStream and keeps its default buffer size.
		super(outputStream);
	}
	
}
