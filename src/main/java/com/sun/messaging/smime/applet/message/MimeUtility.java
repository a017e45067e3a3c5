package com.sun.messaging.smime.applet.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Methods for parsing and operating a MIME message.
 */
public class MimeUtility {

  /**
   * CRLF is the line ending used by every line read and by the line ending written back by
   * TokenEndedInputStream.
   */
  protected static byte[] end_of_line = {(byte) 0x0d, (byte) 0x0a  } ;

  /**
   * Returns the end-of-line byte sequence.
   * @return The end of line character sequence in a byte array
   */
  public static byte[] eol() {
    return end_of_line;
  }

  /**
   * Reads a line from this input stream, where lines are separated with the
   * end-of-line defined in end_of_line member variable.
   * @param in The input stream to read from
   * @throws IOException When I/O error occurs
   * @return The lines read in a String object
   */
  public static String readLine(InputStream in) throws IOException {
    // The trailing CRLF is not part of the returned line. The bytes become a String with the
    // platform default charset.
    byte[] line = MimeUtility.readToken(in, eol());
    if (line == null) {
      return null;
    }
    return new String(line);
  }

  /**
   * Tries to find a token in the read data from the input stream. Returns all
   * the data before the discovered given token. If the stream ends before the
   * token is found then all the data read so far will be returned. If no read
   * data is available and the stream ends without finding the token, it
   * returns null.
   * @param in Input stream to read from
   * @param separator A byte array with the token
   * @throws IOException When I/O error occurs
   * @return The data read before the token in a byte array, or null
   */
  public static byte[] readToken(InputStream in, byte[] separator) throws IOException {

    // Collects the bytes before the separator. Bytes from a partial separator match are also
    // written here once the match fails.
    ByteArrayOutputStream  bos = new ByteArrayOutputStream();
    ByteArrayOutputStream  tmp = null;
    ByteArrayInputStream   buf = null;

    boolean        bEot       = false; // End of token
    boolean        bEof       = false; // End of file
    int            iRead      = 0;
    byte           b;

    iRead = in.read();
    if (iRead < 0)
      bEof = true;

    // Read input stream
    //
    while( !bEot && !bEof ) {
      // A non-negative read fits in one byte. This byte is compared with the separator bytes as
      // signed values, matching how the separator is stored.
      b = (byte)(iRead & 0xff);

      // If the first byte of the separator is found in the
      // read data, check if it is truly the separator
      //
      if( b == separator[0] ) {
        // Assume a match until one of the following separator bytes differs.
        bEot = true;
        tmp  = new ByteArrayOutputStream();
        tmp.write(iRead);

        // Check if we can find the rest
        //
        for( int i = 1; i < separator.length; i++) {
          // Bytes held back from an earlier failed match are consumed first, then the stream is
          // read.
          if( buf == null )  {
            iRead = in.read();
          }
          else {
            iRead = buf.read();
            if( iRead < 0 ) {
              iRead = in.read();
              buf = null;
            }
          }
          if( iRead < 0 ) {
            // End of stream in the middle of a separator: the partial match is kept as data. Null
            // is returned only if nothing at all was read.
            if( tmp.size() > 0 )
              bos.write(tmp.toByteArray());
            if( bos.size() > 0 )
                return bos.toByteArray();
            else
                return null;
           }
           tmp.write(iRead);
           b = (byte)(iRead & 0xff);
           if( b == separator[i] ) {
              continue;
           }
           else {
              // On a mismatch only the first byte is output; the bytes after it are scanned again,
              // since one of them may start the separator.
              bEot = false;
              bos.write(separator[0]);
              break;
           }
        }

        // Token found successfully
        //
        if (bEot) {
          // The separator itself is consumed and never returned.
          return bos.toByteArray();
        }

        // Else create a new buffer to read later, ahead of any bytes still held back
        //
        while( buf != null && (iRead = buf.read()) >= 0 )
          tmp.write(iRead);
        byte[] rest = tmp.toByteArray();
        buf = new ByteArrayInputStream(rest, 1, rest.length - 1);
      }
      else {
        // Simply write the byte to the output stream
        bos.write(iRead);
      }

      // Read next byte and check if we are at the end of file
      //
      if( buf != null ) {
        // Read data from buffer
        //
        iRead = buf.read();
        // While buffered bytes remain, the stream is not read, so the next loop pass handles the
        // buffered byte.
        if( iRead >= 0 )
          continue;
        else
           buf = null;
      }

      // Read data from the input stream
      //
      iRead = in.read();
      if (iRead < 0)
        bEof = true;
    }

    // An empty result at end of stream is reported as null, so callers can tell end of data from
    // an empty line ended by a separator.
    if( bEof ) {
      if( bos == null )
        return null;
      else if( bos.size() == 0)
        return null;
    }

    return bos.toByteArray();
  }

}
