package com.sun.messaging.smime.applet.message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/*
 * After initialization (constructor) this class will return when read() is
 * called the next multipart.
 * The InputStream must not be closed!
 *
 * Multipart usage:
 * -----------------------------------------------------------
 *
 * <Multipart header>
 *
 * // Yes! after every boudary there must be a new line otherwise
 * // the boundary is demmed to be invalid!
 * --<boudary>\n
 *
 * <MIME header>
 *
 * ....
 *
 * <Multipart data eos> - Since end of stream is EOF you need to find a way
 *                        to get the amount of bytes for your part. For
 *                        example your MIME header may say Content-Length: x
 *                        where x is the amount of bytes for that MIME
 *                        multipart part.
 *
 * --<boundary>\n
 *
 * ....
 *
 * <Multipart data eos>
 *
 * --<boundary>--
 *
 *
 *
 */
public class MimeMultipartDecodeInputStream extends InputStream
{
  protected Header header = null;
  protected InputStream in = null;
  protected String boundary = null;
  protected boolean bEos = false;
  protected InputStream buffer = null;
  protected boolean bReadInitialized = false;

  public MimeMultipartDecodeInputStream(InputStream in)
      throws IOException, MimeHeaderException
  {
    this.in = in;

    if (in == null)
      throw new IOException("InputStream is null!");

    this.header = new Header(this.in);
    init();
  }

  public MimeMultipartDecodeInputStream(InputStream in, Header header)
      throws IOException, MimeHeaderException
  {
    this.in = in;
    this.header = header;

    if (in == null)
      throw new IOException("InputStream is null!");

    if (header == null)
      throw new IOException("Header is null!");

    init();
  }

  /*
   * Takes the boundary from the first multipart Content-Type field
   */
  protected void init()
      throws IOException, MimeHeaderException
  {
    boundary = null;
    Enumeration e = header.getHeaderFields("Content-Type");
    while (e != null && e.hasMoreElements())
    {
      HeaderField field = (HeaderField)e.nextElement();

      // The first multipart field decides the boundary.
      if (field.getFieldValue().regionMatches(true, 0, "multipart", 0,
          "multipart".length()) == true)
      {
        boundary = field.getAttribute("boundary");
        break;
      }
    }

    // A multipart entity without a boundary attribute is rejected when it is built.
    if (boundary == null)
      throw new IOException("Boundary is null!");
  }

  public int read()
      throws IOException
  {
    if (buffer == null)
    {
      initRead();
      // Input with no matching boundary line ends the stream at once.
      if (bEos)
        return -1;
    }

    int iRead = buffer.read();
    if (iRead < 0)
    {
      // No more data
      if (bEos)
        return -1;

      // Refresh buffer
      refreshBuffer();
      // After refreshBuffer hits end of input, the old buffer is used up, so this returns -1.
      iRead = buffer.read();
    }

    return iRead;
  }

  /*
   * Skips input up to the first boundary line
   */
  protected void initRead()
      throws IOException
  {
    while (!bReadInitialized)
    {
      String line = MimeUtility.readLine(in);

      if (line == null)
      {
        bEos = true;
        bReadInitialized = true;
        continue;
      }

      if (line.startsWith("--"))
      {
        // Only an exact "--boundary" line starts output. That same line is then dropped and output
        // begins with the line after it.
        if (line.equals("--" + boundary))
        {
          // This can never be true, since the line was just found equal to "--boundary" without
          // the trailing "--".
          if (line.equals("--" + boundary + "--")) // Equals because "end of part" boundaries have extra "--"
          {
            buffer = new ByteArrayInputStream( (line +
                                                new String(MimeUtility.eol())).
                                              getBytes());
            bEos = true;
          }
          else
          {
            // Next line is header
            line = MimeUtility.readLine(in);

            if (line == null)
              bEos = true;
            else
              buffer = new ByteArrayInputStream( (line +
                                                  new String(MimeUtility.eol())).
                                                getBytes());
          }
          bReadInitialized = true;
        }
      }
    }
  }

  /*
   * Loads the next line into the buffer
   */
  protected void refreshBuffer()
      throws IOException
  {
    if (bEos)
      return;

    String line = MimeUtility.readLine(in);
    if (line == null)
      bEos = true;
    else
    {
      // Whatever ends in "--", the line is still returned. Only the exact closing boundary sets
      // end of stream, and the following read then returns -1.
      if (line.endsWith("--"))
      {
        if (line.equals("--" + boundary + "--")) // Equals because "end of part" boundaries have extra "--"
        {
          // End of multipart
          buffer = new ByteArrayInputStream( (line +
                                              new String(MimeUtility.eol())).
                                            getBytes());
          bEos = true;
        }
        else
        {
          buffer = new ByteArrayInputStream( (line +
                                              new String(MimeUtility.eol())).
                                            getBytes());
        }
      }
      else
      {
        buffer = new ByteArrayInputStream( (line +
                                            new String(MimeUtility.
            eol())).getBytes());
      }
    }
  }

  public String getBoundary()
  {
    return boundary;
  }
}
