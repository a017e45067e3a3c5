package com.sun.messaging.smime.applet.message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * InputStream that decodes a Mime multipart/alternative object.
 */

public class MPAlternativeDecodeInputStream extends InputStream {	
    /**
     * This list is public and static, so changing it affects every later decoder. The types are
     * compared ignoring case.
     */
    public static String[] preferredContentType = {
        "text/plain"
    };

    protected MimeMultipartDecodeInputStream multipart_in = null;

    protected InputStream in = null;

    /**
     * Creates an input stream decoder used to decode a multipart/alternative.
     *
     * @param in the underlying input stream
     */
    public MPAlternativeDecodeInputStream(InputStream in) throws IOException, MimeHeaderException {
	multipart_in = new MimeMultipartDecodeInputStream(in);
	init();
    }

    /**
     * Creates an input stream decoder used to decode a multipart/alternative. This
     * constructor is used if the header for the message was read by user.
     *
     * @param in the underlying input stream
     */
    public MPAlternativeDecodeInputStream(InputStream in, Header header) throws IOException, MimeHeaderException {
	multipart_in = new MimeMultipartDecodeInputStream(in, header);
	init();
    }

    /**
     * Reads the next byte of the selected part.
     *
     */
    public int read() throws IOException {	
	return in.read();
    }

    /**
     * Closes the selected part and the multipart stream.
     */
    public void close() throws IOException {
	if(in != null)
	    in.close();
	multipart_in.close();
    }
    
    protected void init() throws IOException, MimeHeaderException {
	
	initParts(); 
	
    }
    
    /**
     *  Initialize the parts of the multipart.
     */
    protected void initParts() throws IOException, MimeHeaderException {
	
	MimePartDecodeInputStream mpin = null;
	
	Vector v = new Vector();
	
	File f;
	OutputStream out = null;
	
	// Parse the parts
	// Every part is copied into a temporary file before any reading starts, so the whole multipart
	// is consumed during construction.
	while(true)
	{	    
	    mpin = new MimePartDecodeInputStream(multipart_in, multipart_in.getBoundary());
	    f = TempFile.createTempFile("mail", ".tmp");
	    v.addElement(new PartRecord(mpin.getContentType(), f));
	    
	    out = new FileOutputStream(f);
	    
	    boolean bRead = false;
	    
	    int iRead = 0;	    
	    // Copy this part into its temporary file
	    try
	    {
		while((iRead = mpin.read()) >= 0)
		{
		    if(!bRead)
		    {
			bRead = true;
		    }
		
		    out.write(iRead);
		}
	    }
	    finally
	    {
		out.close();
	    }
	    
	    // If no more part
	    if(!bRead)
	    {
		break;
	    }
	}
	
	// Get the parts by our content-type preferences
	// Default behavior is to get the first part whatever it is.
	for(int j = 0; j < preferredContentType.length; j++)
	{
	    for(int i = 0; i < v.size(); i++)
	    {
		PartRecord rec = (PartRecord)v.elementAt(i);
		
		// The first part is opened once as the fallback. A preferred match closes it and opens
		// its own stream.
		if(i == 0 && in == null)
		    in = new FileInputStream(rec.file);
		
		if(rec.type != null)
		{
		    if(rec.type.equalsIgnoreCase(preferredContentType[j]))
		    {
			in.close();
			in = new FileInputStream(rec.file);			
			return;
		    }
		}
	    }
	}
    }
    
}
