/*
 * Reads a MIME message: it parses the header from the given stream, or takes one already parsed,
 * then layers decoders over the body so read() returns decoded bytes. init() runs from each public
 * constructor. It may wrap the buffered stream first in a multipart splitter, for any multipart
 * type except multipart/alternative, and then in a base64 decoder, so base64 decoding applies to
 * the multipart output. The header accessors read fields from the same Header object and cache the
 * first lookup in the fields below. The list forms join recipient values with commas.
 */
package com.sun.messaging.smime.applet.message;

import com.sun.messaging.smime.applet.util.BASE64DecodeInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class MimeDecodeInputStream extends InputStream
{
  protected Header header = null;
  protected InputStream in = null;
  protected boolean bMultipart = false;
  protected String boundary = null;
  /**
   * Recipient lists are built on the first call to the matching getter and reused after that.
   */
  protected Vector TO = null;
  protected Vector CC = null;
  protected Vector BCC = null;
  /**
   * Single-valued header caches. Each stays null until its getter finds the field, so an absent
   * field is looked up again on every call.
   */
  protected String From = null;
  protected String ReplyTo = null;
  protected String Subject = null;
  protected String messageID = null;
  protected String contentType = null;

  protected MimeDecodeInputStream()
  {
  }

  public MimeDecodeInputStream(InputStream in)
      throws IOException, MimeHeaderException
  {
    if (in == null)
      throw new IOException("InputStream is null!");

    // Reads go through a buffer. init() may replace this reference with decoding wrappers, so
    // read() and close() act on the outermost layer.
    this.in = new BufferedInputStream(in);

    // The header is parsed before init(), because init() depends on its Content-Type and
    // Content-Transfer-Encoding fields.
    header = new Header(in);
    init();
  }

  public MimeDecodeInputStream(InputStream in, Header header)
      throws IOException, MimeHeaderException
  {
    if (in == null)
      throw new IOException("InputStream is null!");

    if (header == null)
      throw new IOException("Header is null!");
    this.in = new BufferedInputStream(in);
    this.header = header;

    init();
  }

  /*
   * Wraps the stream for multipart and base64 content as the header requires
   */
  protected void init()
      throws IOException, MimeHeaderException
  {
    // Only the first Content-Type field is examined; a null or empty enumeration leaves the stream
    // unwrapped.
    if (header.getHeaderFields("Content-Type") != null &&
        header.getHeaderFields("Content-Type").hasMoreElements())
    {
      HeaderField hf = (HeaderField)header.getHeaderFields(
          "Content-Type").nextElement();
      // This is a case-insensitive prefix test, so 'Multipart/Mixed' qualifies while
      // 'multipart/alternative' in any case stays a single stream. Values shorter than nine
      // characters fail the length check before substring is reached.
      if (!hf.getFieldValue().equalsIgnoreCase("multipart/alternative") &&
          hf.getFieldValue().length() >= "multipart".length() &&
          hf.getFieldValue().substring(0, "multipart".length())
          .equalsIgnoreCase("multipart"))
      {
        in = new MimeMultipartDecodeInputStream(in, header);
        bMultipart = true;
        // The boundary is recorded only in the multipart case, and getBoundary() returns null
        // otherwise.
        boundary = hf.getAttribute("boundary");
      }
    }

    if (header.getHeaderFields("Content-Transfer-Encoding") != null &&
        header.getHeaderFields("Content-Transfer-Encoding").hasMoreElements())
    {
      String fv = ( (HeaderField)header.getHeaderFields(
          "Content-Transfer-Encoding").nextElement()).getFieldValue();
      // Any value starting with 'base64', regardless of case, adds a decoder. Since this wrap
      // comes after the multipart one, it decodes the splitter's output; other encodings pass
      // through undecoded.
      if (fv.length() >= "base64".length() &&
          fv.substring(0, "base64".length()).equalsIgnoreCase("base64"))
      {
        in = new BASE64DecodeInputStream(in);
      }
    }
  }

  /*
   * InputStream class methods
   */
  public int read()
      throws IOException
  {
    // Delegates to the outermost wrapper, so bytes come back already split and decoded as init()
    // arranged.
    return in.read();
  }

  public void close()
      throws IOException
  {
    if (in != null)
      in.close();
  }

  public Header getHeader()
  {
    return header;
  }

  public boolean isMultipart()
  {
    return bMultipart;
  }

  public String getBoundary()
  {
    if (isMultipart())
      return boundary;
    else
      return null;
  }

  public String getSubject()
  {
    // A null enumeration from getHeaderFields throws NullPointerException at hasMoreElements, and
    // the catch turns that into a null result; the getters below follow the same pattern.
    try
    {
      if (Subject == null)
      {
        Enumeration e = header.getHeaderFields("Subject");
        if (e.hasMoreElements())
        {
          HeaderField hf = (HeaderField)e.nextElement();
          Subject = hf.getFieldValue();
        }
      }
      return Subject;
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  public String getReplyTo()
  {
    try
    {
      if (ReplyTo == null)
      {
        Enumeration e = header.getHeaderFields("Reply-To");
        if (e.hasMoreElements())
        {
          HeaderField hf = (HeaderField)e.nextElement();
          ReplyTo = hf.getFieldValue();
        }
      }
      return ReplyTo;
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  public String getFrom()
  {
    try
    {
      if (From == null)
      {
        Enumeration e = header.getHeaderFields("From");
        if (e.hasMoreElements())
        {
          HeaderField hf = (HeaderField)e.nextElement();
          From = hf.getFieldValue();
        }
      }
      return From;
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  public Enumeration getTo()
  {
    try
    {
      if (TO == null)
      {
        // The vector is created before the lookup. If the lookup throws, this call returns null,
        // but TO remains an empty vector and later calls return an empty enumeration. Each To
        // field adds one entry, in header order.
        TO = new Vector();
        Enumeration e = header.getHeaderFields("To");
        while (e.hasMoreElements())
        {
          HeaderField hf = (HeaderField)e.nextElement();
          TO.addElement(hf.getFieldValue());
        }
      }
      return TO.elements();
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  /**
   * Joins the To values with ', ', so 'a@x' and 'b@y' give 'a@x, b@y'. A null result from getTo()
   * passes through as null.
   */
  public String getToString()
  {
    return stringVectorToList(getTo());
  }

  public Enumeration getCc()
  {
    try
    {
      if (CC == null)
      {
        CC = new Vector();
        Enumeration e = header.getHeaderFields("Cc");
        while (e.hasMoreElements())
        {
          HeaderField hf = (HeaderField)e.nextElement();
          CC.addElement(hf.getFieldValue());
        }
      }
      return CC.elements();
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  public String getCcString()
  {
    return stringVectorToList(getCc());
  }

  public Enumeration getBcc()
  {
    try
    {
      if (BCC == null)
      {
        BCC = new Vector();
        Enumeration e = header.getHeaderFields("Bcc");
        while (e.hasMoreElements())
        {
          HeaderField hf = (HeaderField)e.nextElement();
          BCC.addElement(hf.getFieldValue());
        }
      }
      return BCC.elements();
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  public String getBccString()
  {
    return stringVectorToList(getBcc());
  }

  public String getMessageID()
  {
    try
    {
      if (messageID == null)
      {
        Enumeration e = header.getHeaderFields("Message-ID");
        if (e.hasMoreElements())
        {
          HeaderField hf = (HeaderField)e.nextElement();
          messageID = hf.getFieldValue();
        }
      }
      return messageID;
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  public String getContentType()
  {
    try
    {
      if (contentType == null)
      {
        Enumeration e = header.getHeaderFields("Content-Type");
        if (e.hasMoreElements())
        {
          HeaderField hf = (HeaderField)e.nextElement();
          contentType = hf.getFieldValue();
        }
      }
      return contentType;
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  /**
   * Joins a vector the same way as the Enumeration overload; null gives null and an empty vector
   * gives an empty string.
   */
  protected String stringVectorToList(Vector v)
  {
    if (v == null)
      return null;

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < v.size(); i++)
    {
      if (i != 0)
        sb.append(", ");
      sb.append(v.elementAt(i));
    }
    return sb.toString();
  }

  /**
   * Each element is cast to String, so all elements must be Strings. An empty enumeration gives an
   * empty string.
   */
  protected String stringVectorToList(Enumeration e)
  {
    if (e == null)
      return null;

    StringBuffer sb = new StringBuffer();
    // The flag places the separator before every element except the first.
    boolean bFirst = true;
    while (e.hasMoreElements())
    {
      if (!bFirst)
        sb.append(", ");
      sb.append( (String)e.nextElement());
      bFirst = false;
    }
    return sb.toString();
  }
}
