package com.sun.messaging.smime.applet.message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents the header of a Mime message/part.
 *  
 */

public class Header {
	
	private final static boolean bHeaderDebug = false;
	
	protected Hashtable headers = null;
	
	/**
	 * Create a default header properties 
	 */
	public Header()
	{
	}
	
	/**
	 * Creates a header by reading header lines from the input stream
	 * up to the first blank line or the end of the stream.
	 */
	public Header(InputStream in) throws IOException, MimeHeaderException {
		
		String line = null;
		
		StringBuffer sb = new StringBuffer();
				
		// Lines starting with a space or tab are folded into the previous field, trimmed and
		// joined with one space.
		while((line  = MimeUtility.readLine(in)) != null)
		{
			if(line.trim().length() > 0)
			{
				if(line.startsWith(" ") || line.startsWith("\t"))
				    sb.append(" " + line.trim());
				else
				{
					
					if(sb.length() > 0)
					{
						addHeaderField(new HeaderField(sb.toString()));
					}

					// A new field name starts here; the field collected so far is stored first.
					sb = new StringBuffer(line);
   				}
			}
			else
			{
				// A blank line ends the header
				if(sb != null)
				{
					if(sb.length() > 0)
					{
						addHeaderField(new HeaderField(sb.toString()));
					}
					
					sb = null;
				}
				
				break;
			}
		}
		
		// Add the last field if the stream ended without a blank line
		if(sb != null)
		{
			if(sb.length() > 0)
			{
				addHeaderField(new HeaderField(sb.toString()));
			}
			
			sb = null;
		}
		
		// A stream with no header lines raises an IOException, which makes an empty header
		// impossible through this constructor.
		if(headers == null)
			throw new IOException("Header is null!");
		
		if(headers.size() == 0)
			throw new IOException("Header is null!");
				
	}
	
	/**
	 * Adds an existing header field.
	 * 
	 * @param hf the instance of the header field.
	 */
	public void addHeaderField(HeaderField hf) {
		
		if(headers == null)
			headers = new Hashtable();
		
		// Keys are lower-cased, so look-ups ignore case and repeated fields with the same name are
		// kept in arrival order.
		Vector v = (Vector)headers.get(hf.getFieldName().toLowerCase());
		if(v == null)
		{
			v = new Vector();
			v.addElement(hf);
			headers.put(hf.getFieldName().toLowerCase(), v);
		}
		else
		    v.addElement(hf);               	    
	}
	
	/**
	 * Gets the header fields of the specified name.
	 * 
	 * @param field the header field name
	 * @return the header fields of the given name
	 */
	public Enumeration getHeaderFields(String field) {
		
		// This returns null, not an empty enumeration, when the name is absent or nothing was
		// added.
		if(headers == null)
			return null;
		
		Vector v = (Vector)headers.get(field.toLowerCase());
		if(v == null)
			return null;
		else
		    return v.elements();
		
	}
		
	/**
	 * Gets the header fields in this message.
	 *
	 * @return Enumeration containing all header fields set
	 *	in this header
	 */
	public Enumeration getHeaderFields() {
		
		if(headers == null)
			return null;
		
    		// Fields are flattened in Hashtable order, so the order across different names is not
    		// the input order.
    		Vector v = new Vector();
    		
    		Enumeration e = headers.elements();
    		while(e.hasMoreElements())
    		{
    		    
    			Vector vFields = (Vector)e.nextElement();
    			Enumeration eFields = vFields.elements();
    			while(eFields.hasMoreElements())
    			{
    				v.addElement(eFields.nextElement());
    			}   			
    		}
    		
		return v.elements();
	}
	    	    
    /**
     * Remove a header field.
     * 
     * @param field name of the field to be removed.
     */
    public void removeHeaderField(String field) {
	
	if(headers == null)
	    return;
	
	// Every field with this name is removed, whatever its case.
	headers.remove(field.toLowerCase());
    }
	
    
    /**
     * Gets a string representation of all headerfields.
     *
     * @return a string representation
     */
    public String toString() {
        try {	
	    StringBuffer sb = new StringBuffer();
	    
	    Enumeration e = getHeaderFields();
	    while(e.hasMoreElements())
	    {	
	        sb.append(((HeaderField)e.nextElement()).toString() + new String(MimeUtility.eol()));
	    } 
	    return sb.toString();
	}
	catch(NullPointerException npe) { 
	    return null;
	}
    }    
		
}
