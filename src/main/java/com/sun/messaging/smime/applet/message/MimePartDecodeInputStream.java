package com.sun.messaging.smime.applet.message;

import com.sun.messaging.smime.applet.util.BASE64DecodeInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Enumeration;

/**
 * Reads the data from the smime message and returns a decoded Mime Part data
 * <br/><code>InputStream</code>.
 * <br/>It can read nested message parts recursively, and detects if
 * <br/>it is attachment (by looking in the Content-Disposition field).
 * <br/>If the message is an attachment and containing a Content-Type field,
 * <br/>it will return the Content-Type as well.
 */
public class MimePartDecodeInputStream extends InputStream {

    protected Header header = null;
    protected InputStream in = null;
    protected String boundary = null;
    protected boolean bEos = false;
    protected boolean bAttachment = false;
    protected String filename = null;
    protected String contentType = null;

    /**
     * Creates a mime part input stream from the given stream and
     * <br/>a boundary string.
     *
     * The header is read from the beginning of the stream.
     * @param in The input stream
     * @param boundary The boundary (a string without the dashes, or
     * Content-Type header
     * @throws IOException if something goes wrong
     * @throws MimeHeaderException  if parsing the headers goes wrong
     */
    public MimePartDecodeInputStream(InputStream in, String boundary)
            throws IOException, MimeHeaderException {
        this.in = in;
        if (in == null) {
            throw new IOException("InputStream is null!");
        }
        this.boundary = boundary;

        int iRead;

        // Skip leading line breaks, get the header of the
        // mime part. Get an input stream after the header and
        // set it to the boundary.
        try {
            // A one-byte pushback is enough because only the first non-line-break byte has to be
            // returned to the stream before the header is parsed.
            PushbackInputStream pbis = new PushbackInputStream(in, 1);
            do {
                iRead = pbis.read();
                if (iRead < 0) {
                    throw new EOFException(
                            "End of File reached trying to read Mime Part header!");
                }
            }
            while (iRead == 0x0d || iRead == 0x0a);

            // Puts back the first header byte, so Header sees the part starting exactly at its
            // first field.
            pbis.unread(iRead);

            header = new Header(pbis);
            // From here on, reads stop at the first line starting with "--" plus the boundary, so
            // the body never runs into the next part.
            this.in = new TokenEndedInputStream(pbis, this.boundary);

            init();
        }
        catch (EOFException e) {
            // Input that ends before a part header marks end of stream: there is no further part,
            // and the header stays null. Any other I/O failure is thrown.
            bEos = true;
        }

    }

    /**
     * Creates a mime part input stream with a given header and
     * <br/>a boundary string
     * @param in The input stream
     * @param header The header object
     * @param boundary The boundary (a string without the dashes, or
     * Content-Type header, or null
     */
    public MimePartDecodeInputStream(InputStream in, Header header, String boundary)
            throws IOException, MimeHeaderException {
        this.in = in;
        this.header = header;
        this.boundary = boundary;
        if (in == null) {
            throw new IOException("InputStream is null!");
        }
        if (header == null) {
            throw new IOException("Header is null!");
        }

        init();
    }

    /**
     * Initialises all the member variables from the header and input stream
     * @throws IOException if something goes wrong
     * @throws MimeHeaderException if parsing the headers goes wrong
     */
    protected void init() throws IOException, MimeHeaderException {
        HeaderField hf;
        String type;

        // If the Content-Type field is multipart/alternative,
        // bypass this level; otherwise return the input stream as
        // it is (plain text or attachment)
        if (header.getHeaderFields("Content-Type") != null &&
                header.getHeaderFields("Content-Type").hasMoreElements()) {
            // Only the first Content-Type field is used, and later duplicates are ignored.
            hf = (HeaderField) header.getHeaderFields("Content-Type").nextElement();
            type = hf.getFieldValue().toLowerCase();
            // A multipart/alternative part is replaced by its own decoding stream. Any transfer
            // decoding below is then layered on top of that stream.
            if (type.equalsIgnoreCase("multipart/alternative")) {
                // Throws exceptions!!
                in = new MPAlternativeDecodeInputStream(in, header);
            }
        }

        // If the Content-Transfer-Encoding field is base64, then
        // provide a decoder on top of it
        String encoding;
        if (header.getHeaderFields("Content-Transfer-Encoding") != null &&
                header.getHeaderFields("Content-Transfer-Encoding").hasMoreElements()) {
            hf = (HeaderField) header.getHeaderFields("Content-Transfer-Encoding").nextElement();
            encoding = hf.getFieldValue().toLowerCase();
            // A prefix match, so a value with trailing text after "base64" still selects the
            // decoder.
            if (encoding.startsWith("base64")) {
                in = new BASE64DecodeInputStream(in);
            }
        }

        // If the Content-Disposition field states that the mime
        // part is an attachment, then mark it as such.
        // Take the file name from the filename attribute of the
        // Content-Disposition field, with path separators removed.
        //
        String disp;
        if (header.getHeaderFields("Content-Disposition") != null &&
                header.getHeaderFields("Content-Disposition").hasMoreElements()) {
            hf = (HeaderField) header.getHeaderFields("Content-Disposition").nextElement();
            disp = hf.getFieldValue().toLowerCase();
            // The filename attribute is read even when the disposition is not "attachment", but
            // getFilename returns it only for attachments.
            if (disp.startsWith("attachment")) {
                bAttachment = true;
            }

            filename = hf.getAttribute("filename");
            if (filename != null) {
               // Drops every '/' and '\' so the name cannot point into another directory. For
               // example, "..\\dir/a.txt" becomes "..dira.txt".
               removeSeparators();
            }
        }

    }

    /**
     * Precondition: filename is not null. An empty name stays empty.
     */
    private void removeSeparators() {
        int nCount = filename.length();
        String newName = new String();

        for(int i = 0; i < nCount; i++) {
            if((filename.charAt(i) != '\\') && (filename.charAt(i) != '/'))
                newName += filename.charAt(i);
        }

        filename = newName;
    }

    /**
     * Read next byte
     * @return The read byte as an int
     * @throws IOException if something goes wrong
     */
    @Override
    public int read() throws IOException {
        if (bEos) {
            return -1;
        }
        return in.read();
    }

    /**
     * Close the input stream
     * @throws IOException if something goes wrong
     */
    @Override
    public void close() throws IOException  {
        in.close();
    }

    /**
     * Returns true if this is an attachment
     * @return true if the current mime part is an attachment
     */
    public boolean isAttachment() {
        return bAttachment;
    }

    /**
     * If the current mime part is an attachment, then return the
     * attachment file name; otherwise return null
     * @return The name of the current file
     */
    public String getFilename() {
        if (isAttachment()) {
            return filename;
        }
        else {
            return null;
        }
    }

    /**
     * Returns the header object
     * @return The header of the current mime part
     */
    public Header getHeader() {
        return header;
    }

    /** The content type of the part being processed.
     *
     * Use only when the part is an attachment.
     * @return The content type of the current mime part
     */
    public String getContentType() {

        // The value is cached after the first successful lookup. A part with no Content-Type field
        // is looked up again on every call.
        if (contentType == null) {

           if( getHeader() == null )
              return null;

           try {
              Enumeration e = getHeader().getHeaderFields("Content-Type");
              HeaderField hf;
              if (e.hasMoreElements()) {
                 hf = (HeaderField) e.nextElement();
                 contentType = hf.getFieldValue();
              }
           }
           catch( NullPointerException e) {
              // Guards against getHeaderFields returning null when the field is absent.
              return null;
           }
        }

        return contentType;
    }
}
