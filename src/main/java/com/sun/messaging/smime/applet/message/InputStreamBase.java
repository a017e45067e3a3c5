package com.sun.messaging.smime.applet.message;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents an object that reads an input stream
 * with possible header and trailer information.
 */

public abstract class InputStreamBase extends InputStream {
	
	protected InputStream in = null;
	protected boolean bHeaderRead = true;
	protected InputStream header_in = null;
	protected boolean bContentRead = false;
	protected boolean bTrailerRead = true;
	protected InputStream trailer_in = null;
	protected int lastRead = -1;  /* byte read before the most recent one */
	protected int iRead = -1;  /* most recent byte read */
	
	public InputStreamBase() {
	}
	
	
	/**
	 * Reads uninterpreted input from supplied input stream.
	 *
	 * @param in the supplied input stream
	 *
	 */
	public InputStreamBase(InputStream in) {
		this.in = in;
	}
	
	/**
	 * Reads the next byte of data from this input stream.
	 * The header is read first, if any, then the content, then the trailer, if any.
	 *
	 */
	public int read() throws IOException {    	
		
		// Subclasses set up header_in and trailer_in here. They are called on every read and must
		// do nothing once set up.
		initRead();

		if(!bHeaderRead)
		{
			// lastRead keeps the byte before the current one so the trailer can tell whether the
			// content ended with a line feed.
			lastRead = iRead;
			iRead =  header_in.read();
			if(iRead >= 0)
			    return iRead;
			bHeaderRead = true;
		}

		if(!bContentRead)
		{
			lastRead = iRead;
			iRead = in.read();
			if(iRead >= 0)
			    return iRead;
			bContentRead = true;
		}

		if(!bTrailerRead)
		{
			lastRead = iRead;
			iRead = trailer_in.read();
			if(iRead >= 0)
			    return iRead;
			bTrailerRead = true;
		}

		// After all three sections are used up, every further read returns -1.
		return -1;
	}
	
	/**
	 *  Initialize the header, and trailer data
	 */
	abstract protected void initRead() throws IOException;
	
	/**
	 * Closes this input stream and releases any system resources
	 * associated with this stream.
	 *
	 */
	public void close() throws IOException {
		// Only the content stream is closed; the header and trailer streams are left open.
		in.close();
	}
}
