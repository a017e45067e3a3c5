/*
 * Builds an outgoing MIME message as a stream. Callers set addresses, subject, extra header lines,
 * a body and attachments; read() then emits the header text, the body part, each attachment in
 * order and, for multipart messages, the closing boundary. The constructor generates a random
 * boundary and message ID, and body and attachment wrappers take the boundary when they are added,
 * so setBoundary must come first. The header is rendered once, on the first read(), by
 * getHeaderString(), which also decides multipart mode and tells a single part to skip its own
 * header. getLength() computes the total byte count from the same pieces.
 */
package com.sun.messaging.smime.applet.message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class MimeEncodeInputStream extends InputStream
{

  /**
   * Duplicates are kept, and each remove call drops only the first equal entry.
   */
  protected Vector TO = new Vector();
  protected Vector CC = new Vector();
  protected Vector BCC = new Vector();
  protected String From = null;
  protected String ReplyTo = null;
  protected String Subject = null;

  /**
   * When false, getHeaderString() leaves out the ID, addressing, subject, version and extra header
   * lines and emits only the content header part.
   */
  protected boolean m_fullHeader = true;

  /*
   * MessageInputStream is the Body of the message.
   */
  protected MessageInputStream message = null;
  protected long messageLength = 0;

  /**
   * Holds AttachmentInputStream objects in insertion order; positions match the indices returned
   * by addAttachment.
   */
  protected Vector attachments = new Vector();

  protected String messageID = null;

  /*
   * Header fields that can be set by the users
   */
  protected String mimeVersion = "1.0";
  protected String boundary = null;
  protected String contentType = null;
  protected Vector messageHeaders = new Vector();

  /*
   * Internal use variables
   * It is used to know if the message is a multipart message
   */
  protected boolean bMultiPart = false;

  /*
   * bHeaderDone will be set to true as soon as the header
   * has been completely read.
   */
  protected InputStream header_in = null;
  /**
   * The done flags only move from false to true, so read() passes through header, body,
   * attachments and end boundary once each.
   */
  protected boolean bHeaderDone = false;

  /*
   * bMessageDone will be set to true as soon as the Message has
   * has been completely read
   */
  protected boolean bMessageDone = false;

  /*
   * bAttachmentsDone will be set to true as soon as all the Attachments
   * have been read in
   */
  protected AttachmentInputStream attachment_in = null;
  protected boolean bAttachmentsDone = false;
  /**
   * Position of attachment_in within attachments while streaming.
   */
  protected int iAttachmentIndex = 0;

  /*
   * bMultipartDone will be set to true as soon as the multipart end boundary
   * has been read in
   */
  protected InputStream multipart_end_in = null;
  protected boolean bMultipartDone = false;

  /*
   * Default constructor
   */
  public MimeEncodeInputStream()
  {
    // Also sets messageID, because createBoundary builds on createMessageID.
    createBoundary();
  }

  public void setFullHeader(boolean fullHeader)
  {
    m_fullHeader = fullHeader;
  }

  public int read(byte[] b)
      throws IOException
  {
    return read(b, 0, b.length);
  }

  /**
   * Fills b one byte at a time from read(). It returns -1 only if the first byte is already at end
   * of stream; otherwise it returns the count read, which is less than len if the stream ends
   * partway. For example, 3 bytes left with len 10 returns 3.
   */
  public int read(byte[] b, int off, int len)
      throws IOException
  {
    if (b == null)
    {
      throw new NullPointerException();
    }
    else if ( (off < 0) || (off > b.length) || (len < 0) ||
             ( (off + len) > b.length) || ( (off + len) < 0))
    {
      throw new IndexOutOfBoundsException();
    }
    else if (len == 0)
    {
      return 0;
    }

    int c = read();
    if (c == -1)
    {
      return -1;
    }
    b[off] = (byte)c;

    int i = 1;
    try
    {
      for (; i < len; i++)
      {
        c = read();
        if (c == -1)
        {
          break;
        }
        if (b != null)
        {
          b[off + i] = (byte)c;
        }
      }
    }
    catch (IOException ee)
    {
      throw ee;
    }
    return i;
  }

  public int read()
      throws IOException
  {
    // The first call renders the header, which fixes multipart mode and the content type. Header
    // settings changed after that do not affect this stream.
    initRead();

    int iRead = 0;
    // Header
    if (!bHeaderDone)
    {
      // Header bytes come first. When this buffer is exhausted, the same call moves on to the
      // body.
      iRead = header_in.read();
      if (iRead >= 0)
      {
        return iRead;
      }
      else
      {
        bHeaderDone = true;
      }
    }

    // Message Body
    if (!bMessageDone)
    {
      // With no body set, the stream goes straight to the attachments.
      if (message == null)
      {
        bMessageDone = true;
      }
      else
      {
        iRead = message.read();
        if (iRead >= 0)
        {
          return iRead;
        }
        else
        {
          bMessageDone = true;
        }
      }
    }

    // Attachments
    if (!bAttachmentsDone)
    {
      // Picks the first attachment lazily. For a single-attachment message, getHeaderString() has
      // already set attachment_in to that same element 0.
      if (attachment_in == null)
      {
        if (attachments.size() > 0)
          attachment_in =
              (AttachmentInputStream)attachments.elementAt(iAttachmentIndex);
        else
          bAttachmentsDone = true;
      }

      // Each exhausted attachment is closed before the next one starts, so its underlying stream
      // is released once it has been sent.
      while (!bAttachmentsDone)
      {
        iRead = attachment_in.read();
        if (iRead >= 0)
          return iRead;
        else
        {
          if (attachment_in != null)
            attachment_in.close();
          // Advances while later attachments remain; after the last one the loop ends and control
          // falls through to the end boundary.
          if ( (iAttachmentIndex) < (attachments.size() - 1))
          {
            iAttachmentIndex++;
            attachment_in =
                (AttachmentInputStream)attachments.elementAt(iAttachmentIndex);
          }
          else
            bAttachmentsDone = true;
        }
      }
    }

    if (!bMultipartDone)
    {
      if (!isMultipart())
      {
        bMultipartDone = true;
      }
      else
      {
        if (multipart_end_in == null)
        {
          // For boundary B this gives '--B--' plus CRLF, which is the 2 + length + 4 bytes counted
          // in getLength().
          String endBoundary = "--" + boundary + "--\r\n";
          multipart_end_in = new ByteArrayInputStream(endBoundary.getBytes());
        }

        iRead = multipart_end_in.read();
        if (iRead >= 0)
          return iRead;
        else
        {
          bMultipartDone = true;
        }
      }
    }

    // Every stage is done, so this call and every later one report end of stream.
    return -1;
  }

  public void setSubject(String subject)
  {
    Subject = subject;
  }

  public String getSubject()
  {
    return Subject;
  }

  public void setReplyTo(String replyTo)
  {
    ReplyTo = replyTo;
  }

  public String getReplyTo()
  {
    return ReplyTo;
  }

  public void setFrom(String From)
  {
    this.From = From;
  }

  public String getFrom()
  {
    return From;
  }

  //To
  public void addTo(String to)
  {
    TO.addElement(to);
  }

  public void removeTo(String to)
  {
    TO.removeElement(to);
  }

  public Enumeration getTo()
  {
    return TO.elements();
  }

  //CC
  public void addCc(String cc)
  {
    CC.addElement(cc);
  }

  public void removeCc(String cc)
  {
    CC.removeElement(cc);
  }

  public Enumeration getCc()
  {
    return CC.elements();
  }

  //Bcc
  public void addBcc(String bcc)
  {
    BCC.addElement(bcc);
  }

  public void removeBcc(String bcc)
  {
    BCC.removeElement(bcc);
  }

  public Enumeration getBcc()
  {
    return BCC.elements();
  }

  // Boudary
  public String getBoundary()
  {
    return boundary;
  }

  public void setBoundary(String boundary)
  {
    this.boundary = boundary;
  }

  public String getMessageID()
  {
    return messageID;
  }

  public void setMessageID(String mid)
  {
    messageID = mid;
  }

  // Getters
  public String getToString()
  {
    return stringVectorToList(TO);
  }

  public String getCcString()
  {
    return stringVectorToList(CC);
  }

  public String getBccString()
  {
    return stringVectorToList(BCC);
  }

  // MessageHeaders
  public void addHeaderString(String header)
  {
    messageHeaders.addElement(header);
  }

  public void removeHeaderString(String header)
  {
    messageHeaders.removeElement(header);
  }

  /**
   * Returns the live vector, so changes made through it alter the header lines that are emitted.
   */
  public Vector getHeaderStrings()
  {
    return messageHeaders;
  }

  public void setMimeVersion(String mimeVersion)
  {
    this.mimeVersion = mimeVersion;
  }

  public String getMimeVersion()
  {
    return mimeVersion;
  }

  public void setContentType(String contentType)
  {
    this.contentType = contentType;
  }

  public String getContentType()
  {
    if (contentType == null)
    {
      // The message is multipart with two or more attachments, or with a body plus at least one
      // attachment. For example, a body and one attachment give 'multipart/mixed; boundary="B"'
      // and switch on multipart mode.
      if (attachments.size() > 1 ||
          message != null && attachments.size() > 0)
      {
        if (contentType == null)
          setContentType("multipart/mixed; boundary=\"" + getBoundary() + "\"");
        else
        {
          if (!contentType.toLowerCase().startsWith("multipart"))
            setContentType("multipart/mixed; boundary=\"" + getBoundary() +
                "\"");
        }
        setMultipart(true);
      }
      else
      {
        // Single-part case: no attachment, including a body alone, gives text/plain. Exactly one
        // attachment gives its content-type lines joined, each ending in CRLF, or text/plain if it
        // reports none.
        if (attachments.size() == 0)
          setContentType("text/plain");
        else // size == 1
        {
          String contentType = "text/plain";
          String ct[] = ( (AttachmentInputStream)attachments.elementAt(0))
              .getContentType();
          // Construct the ContentType string
          StringBuffer sb = new StringBuffer();
          if (ct != null && ct.length > 0)
          {
            for (int i = 0; i < ct.length; i++)
            {
              sb.append(ct[i] + "\r\n");
            }
            contentType = sb.toString();
          }
          setContentType(contentType);
        }
      }
    }

    return contentType;
  }

  public int addAttachment(String filename)
      throws IOException
  {
    return addAttachment(new File(filename));
  }

  public int addAttachment(File attach)
      throws IOException
  {

    // Fails before any stream is opened if the file is missing; otherwise the file length becomes
    // the attachment length.
    if (!attach.exists())
      throw new IOException("File " + attach.getName() + " does not exist!");

    FileInputStream fis = new FileInputStream(attach);

    // Strip everything up to the last slash from the file name
    int iSlashIndex = attach.getName().lastIndexOf("/");
    String filename = null;
    if (iSlashIndex >= 0)
      filename = attach.getName().substring(iSlashIndex);
    else
      filename = attach.getName();

    // The FileInputStream stays open until the attachment is read through in read(), removed or
    // the stream is closed.
    return addAttachment(fis, filename, attach.length());

  }

  /**
   * The wrapper gets the boundary current at this call, so set any custom boundary before adding
   * parts.
   */
  public int addAttachment(InputStream is, String name, long length)
  {
    attachments.addElement(new AttachmentInputStream(is, name, length,
                                                     getBoundary()));
    // The returned index works with removeAttachment until an earlier attachment is removed and
    // later ones shift down.
    return attachments.size() - 1;
  }

  public int addAttachment(AttachmentInputStream attach)
  {
    attachments.addElement(attach);
    return attachments.size() - 1;
  }

  /**
   * Closes the removed attachment; every attachment after it moves down one index.
   */
  public void removeAttachment(int index)
      throws IOException
  {
    AttachmentInputStream attach = (AttachmentInputStream)attachments.elementAt(index);
    attachments.removeElement(attach);
    attach.close();
  }

  /**
   * Closes the body and every attachment still in the list, including any that read() already
   * closed after streaming them.
   */
  public void close()
      throws IOException
  {
    if (message != null)
      message.close();
    for (int i = 0; i < attachments.size(); i++)
      ( (AttachmentInputStream)attachments.elementAt(i)).close();
  }

  public Enumeration getAttachments()
  {
    return attachments.elements();
  }

  public boolean isMultipart()
  {
    return bMultiPart;
  }

  public void setMultipart(boolean bFlag)
  {
    this.bMultiPart = bFlag;
  }

  /**
   * The body wrapper is built with the current boundary, and the length is stored as given.
   */
  public void setMessage(InputStream in, long length)
  {
    message = new MessageInputStream(in, length, getBoundary());
    messageLength = length;
  }

  /**
   * A null array clears the body, leaving an attachment-only message.
   */
  public void setMessage(byte[] msg)
  {
    if (msg != null)
    {
      message = new MessageInputStream(new ByteArrayInputStream(msg),
                                       msg.length, getBoundary());
      messageLength = msg.length;
    }
    else
    {
      message = null;
      messageLength = 0;
    }
  }

  public void setMessage(byte[] msg, String mimeHeader)
      throws MimeHeaderException
  {
    if (msg != null)
    {
      message = new MessageInputStream(new ByteArrayInputStream(msg),
                                       msg.length, getBoundary());
      try
      {
        message.setMessageHeader(mimeHeader);
      }
      catch (IOException e)
      {
        // Header parse failures surface as MimeHeaderException carrying the original exception
        // message.
        throw new MimeHeaderException(e.getMessage());
      }
      messageLength = msg.length;
    }
    else
    {
      message = null;
      messageLength = 0;
    }
  }

  public void setMessage(byte[] msg, Header mimeHeader)
      throws MimeHeaderException
  {
    if (msg != null)
    {
      message = new MessageInputStream(new ByteArrayInputStream(msg),
                                       msg.length, getBoundary());
      message.setMessageHeader(mimeHeader);
      messageLength = msg.length;
    }
    else
    {
      message = null;
      messageLength = 0;
    }
  }

  public void setMessage(String msg)
  {
    // getBytes encodes with the platform default charset, and a null string throws
    // NullPointerException.
    setMessage(msg.getBytes());
  }

  public InputStream getMessage()
  {
    return message;
  }

  protected String createBoundary()
  {
    // For a GUID G the boundary is '----=_Part_0_G', and messageID is set to G as a side effect.
    boundary = "----=_Part_0_" + createMessageID();
    return boundary;
  }

  protected String createMessageID()
  {
    RandomGUID guid = new RandomGUID();

    messageID = guid.toString();

    return messageID;
  }

  /**
   * Joins with ', ', so entries 'a' and 'b' give 'a, b' and an empty vector gives an empty string.
   */
  protected String stringVectorToList(Vector v)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < v.size(); i++)
    {
      if (i != 0)
        sb.append(", ");
      sb.append(v.elementAt(i));
    }
    return sb.toString();
  }

  public String getHeaderString()
  {
    // Repeats the multipart decision from getContentType(). Here, an explicit non-multipart
    // content type is also replaced by multipart/mixed when several parts exist.
    if (attachments.size() > 1 ||
        message != null && attachments.size() > 0)
    {
      if (getContentType() == null)
        setContentType("multipart/mixed; boundary=\"" + getBoundary() + "\"");
      else
      {
        if (!getContentType().toLowerCase().startsWith("multipart"))
          setContentType("multipart/mixed; boundary=\"" + getBoundary() + "\"");
      }
      setMultipart(true);
    }
    StringBuffer sb = new StringBuffer();
    // Unset addressing fields are skipped. Bcc entries are stored but never written to the header.
    if (m_fullHeader)
    {
      // message id
      sb.append("Message-ID: <" + getMessageID() + ">\r\n");

      // From
      if (From != null)
        sb.append("From: " + getFrom() + "\r\n");

      // Reply To
      if (ReplyTo != null)
        sb.append("Reply-To: " + getReplyTo() + "\r\n");

      // To
      if (TO != null && TO.size() > 0)
        sb.append("To: " + getToString() + "\r\n");

      // Cc
      if (CC != null && CC.size() > 0)
        sb.append("Cc: " + getCcString() + "\r\n");

      // Subject
      if (Subject != null)
      {
        sb.append("Subject: " + getSubject() + "\r\n");
      }

      // Mime Version
      sb.append("Mime-Version: " + getMimeVersion() + "\r\n");

      // Message Headers
      for (int i = 0; i < messageHeaders.size(); i++)
      {
        sb.append( (String)messageHeaders.elementAt(i) + "\r\n");
      }
    }

    // Content Type
    if (!isMultipart())
    {
      // Single part: the part's own header ends the message header, its boundary is cleared, and
      // setSkipHeader stops it from sending that header again. This branch needs a body or at
      // least one attachment, because otherwise it takes element 0.
      if (message != null)
      {
        message.setBoundary(null);
        sb.append(new String(message.getHeader()));
        message.setSkipHeader();
      }
      else
      {
        attachment_in =
            (AttachmentInputStream)attachments.
            elementAt(0);
        attachment_in.setBoundary(null);
        sb.append(new String(attachment_in.getHeader()));
        attachment_in.setSkipHeader();
      }
    }
    else
    {
      // Multipart: the top-level Content-Type is followed by a blank line that ends the header;
      // the parts carry their own boundaries.
      sb.append("Content-Type: " + getContentType() + "\r\n");
      sb.append("\r\n");
    }
    // Adds one more CRLF after the blank line in multipart mode.
    if (bMultiPart)
    {
      sb.append("\r\n");
    }
    return sb.toString();
  }

  /*
   * Calculate the size of the whole stream
   */
  public long getLength()
      throws IOException
  {
    long len = 0;

    // Rendering the header here has the same side effects as on the first read: multipart mode may
    // be set, and a single part is told to skip its header.
    len += getHeaderString().getBytes().length;

    if (isMultipart())
    {
      if (message != null)
      {
        len += message.getLength();
      }

      for (int i = 0; i < attachments.size(); i++)
      {
        len += ( (AttachmentInputStream)attachments.elementAt(i)).getLength();
      }

      // End boundary: 2 bytes for the leading dashes, then the boundary, then 4 for the trailing
      // dashes and CRLF. A 30-character boundary adds 36.
      len += 2 + boundary.getBytes().length + 4; // "--Boundary--" + "\r\n"
    }
    else
    {
      if (message != null)
      {
        len += message.getLength();
        // The part's header is already counted in the header string and is skipped when read, so
        // it is subtracted from the part length.
        len -= message.getHeader().length;
      }
      else
      {
        len += ( (AttachmentInputStream)attachments.elementAt(0)).getLength();
        len -= ( (AttachmentInputStream)attachments.elementAt(0)).getHeader().
            length;
      }
    }

    return len;
  }

  /*
   * Initialization of variables before using them in read()
   */
  protected void initRead()
      throws IOException
  {
    if (header_in == null)
    {
      // Built only once, so the header text is fixed from here on.
      header_in = new ByteArrayInputStream(getHeaderString().getBytes());
    }
  }
}
