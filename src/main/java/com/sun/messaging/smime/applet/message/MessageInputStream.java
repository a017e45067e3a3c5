package com.sun.messaging.smime.applet.message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that produces a Mime message part with its own header.
 *  
 */

public class MessageInputStream extends InputStreamBase
{
    protected String name = null;
    protected String boundary = null;
    protected Header messageHeader = null;
    protected String contentType = "text/plain";
    protected long length = 0;

    /**
         * Creates an input stream for a message body part.
         *
         * @param in		The input stream.
         * @param length	The length of the underlying inputstream.
         * @param boundary	The boundary assigned to this part.
         */
    public MessageInputStream(InputStream in, long length, String boundary)
    {
	this.in = in;
	// name is assigned to itself, so it stays null.
	this.name = name;
	this.boundary = boundary;
	this.length = length;
	bHeaderRead = false;
	bTrailerRead = false;

        // Default - treat as text/plain - US-ASCII 8bits only for now.
	try {		
            // The default header declares us-ascii with 8bit transfer; any parse failure is
            // swallowed and messageHeader is left null.
            messageHeader = new Header(new ByteArrayInputStream(
	        new String("Content-Type: " + contentType +
	            "; " + "charset=us-ascii\r\n" +
		    "Content-Transfer-Encoding: 8bit\r\n").getBytes()));
        }catch (MimeHeaderException mhe) {
        }catch (IOException ioe) {
        }
    } 
    
    protected void initRead() throws IOException {
	
	// The util methods are here since we save the info at constructor
	// and use it after the initialization.
	if(!bHeaderRead && header_in == null)
	{
	    // Initialize header
	    bHeaderRead = false;
	    header_in = new ByteArrayInputStream(getHeader()); 
	}
	
	if(trailer_in == null)
	{
	    // Initialize trailer
	    bTrailerRead = false;
	    
	    trailer_in = new ByteArrayInputStream(getTrailer());
	}
    }
    
    
    /**
     * Assigns a header for this message. This is not the same header of the multipart
     * that this message belongs to. This header will be prefixed to the message body.
     *
     * @param header the header text for this message
     */
    public void setMessageHeader(String header) throws MimeHeaderException, IOException {		    
	if(header == null)
	    throw new MimeHeaderException("Header is null");
	
	messageHeader = new Header(new ByteArrayInputStream(header.getBytes()));		
    }
    
    /**
     * Assigns a header for this message. This is not the same header of the multipart
     * that this message belongs to. This header will be prefixed to the message body.
     *
     * @param header the header for this message
     */
    public void setMessageHeader(Header header) throws MimeHeaderException {		    
	if(header == null)
	    throw new MimeHeaderException("Header is null");
	
	messageHeader = header;		
    }
    
    
    /**
     * Get the header info.
     *
     * @return an array containing the header info.
     */
    public byte[] getHeader()
    {
	StringBuffer sb = new StringBuffer();
	// Boundary
	if(boundary != null)
	{
	    sb.append("--" + boundary + "\r\n");
	} 
	// If the header has no fields, toString returns null and the text "null" is added to the
	// output.
	sb.append(messageHeader.toString());
	sb.append("\r\n");
	
	return sb.toString().getBytes();
    }
    
    /**
     * Get the trailer for this object.
     *
     * @return an array containing the footer.
     */
    public byte[] getTrailer()
    {
	return "\r\n".getBytes();
    }
    
    /**
     * Return the length of this part.
     *
     * @return the length of the this part represented by this object.
     */    
    public long getLength()
    {
	// length must be the exact byte count of the content, because the content is not encoded or
	// measured here.
	return length + getHeader().length + getTrailer().length;
    } 
    
    /**
     * Get an input stream to the content of this part.
     *
     * @return the Inputstream
     */
    public InputStream getContentInputStream()
    {
	return in;
    }    
    
    /**
     * Sets the flag that determines whether the method
     * attempts to read the original header of this part.
     */
    public void setSkipHeader()
    {
	bHeaderRead = true;
    }
    
    /**
     * Assign a new boundary for this part.
     * 
     * @param boundary new boundary string
     */
    public void setBoundary(String boundary)
    {
	this.boundary = boundary;
    }        
}
