package com.sun.messaging.smime.applet.message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Inputstream that produces data read from another input stream, line by line,
 * until it encounters a line starting with &quot;--&quot; followed by a given
 * alphanumeric string token.
 * <br/>For example if the token is 1234567890, encountering a line starting
 * with --1234567890 means that the token has been met.
 */
public class TokenEndedInputStream extends InputStream {

    protected InputStream   in = null;
    protected String        token = null;

    protected boolean       bEos = false;
    protected boolean       bDone = false;
    protected InputStream   buffer = null;

    protected boolean       bReadInitialized = false;

    /**
     * TokenEndedInputStream Constructor.
     * <br/>The token is a string like 1234567890. MIME data encountering
     * <br/>--1234567890 means that the token has been met.
     * @param in     The input stream to read from
     * @param token  The string that indicates end of data
     * @throws IOException if the given stream is null
     */
    public TokenEndedInputStream( InputStream in, String token )
        throws IOException
    {
        this.in = in;
        if( in == null )
          throw new IOException("InputStream is null!");

        this.token = token;

        try {
          init();
        }
        catch( IOException e ) {
          // Kept for subclasses whose init may fail: the stream then reads as empty.
          bEos = true;
          buffer = null;
        }

    }

    /**
     * Called from the constructor. The actual read initialisation
     * happens on the first read call, in initRead().
     */
    protected void init()
     throws IOException
    {
      // Nothing to do here; reading is initialised on the first read
    }

    /**
     * Reads the next byte data from this input stream.
     * @return the next byte of data, or <code>-1</code> if the end of the
     *             stream is reached.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public int read() throws IOException {
      if( bDone )
        return -1;

      // The first read scans ahead for the opening data line.
      if( buffer == null ) {
        if( !bEos )
          initRead();
        if( buffer == null ) {
           bDone = true;
           return -1;
        }
      }

      int iRead = buffer.read();

      if( iRead < 0 ) {
        // After the final line is buffered, end of stream is reported only once that buffer is
        // drained.
        if(bEos) {
          bDone = true;
          return -1;
        }
        else {
          refreshBuffer();
          // A boundary line ends the data. The boundary line itself is consumed from the
          // underlying stream.
          if(buffer == null) {
            bDone = true;
            return -1;
          }
          iRead = buffer.read();
        }
      }
      return iRead;
    }

    /**
     * Initialise the read
     * @throws IOException If an I/O error occurs
     */
    protected void initRead() throws IOException {
      // Boundary lines that are not the closing one are skipped. A closing "--token--" line gives
      // an empty stream.
      while( !bReadInitialized ) {
        String line = MimeUtility.readLine(in);
        if (line == null)
        {
          // If the stream ends before any data, a single CRLF is returned rather than nothing.
          buffer = new ByteArrayInputStream(MimeUtility.eol());
          bEos = true;
          bReadInitialized = true;
        }
        else if ( !line.startsWith("--" + token) ) {
          // Each line is given back with its CRLF restored, converted with the platform default
          // charset.
          buffer = new ByteArrayInputStream((line + new String(MimeUtility.eol())).getBytes());
          bReadInitialized = true;
        }
        // Stop initialisation
        //
        else if( line.equals("--" + token + "--") ) {
          buffer = null;
          bEos = true;
          bReadInitialized = true;
          break;
        }
      }
    }

    /**
     * Refresh the buffer
     * @throws IOException If an I/O error occurs
     */
    protected void refreshBuffer() throws IOException {
    	if (!bEos) {
    		if (in == null) {
    			bEos = true;
    			return;
    		}
    		String line = MimeUtility.readLine(in);
    		if (line == null) {
    			buffer = new ByteArrayInputStream(MimeUtility.eol());
    			bEos = true;
    		}
    		else if (line.length() == 0) {
    			// Blank lines are kept as a bare CRLF.
    			buffer = new ByteArrayInputStream(MimeUtility.eol());
    		}
    		else if (line.startsWith("--" + token)) {
    			buffer = null;
    			bEos = true;
    		}
    		else {
    			buffer = new ByteArrayInputStream((line + new String(
                     MimeUtility.eol())).getBytes());
    		}
    	}
    }

    /**
     * Close the stream
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void close() throws IOException {
        in.close();
    }

}
