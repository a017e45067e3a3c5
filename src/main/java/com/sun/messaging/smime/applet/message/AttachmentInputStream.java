package com.sun.messaging.smime.applet.message;

import com.sun.messaging.smime.applet.util.BASE64EncodeInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * InputStream that produces a base64 encoded Mime attachment part.
 *  
 */

public class AttachmentInputStream extends InputStreamBase {	
    protected String name = null;	
    protected String boundary = null;
    protected long length = 0;
    protected String[] contentType = null;
    protected String transferEncoding = null;
	
    /**
     * If neccessary, encode the name again before putting in the Mime headers.
     */    
    protected String encodeWord(String attachname) {
    	String encodedFilename = attachname;
		try	{ 
			// If UTF-8 is not supported the exception is swallowed and the raw name is used
			// unchanged.
			encodedFilename = javax.mail.internet.MimeUtility.encodeWord(attachname,"UTF-8",null);
		}
		catch (UnsupportedEncodingException ue) { }
		return encodedFilename;
    }

    /**
     * Wraps a base64 encoder around the provided input stream.
     *
     * @param in		the content of the attachment.
     * @param name		the name of file.
     * @param length	the size of the buffer (content) represented by this object
     * @param boundary 	the boundary assigned to this attachment
     */
    public AttachmentInputStream(InputStream in, String name, long length, String boundary) {
	// The content is base64-encoded as it is read, so the bytes this stream returns between header
	// and trailer are the encoded text, not the raw file.
	this.in = new BASE64EncodeInputStream(new BufferedInputStream(in));
	this.name = name;
	this.boundary = boundary;
	this.length = length;
	// Both flags start false so InputStreamBase.read emits header, then content, then trailer;
	// setSkipHeader can set the header flag back to true before reading begins.
	bHeaderRead = false;
	bTrailerRead = false;
        // Set default content type
        if(name.endsWith(".txt")) {
            setContentType("text/plain; name=\"" + encodeWord(name) + "\"");
        }
        else {
            // Any name not ending in the exact lower-case ".txt" gets the generic binary type. A
            // call to setContentType afterwards replaces this default.
            setContentType("application/octet-stream; name=\"" + encodeWord(name) + "\"");
        }
	setTransferEncoding("base64");        
    }
    
    protected void initRead() throws IOException {
    	
    	// The util methods are here since we save the info at constructor
    	// and use it after the initialization.
    	if(!bHeaderRead && header_in == null)
    	{
    	    // Initialize header
    	    bHeaderRead = false;
    	    // The header bytes are built on first read, so setBoundary, setContentType and
    	    // setTransferEncoding only take effect if called before reading starts.
    	    header_in = new ByteArrayInputStream(getHeader()); 
    	}
    	
    	if(trailer_in == null)
    	{
    	    // Initialize trailer
	    bTrailerRead = false;
	    
	    // The trailer is built on the first read, while lastRead is still -1, so the short single
	    // CRLF form is not chosen here.
	    trailer_in = new ByteArrayInputStream(getTrailer());
    	}
	
    }

    /**
     * Get the header info.
     *
     * @return an array containing the header info.
     */
    public byte[] getHeader() {
	StringBuffer sb = new StringBuffer();
	
	// Boundary
	if(boundary != null)
	    sb.append("--" + boundary + "\r\n");
	
	// Content Type
	for(int i = 0; i < contentType.length; i++)
	    sb.append("Content-Type: " + getContentType()[i] + "\r\n");
	sb.append("Content-Transfer-Encoding: " + getTransferEncoding() + "\r\n");
	sb.append("Content-Disposition: attachment; filename=\"" + encodeWord(name) + "\"\r\n");
	sb.append("\r\n");
	return sb.toString().getBytes();
    }
    
    /**
     * Get the trailer for this object.
     *
     * @return an array containing the footer.
     */
    public byte[] getTrailer() {	
	// Only one line break is needed if the previous byte read was already a line feed
	if(lastRead == '\n')	    
	    return "\r\n".getBytes();	
	// Two CRLFs end the encoded body with a line break plus a blank line before the next boundary.
	return "\r\n\r\n".getBytes();
    }
    
     /**
     * Return the length of this part.
     *
     * @return the length of the this part represented by this object.
     */    
    public long getLength() {
	// The length is computed from the base64 output size at 76-character lines plus header and
	// trailer, so it must be called with the same boundary and types used for reading.
	return ((BASE64EncodeInputStream)in).getOutputLength(length, 76) + getHeader().length + getTrailer().length;
    }
    
    /**
     * Get an input stream to the content of this part.
     *
     * @return the Inputstream
     */
    public InputStream getContentInputStream() {
	return in;
    }

    /**
     * Sets the flag that determines whether the method
     * attempts to read the original header of this part.
     */
    public void setSkipHeader() {
	bHeaderRead = true;
    }
    
    /**
     * Assign a new boundary for this part.
     * 
     * @param boundary new boundary string
     */
    public void setBoundary(String boundary) {
	this.boundary = boundary;
    }    
    
    /**
     * Gets the content-type of this part.
     * 
     * @return the content-type of this part.
     */
    public String[] getContentType() {
        return contentType;
    }    
    
    /**
     * Sets the content-type of this part.
     * 
     * @param type the content-type of the file.
     */
    public void setContentType(String type) {
    	// A null argument is ignored and the earlier content type is kept.
    	if(type != null) {
        	contentType = new String[1];
    		contentType[0] = type;
    	}
    }    

    /**
     * Sets the content-type of this part.
     * 
     * @param types the content-types of the file.
     */
    public void setContentType(String [] types) {
		if(types != null) {
	        contentType = new String[types.length];
			// The array is copied, so changes the caller makes to its own array later do not
			// affect this part.
			System.arraycopy(types, 0, contentType, 0, types.length);
		}
    }      

    /**
     * Sets the transfer encoding of this part.<br>
     * This has no effect on the data encoding.
     * 
     * @param enc the transfer encoding of this part
     */
    public void setTransferEncoding(String enc) {
        transferEncoding = enc;
    }                
    
    /**
     * Gets the transfer encoding of this part.<br>
     * This has no effect on the data encoding.
     * 
     * @return the transfer encoding of this part.
     */
    public String getTransferEncoding() {
        return transferEncoding;
    }                
}
