package com.sun.messaging.smime.applet.message;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.applet.AppletParameters;
import com.sun.messaging.smime.applet.SMIMEAppletAPI;
import com.sun.messaging.smime.applet.SMIMEAppletBase;
import com.sun.messaging.smime.applet.tmpstorage.CryptTempFileInputStream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

/**
 * One message, either being composed or parsed from a stream. It holds the recipients, the body
 * text buffers, the attachments keyed by File hash code, and the flags and attributes. The id-only
 * constructor gives an editable message with no temp folder. The stream constructors parse a
 * MimeMessage, create a per-message temp folder and set FLAG_IMMUTABLE.
 */
public class SmimeMessage
{
    /**
     * Flag values are BitSet indexes, so each must be distinct and non-negative; no constant here
     * uses 4.
     */
    public static final int FLAG_DECODED = 0;
    public static final int FLAG_SIGNED = 1;
    public static final int FLAG_ENCRYPTED = 2;
    public static final int FLAG_SIGNATUREVERIFIED = 3;
    public static final int FLAG_IMMUTABLE = 5;
    public static final int FLAG_DRAFT = 6;

    public static final int FLAG_CRL_CHECK_SIGNINGCERT = 7;
    public static final int FLAG_CRL_CHECK_RECIPIENTCERT = 8;
    public static final int FLAG_CRL_CHECK_DECRYPTIONCERT = 9;

    // whether to check user certs against trust store for signing/encryption
    public static final int FLAG_VERIFY_SIGNINGCERT = 10;
    public static final int FLAG_VERIFY_RECIPIENTCERT = 11;
    public static final int FLAG_VERIFY_DECRYPTIONCERT = 12;


    /**
     * Keys for setAttrib/getAttrib; the values are whatever the caller stores.
     */
    public static final String ATTRIB_TZOFFSET = "TZ";
    public static final String ATTRIB_COPY = "COPY";
    public static final String ATTRIB_RECEIPT = "RECPT";
    public static final String ATTRIB_PRIORITY = "PRI";

    /**
     * Matched case-sensitively, so a type written with "Charset=" yields no charset.
     */
    private static final String CHARSET = "charset=";

    /**
     * List of banned path characters.
     */
    private static final String[] BANNED_PATH_CHARS =
    {
        "\\",
        "/",
        ":",
        "*",
        "?",
        "<",
        ">",
        "|"
    };

    /**
     * List of banned characters.
     */
    private static final String[] BANNED_CHARS =
    {
        "\r",
        "\n"
    };

    /**
     * Sizing factor for Base64 and binary encoded data.
     */
    private static final float BASE64_SIZING_FACTOR = 1.33f;

    /**
     * Total size in bytes of all attachments.
     */
    private long totalAttachmentSize;

    /**
     * Type of message.
     */
    private int messageType;

    /**
     * From address.
     */
    private RecipientInfo fromInfo;

    /**
     * To address.
     */
    private Map toMap = new HashMap();

    /**
     * Cc addresses.
     */
    private Map ccMap = new HashMap();

    /**
     * Bcc addresses.
     */
    private Map bccMap = new HashMap();

    /**
     * List of headers.
     */
    private List headers = new ArrayList();

    /**
     * List of attributes.
     */
    private Map attributeMap = new HashMap();

    /**
     * Forwarded MimeMessage
     */
    private SmimeMessage msgToForward;
    /**
     * When true, getMimeParts copies only the attachment parts of the forwarded message; when
     * false, the whole message goes as one message/rfc822 part.
     */
    private boolean isFwdInline = false;
    /**
     * Null means every attachment part of the forwarded message is taken; otherwise only parts
     * whose file name is in this list of base names.
     */
    private List fwdAttachmentNames = null;

	/**
     *	Attachments
     */
    private LinkedHashMap attachments = new LinkedHashMap();
	
    /**
     * FileID
     */
    private int fileID;

	/**
	 *	Message Content store
	 */
    private Vector contentBuffers;
    /**
     * Always the last element of contentBuffers; init and increaseNestingLevel replace it.
     */
    private MessageContentBuffer currentContentBuffer;
    /**
     * Once non-null, getMessageBodyText returns it unchanged and no longer rebuilds from the
     * buffers.
     */
    private String finalContent;
    /**
     * Once this is "text/html", addToMessageBodyText never changes it again.
     */
    private String finalContentType;
    /**
     * Kept for callers only; getMimeParts always writes the body as UTF-8.
     */
    private String charset;
	
    /**
     * Map value for attachments. The key is String.valueOf(file.hashCode()); contentType stays
     * null for files added by path and is set only for forwarded attachments.
     */
    private  class  attachmentDetails {
       File file = null;
       String contentType = null;

       /*
        * Constructors
        */
       attachmentDetails(File file) {
         this.file = file;
       }     
       attachmentDetails(File file, String type) {
         this.file = file;
         this.contentType = type;
       } 
       private File getFile() { return file; } 
       private String getContentType() { return contentType; } 
       /**
        * Needs a non-null file.
        */
       public String toString() { return file.getAbsolutePath(); }
    }   

    /**
     * Hash algorithm for signing.
     */
    private String sigHashAlg = SMIMESignedGenerator.DIGEST_SHA1;

    /**
     * Cert verified.
     */
    private int certVerified = 0;

    /**
     * Flags to store message state.
     */
    private BitSet flags = new BitSet();

    /**
     * Mime message.
     */
    private MimeMessage mimeMsg;

    /**
     * Signed data.
     */
    private SMIMESigned signedData;

    /**
     * Decryption cert.
     */
    private X509Certificate decryptCert;

    /**
     * Temporary space.
     */
    private File tmpPath;

    /**
     * Applet message ID.
     */
    private String msgID;

    /**
     * Draft added self flag. Used to indicate if the user has added
     * themselves to the to: list.
     */
    private boolean draftAddedSelf = false;

    /**
     * Keeping track of where we are in a multipart/* section of the message.
     * Will be non zero if a multipart/* contains another one.
     */
    private short currentNestingLevel = 0;

    /**
     * When in a multipart/signed section of the message set to non zero
     * results in content not being stored for presenting in the UI
     */
    private short signedContentLevel = 0;

    /**
     * Directory to save attachments to.
     */
    private File attachmentSaveDir;

    /**
     * Terse error message if the message contained any unhandled mime parts
     * ecnountered while parsing the message.
     */
    private String unhandledMimePartMessage;

	/**
	 * Encryption and Signing certificates.
	 */
	private X509Certificate encryptionCert;
	private X509Certificate signingCert;

    /**
     * Creates a new instance of SmimeMessage.
     *
     * @param sMsgID applet message ID.
     */
    public SmimeMessage( String sMsgID )
    {
        // Only FLAG_DECODED is set, not FLAG_IMMUTABLE, so destroy() never erases files for a
        // composed message; tmpPath stays null on this path.
        setFlag( FLAG_DECODED );
        msgID = sMsgID;
        init();
    }

    /**
     * Constructor used after decrypting a message. Sets up message for reply,
     * reply-all, forward, view.
     *
     * @param sURL URL of a decoded message. Also sets up the temporary storage
     * area for this message.
     * @param session mail session.
     * @param sMsgID applet message ID.
     *
     */
    public SmimeMessage( String sURL, Session session, String sMsgID )
        throws MalformedURLException, IOException, MessagingException 
    {
        // The stream is closed by the stream constructor once the message is parsed.
        this( new URL( sURL ).openStream(), session, sMsgID );
    }

    /**
     * Constructor, decodes a message read from a stream (e.g. a stored attachment).
     */
    public SmimeMessage( InputStream urlStream, Session session, String sMsgID )
        throws IOException, MessagingException
    {
        msgID = sMsgID;

        // MimeMessage(Session, InputStream) reads the whole message from the stream here, so the
        // stream can be closed right after.
        mimeMsg = new MimeMessage( session, urlStream );
        // the message is read whole, so the stream is done with
        urlStream.close();

        // Only the first From address is kept; with no From header, fromInfo stays null.
        if ( (mimeMsg.getFrom() != null) && (mimeMsg.getFrom().length > 0) )
        {
            fromInfo = new RecipientInfo(mimeMsg.getFrom()[0], mimeMsg.getFrom()[0].toString());
        }

        if ( fromInfo != null)
        {
            // The Sender header may be absent, in which case this stores null.
            fromInfo.setSender(mimeMsg.getSender());
        }

        // Map keys are the address text, so an address repeated within one header keeps a single
        // entry.
        addRecipients( mimeMsg.getRecipients( Message.RecipientType.CC ),
            SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC );
        addRecipients( mimeMsg.getRecipients( Message.RecipientType.BCC ),
            SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC );
        addRecipients( mimeMsg.getRecipients( Message.RecipientType.TO ),
            SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO );
        subject = mimeMsg.getSubject();

        // create a temp directory to hold the decoded message
        String sMsgDir = null;

        // With no Message-ID, the folder is named after the current time in milliseconds.
        if ( mimeMsg.getMessageID() == null )
        {
            sMsgDir = Long.toString( System.currentTimeMillis() );
        }
        else
        {
            // Path characters are removed, not replaced: "<abc@host>" gives the folder name
            // "abc@host". Two messages with the same Message-ID share one folder.
            sMsgDir = normalize( mimeMsg.getMessageID(), BANNED_PATH_CHARS );
        }

        tmpPath = new File( TempFile.TEMP_DIR_NAME + File.separator + sMsgDir
            + File.separator );

        // the folder must lie right inside the temp root: a Message-ID that
        // reduces to dots (or nothing) would name the root or its parent
        if ( !new File( TempFile.TEMP_DIR_NAME ).getCanonicalFile().equals(
                 tmpPath.getCanonicalFile().getParentFile() ) )
        {
            // Fallback name, also used when the Message-ID reduces to dots or to nothing.
            tmpPath = new File( TempFile.TEMP_DIR_NAME + File.separator
                + System.currentTimeMillis() + File.separator );
        }

        // An existing folder is reused; the result of mkdirs is not checked.
        tmpPath.mkdirs();

        // remove the temp directory when the JVM exits
        tmpPath.deleteOnExit();

        // Marks a parsed message. destroy() erases tmpPath only when this flag is set and
        // attachments exist.
        setFlag( FLAG_IMMUTABLE );

        // Must run after tmpPath is set up. It creates the first content buffer and restarts
        // fileID at 1.
        init();
    }

    /**
     * Used to keep track of a new mutipart[map] part coming up.
     */
    public void increaseNestingLevel()
    {
        // Each multipart gets its own buffer, so text from different parts is joined in parse
        // order by getMessageBodyText.
        currentNestingLevel++;

        // for each multipart section in the message create a new content buffer
        // for storing text.
        currentContentBuffer = new MessageContentBuffer();

        contentBuffers.add( currentContentBuffer );
    }

    /**
     * Used to keep track of a multipart[mix] part being completed.
     */
    public void decreaseNestingLevel()
    {
        // The previous buffer is not restored; text after an inner multipart still goes into the
        // most recently created buffer.
        currentNestingLevel--;
    }

    /**
     * True at the outermost level, and also after more decreases than increases.
     */
    public boolean verifySignature()
    {
        return (currentNestingLevel <= 0);
    }

    /**
     * Get state of a flag.
     *
     * @param iFlag one of the FLAG_ constants.
     */
    public boolean hasFlag( int iFlag )
    {
        // An unset flag reads false; a negative index throws IndexOutOfBoundsException.
        return flags.get( iFlag );
    }

    /**
     * Set an attribute, e.g. ATTRIB_COPY.
     *
     * @param sAttrib attribute key.
     * @param obValue attribute value.
     */
    public void setAttrib( String sAttrib, Object obValue )
    {
        attributeMap.put( sAttrib, obValue );
    }

    /**
     * Get an attribute.
     *
     * @param sAttrib attribute key.
     *
     * @return value of attribute. null if there was no value.
     */
    public Object getAttrib( String sAttrib )
    {
        return attributeMap.get( sAttrib );
    }

    /**
     * Remove an attribute.
     *
     * @param sAttrib attribute.
     */
    public Object removeAttrib( String sAttrib )
    {
        return attributeMap.remove( sAttrib );
    }

    /**
     * Get all attributes.
     */
    public Map getAllAttribs()
    {
        // Returns the live map, so changes made by the caller change this message.
        return attributeMap;
    }

    /**
     * Set a flag.
     *
     * @param iFlag one of the FLAG_ constants.
     */
    public void setFlag( int iFlag )
    {
        setFlag( iFlag, true );
    }

    /**
     * Set the state of a flag.
     *
     * @param iFlag one of the FLAG_ constants.
     * @param bON true to turn flag on.
     */
    public void setFlag( int iFlag, boolean bON )
    {
        flags.set( iFlag, bON );
    }

    /**
     * Get reference to Mime message. For message signature verification.
     */
    public MimeMessage getMimeMessage()
    {
        return mimeMsg;
    }

    /**
     * Set the message type.
     *
     * @param iMessageType message type.
     */
    public void setMessageType( int iMessageType )
    {
        messageType = iMessageType;
    }

    /**
     * Appends a header to the current content buffer.
     */
    public void addMessageHeader(String header)
    {
        // A null header is ignored. The header is appended as given, with no line end added, so
        // the caller supplies separators.
        if(header ==null)
            return;
        // just append the headers to the buffer
        currentContentBuffer.appendHeader(header); 
        
    }
    
   
    
    /**
     * Merges a text part into the current buffer. The first text fills an empty buffer. A part
     * with the same type and charset (compared ignoring case, and two nulls count as equal) is
     * appended. A text/html part replaces non-html content. Any other combination drops the new
     * text; for example, text/plain arriving after text/html is not kept.
     */
    public void addToMessageBodyText(String content, String contentType)
    {
        String newContentType;
	String newCharset;
		
	AppletLogger.log("addToMessageBodyText: contenttype= "+contentType);
        // contentType must be non-null, because parseContentType calls indexOf on it.
        newContentType = parseContentType(contentType);
        newCharset = parseCharset(contentType);
        
        // if content-type is text/html always set finalContentType to
        // text/html even if there are multiple parts.
        if ( (finalContentType == null) ||
          !finalContentType.equalsIgnoreCase("text/html") ) 
        {
	  finalContentType = newContentType;

	}


	String currentContentType = currentContentBuffer.getType();
	String currentCharset = currentContentBuffer.getCharset();

        if ((currentContentType == null) && (newContentType!=null) && (newContentType.length()>0))
	{
	  setCurrentMessageContent(content, newContentType, newCharset);
	}
	else if (newContentType.equalsIgnoreCase(currentContentType) && 
		 ((newCharset == null && currentCharset == null) || 
		  (newCharset != null && newCharset.equalsIgnoreCase(currentCharset))))
	{
          // same content type as last text and charset is same
          currentContentBuffer.append(content); 

          // The line break goes after the appended text, not before it: setting "a" and then
          // appending "b" gives "ab\r\n".
          if(currentContentBuffer.length() > 0)
              currentContentBuffer.append("\r\n");
	}
	else if (!currentContentType.equalsIgnoreCase("text/html") && 
		   newContentType.equalsIgnoreCase("text/html"))
	{
	  // update type and content and build headers
          setCurrentMessageContent(content, newContentType, newCharset);    
	}
    }

    /**
     * Set the text for the body of the message.
     *
     * @param content message content.
     */
    public void setMessageBodyText( String content )
    {
	// will set type and charset separately
        finalContent = content;
    }

    /**
     * Set the message body text type. Splits off the charset if given.
     *
     * @param contentType type of text.
     */
    public void setMessageBodyTextType( String contentType )
    {
      // A ';' at index 0 does not count, so such a type is taken whole. The charset found here is
      // everything after "charset=": "text/plain; charset=UTF-8; format=flowed" yields "UTF-8;
      // format=flowed", unlike parseCharset, which stops at the next ';'.
      if (contentType != null && contentType.indexOf( ";" ) > 0)
	{
	  finalContentType = 
	 	contentType.substring( 0, contentType.indexOf( ";" ) ).trim();
	  int idxCharSet = contentType.indexOf( CHARSET );
	  if (idxCharSet > 0)
	    {
	      setMessageBodyCharset (
	         contentType.substring( idxCharSet + CHARSET.length()).trim());
	    }
	}
      else
	{
          finalContentType = contentType;
	}

    }

    public void setMessageBodyCharset( String charset )
    {
      this.charset = charset;
    }


    public String getMessageBodyCharset()
    {
      return charset;
    }
    
    public X509Certificate getEncryptionCert() {
        return encryptionCert;
    }

    public void setEncryptionCert( X509Certificate encryptionCert) {
       this.encryptionCert = encryptionCert;
    }

    public X509Certificate getSigningCert() {
        return signingCert;
    }

    public void setSigningCert( X509Certificate signingCert) {
       this.signingCert = signingCert;
    }
    
    public void setSubject( String strSubject )
    {
        subject = strSubject;
    }

    /**
     * Standalone demo. It builds a message with a local file attachment and writes
     * "example.message" into the working directory.
     */
    public static void main( String[] args )
        throws Exception
    {
        SmimeMessage message = new SmimeMessage( "wibble" );

        message.setFrom( "sender@mail.example" );
        message.addRecipient( "sender@mail.example", SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO );
        // Both limits are 20000000 bytes, so the file is refused once its size times 1.33 exceeds
        // that, which is about 15037594 bytes.
        message.addAttachment( "C:/Documents and Settings/user/My Documents/My Pictures/face2.gif",
            20000000, 20000000 );
        message.setSubject( "This is a test" );
        message.setMessageBodyText( "This the body for the test" );

        Session session = Session.getDefaultInstance( System.getProperties(),
            null );
        MimeMessage mimeMessage = new MimeMessage( session );

        List list = message.getMimeParts();

        // getMimeParts always puts the body part first, so the list is never empty; a single part
        // is set directly, without a multipart wrapper.
        if ( list.size() > 1 )
        {
            MimeMultipart mpWrap = new MimeMultipart();

            for ( int idx = 0; idx < list.size(); idx++ )
            {
                mpWrap.addBodyPart( (MimeBodyPart)list.get( idx ) );
            }

            mimeMessage.setContent( mpWrap );
        }
        else
        {
            MimeBodyPart part = (MimeBodyPart)list.get( 0 );
            mimeMessage.setContent( part.getContent(), part.getContentType() );
        }

        // Needs at least one TO recipient whose address parsed; otherwise the array is empty and
        // index 0 throws.
        Address to = message.getRecipients( SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO )[ 0 ];
        mimeMessage.setFrom( message.getFrom() );
        mimeMessage.setRecipient( Message.RecipientType.TO, to );
        mimeMessage.setSubject( message.getSubject() );
        mimeMessage.saveChanges();
        mimeMessage.writeTo( new FileOutputStream( "example.message" ) );
    }
    
    /**
     * fileHashCode must be a key returned by addAttachment (AttachmentEntity key); with an unknown
     * code, ad is null and the next line throws.
     */
    public String getAttachmentURI(int fileHashCode) {
        attachmentDetails ad = (attachmentDetails) attachments.get(
                String.valueOf( fileHashCode  ));
        File f = ad.getFile();
        return f.getAbsolutePath();
    }
    
    /**
     * The index follows insertion order, because attachments is a LinkedHashMap. The returned hash
     * code is the map key in int form.
     */
    public int getAttachmentHashCode( int index ) {
        // The values are copied into a list only so they can be accessed by position; an
        // out-of-range index throws IndexOutOfBoundsException.
        ArrayList l = Collections.list( Collections.enumeration( attachments.values() ) );
        attachmentDetails ad = (attachmentDetails)l.get(index);
        File f = ad.getFile();
        return f.hashCode();
    }
	

    /**
     * Adds an attachment to the message. Will not add if the attachment is too
     * big.
     *
     * @param strAttachment attachment
     * @param maxPostSize max size for posting a message to the server in
     * bytes.
     * @param maxMsgSize max size for a message size in bytes.
     *
     * @return details of the added attachment.
     */
    public synchronized AttachmentEntity addAttachment( String strAttachment,
        long maxPostSize,
        long maxMsgSize )
	throws AttachmentException
    {
        File file = new File( strAttachment );

        if (!file.exists())
        {
            // no such file
            throw new AttachmentException(AttachmentException.FILE_NOT_EXIST);
        }

        if (!file.canRead()) 
        {
            // file not readable
            throw new AttachmentException(AttachmentException.FILE_CANNOT_READ);
        }

        // File.hashCode is derived from the abstract path, not from the file content, so the same
        // file reached through different path text is not seen as already attached.
        if (attachments.containsKey(String.valueOf(file.hashCode())))
        {
           // file already attached
           throw new AttachmentException(AttachmentException.FILE_ALREADY_ATTACHED);
        }

        // if the user had used the posttoimap picker then the file size will be
        // greater than the post size
        long newSize = totalAttachmentSize + file.length();

        // The running total plus this file, scaled by 1.33 for Base64: 10000000 bytes in total
        // counts as 13300000. The post-size limit is tested first, so when both limits are
        // exceeded, that is the error reported.
        if ( newSize * BASE64_SIZING_FACTOR > maxPostSize )
        {
            // exceeds max post size
            throw new AttachmentException(AttachmentException.FILE_OVER_MAX_POSTSIZE);
        }

        if ( newSize * BASE64_SIZING_FACTOR > maxMsgSize )
        {
            // exceeds max message size
            throw new AttachmentException(AttachmentException.FILE_OVER_MAX_MSGSIZE);
        }
		
        // The map and total change only after every check passes, so a refused file leaves the
        // message unchanged.
        attachments.put(String.valueOf(file.hashCode()), new attachmentDetails(file));
        totalAttachmentSize = newSize;
	AppletLogger.log("Added attachment " + strAttachment );

        AttachmentEntity entity = new AttachmentEntity();
		
        // Callers later pass this int back to getAttachmentURI, saveAttachment(int) and
        // removeAttachmentN, which look it up as String.valueOf(key).
        entity.setKey(file.hashCode());
        entity.setFileName( file.getName() );
        // The raw file length, not the Base64-scaled figure used for the limits.
        entity.setSize( file.length() );
		
	return entity;
    }

    /**
     * Adds a forwarded attachment to the message.
     *
     * @param file attachment
     * @param contentType the content type of the attachment
     * 
     * @return boolean indication attachment success
     */
     public synchronized boolean addAttachment( File file,
     		  String contentType)
    {
	// No duplicate or size checks here. If the file is missing or unreadable, nothing is added and
	// false is returned.
	boolean bValid = false;
	
        if ( file.exists() && file.canRead() )
        { 
            bValid = true;
            attachments.put(String.valueOf(file.hashCode()), new attachmentDetails(file, contentType));
            totalAttachmentSize += file.length();
	        AppletLogger.log("Added attachment " + file.getAbsolutePath());

        }
        return bValid;
    }


    /**
     * Saves the first attachment whose base name equals sName; if none matches, nothing is written
     * and no error is raised.
     */
    public synchronized void saveAttachment(String sName,
                                            String sTo)
        throws IOException
    {
        Iterator it = attachments.values().iterator();

        while ( it.hasNext() )
        {
            attachmentDetails ad = (attachmentDetails)it.next();
       	    File file = ad.getFile();
            if ( file.getName().equals( sName ) )
            {
                copyFile( file, sTo );
                break;
            }
        }
    }
	

    /**
     * fileHashCode must be an existing key.
     */
    public synchronized void saveAttachment(int fileHashCode, String fileName)
          throws IOException {
        attachmentDetails ad = (attachmentDetails) attachments.get(String.valueOf(fileHashCode));
        File f = ad.getFile();
        if (f != null) {
            copyFile(f,fileName);
        } else {
            throw new IOException( "No file exists with given File hashcode" );
        }
    }
    
    /**
     * The index is by insertion order. The current file length is subtracted from the running
     * total.
     */
    public synchronized void removeAttachment(int index) {
        ArrayList list = Collections.list( Collections.enumeration( attachments.values() ) );
        attachmentDetails ad = (attachmentDetails)list.get(index);
        File file = ad.getFile();
        totalAttachmentSize = totalAttachmentSize - file.length();
        attachments.remove(String.valueOf(file.hashCode()));
    }
    
    /**
     * The key must exist; for an unknown key, ad is null.
     */
    public synchronized void removeAttachmentN(int fileHashCode) {
        String key = String.valueOf(fileHashCode);
        attachmentDetails ad = (attachmentDetails) attachments.get(key);
        totalAttachmentSize = totalAttachmentSize - ad.getFile().length();
        attachments.remove(key);
    }

    /**
     * Get the size of an attachment.
     *
     * @param sName name of the attachment.
     */
    public synchronized long getAttachmentSize( String sName )
    {
        // -1 means no attachment matched.
        long nSize = -1;
        File fileSearch = null;

        // A name containing the separator is taken as a full path. A bare name is resolved inside
        // tmpPath; when tmpPath is null, File(File, String) treats it as a relative path on its
        // own. File.equals compares path text, not canonical files.
        if(sName.indexOf(File.separator) >= 0 )
        {
            fileSearch = new File( sName );
        }
        else
        {
            fileSearch = new File( getTmpPath(), sName );
        }

        Iterator it = attachments.values().iterator();

        while ( it.hasNext() )
        {
            attachmentDetails ad = (attachmentDetails) it.next();
	    File file = ad.getFile();
            if ( file.equals( fileSearch ) )
            {
                nSize = file.length();
            }
        }

        return nSize;
    }

    /**
     * Get the content type of an attachment.
     *
     * @param sName name of the attachment.
     */
    public synchronized String getAttachmentType( String sName )
    {
        // "" means no match. A match added by path gives null, because only forwarded attachments
        // carry a type.
        String contentType = "";
        File fileSearch = null;

        if(sName.indexOf(File.separator) >= 0 )
        {
            fileSearch = new File( sName );
        }
        else
        {
            fileSearch = new File( getTmpPath(), sName );
        }

        Iterator it = attachments.values().iterator();

        while ( it.hasNext() )
        {
	  attachmentDetails ad = (attachmentDetails) it.next();
	  File file = ad.getFile();
          if ( file.equals( fileSearch ) )
          {
	    contentType = ad.getContentType();
          }
        }

        return contentType;
    }

    /**
     * Set the from address.
     *
     * @param strFrom from address.
     */
    public void setFrom( String strFrom )
        throws AddressException
    {
        // InternetAddress throws AddressException on bad syntax, and fromInfo is then left as it
        // was.
        fromInfo = new RecipientInfo(new InternetAddress( strFrom ), strFrom);
    }

    /**
     * Add a recipient to the message.
     *
     * @param email email address.
     * @param type recipient type: 1 to, 2 cc, 3 bcc.
     */
    public boolean addRecipient( String email, int type )
    {

      // An unparsable address is still stored, with a null Address, and false is returned.
      // getInvalidRecipientList reports such an entry, and getRecipients leaves it out.
      boolean result = true;
      Address recip = null;
      try {
	recip = new InternetAddress( email );
      } catch (AddressException exp) {
	AppletLogger.log( "Invalid recipient " + email);
	result = false;
      }

        // clear the self-added flag once the sender is added as a recipient
        if ( draftAddedSelf && getFrom().toString().equals( email ) )
        {
            // The entered text must equal the sender's address text exactly for the flag to clear.
            // getFrom needs fromInfo to be set.
            draftAddedSelf = false;
        }

        // Keys are the text as entered, so adding the same text again replaces the earlier entry.
        // An unknown type stores nothing, and the return value still reflects only the parse.
        switch ( type )
        {

            case SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO:
                toMap.put( email, new RecipientInfo(recip, email) );
                break;
            case SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC:
                ccMap.put( email, new RecipientInfo(recip, email) );
                break;
            case SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC:
                bccMap.put( email, new RecipientInfo(recip, email) );
                break;
            default:
                // do nothing
                break;
        }

	return result;
    }

    /**
     * Adds recipients to the message.
     *
     * @param arrAddr recipients.
     * @param type recipient type: 1 to, 2 cc, 3 bcc.
     */
    public void addRecipients( Address[] arrAddr, int type )
    {
        if ( arrAddr != null )
        {
            for ( int idx = 0; idx < arrAddr.length; idx++ )
            {
                // InternetAddress.toString includes any personal name, so the key can differ from
                // the bare address text a user would enter.
                String sEmail = arrAddr[ idx ].toString();

                RecipientInfo recp = new RecipientInfo( arrAddr[ idx ], sEmail);

                switch ( type )
                {
                    case SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO:
                        toMap.put( sEmail, recp );
                        break;
                    case SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC:
                        ccMap.put( sEmail, recp );
                        break;
                    case SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC:
                        bccMap.put( sEmail, recp );
                        break;
                    default:
                        // do nothing
                        break;
                }
            }
        }
    }

    /**
     * Remove a recipient from a message.
     *
     * @param email email address.
     */
    public void removeRecipient( String email )
    {
        // Matches the key text exactly, as it was added.
        toMap.remove( email );
        ccMap.remove( email );
        bccMap.remove( email );
    }

    /**
     * Set the cert state of a recipient.
     *
     * @param addrInvalid recipient address.
     * @param type recipient type: 1 to, 2 cc, 3 bcc, or less than 0 for all.
     * @param iState cert verification state.
     */
    public void setRecipientCertState( Address addrInvalid, int type, int iState )
    {
        // Only the first match is changed; when type is below 0, the lists are searched in the
        // order to, cc, bcc.
        RecipientInfo rcp = findRecipient( addrInvalid, type );

        if ( rcp != null )
        {
            rcp.setCertState( iState );
        }
    }

    /**
     * Get a list of invalid recipients.
     */
    public String getInvalidRecipientList( boolean bErrors )
    {
        // Lists the sender first, then to, cc and bcc, joined by ';'. With bErrors, cert states
        // are listed instead of addresses. Order within each list follows HashMap iteration, not
        // entry order. fromInfo must be set.
        Map[] maps = null;

        StringBuffer buff = new StringBuffer();

        maps = new Map[]
        {
            toMap, ccMap, bccMap
        };

        // No ';' is needed before the sender, since the buffer is still empty here.
        if ( !fromInfo.isValid() )
        {
            if ( bErrors )
            {
                buff.append( fromInfo.getCertState() );
            }
            else
            {
                buff.append( fromInfo.getAddressEntered() );
            }
        }
	
        for ( int idx = 0; idx < maps.length; idx++ )
        {
            Iterator it = maps[ idx ].entrySet().iterator();

            while ( it.hasNext() )
            {
                Map.Entry entry = (Map.Entry)it.next();
                RecipientInfo recp = (RecipientInfo)entry.getValue();

                if ( !recp.isValid() )
                {
                    if ( buff.length() > 0 )
                    {
                        buff.append( ";" );
                    }

                    if ( bErrors )
                    {
                        buff.append( recp.getCertState() );
                    }
                    else
                    {
                        buff.append( recp.getAddressEntered() );
                    }
                }
            }
        }

        return buff.toString();
    }

    /**
     * Are there invalid recipients?
     *
     * @return true if there are invalid recipients.
     */
    public boolean hasInvalidRecipients()
    {
        return ( getInvalidRecipientList( false ).length() > 0 );
    }

    /**
     * Add a custom mime header.
     *
     * @param sHeader header string to add.
     */
    public void addMimeHeader( String sHeader )
    {
        // Stored only; getMimeHeaders returns this same live list.
        headers.add( sHeader );
    }

    /**
     * Get a list of all the mime headers.
     *
     * @returns List of headers as java.util.List.
     */
    public List getMimeHeaders()
    {
        return headers;
    }

    /**
     * Gets the message type of a message.
     *
     * @returns message type.
     */
    public int getMessageType()
    {
        int iMsgType = messageType;

        if ( hasFlag( FLAG_DRAFT ) )
        {
        }

        return iMsgType;
    }

    /**
     * Re-decodes the text using the given character set.
     */
      private String convertCharsetToUTF8(String in, String charset)
    {
      // With no charset, the text is returned unchanged.
      if (charset == null)
        {
          AppletLogger.log("convertCharset: No character set specified in content-type");
        }
      else
        {
          String upcase = charset.toUpperCase();
          // A quoted name is cut from after the first quote to the end minus one character,
          // assuming it ends in a quote: "\"iso-8859-1\"" becomes ISO-8859-1.
          int inx = upcase.indexOf("\"");
          if (inx >= 0)
            {
              upcase = upcase.substring(inx + 1, upcase.length()-1);
            }

          AppletLogger.log("convertCharset:character set: "+upcase);

          if (upcase.equals("UTF-8"))
          {
            // do nothing since it is already UTF-8
            AppletLogger.log ("convertCharset:no conversion needed");
          }
          else
	    {
	      try 
                {

                  if (Charset.isSupported(upcase))
                  {
                   Charset cset = Charset.forName(upcase);
                   // Encodes with the named charset and decodes with the same one. Text that
                   // charset can represent comes back unchanged; characters it cannot encode
                   // become its replacement bytes.
                   CharBuffer uni = cset.decode(ByteBuffer.wrap(in.getBytes(upcase)));
                   in = uni.toString();
                  }
                  else
                  {
                    AppletLogger.log ("convertCharset:character set not supported:" +upcase);
                  }

	      } catch (java.nio.charset.IllegalCharsetNameException e) {
                  AppletLogger.log ("convertCharset:failed to convert to UTFn: " + e.getMessage());
                  AppletLogger.log(e);
	      } catch (java.io.UnsupportedEncodingException e){
                  AppletLogger.log ("convertCharset:unsupported Encoding to UTFn: " + e.getMessage());
                  AppletLogger.log(e);
              } catch (Exception e){
                  // On any failure, the input is returned as it was.
                  AppletLogger.log(e);
                  AppletLogger.log ("convertCharset:failed");
              }
	    }
        }
      return in;
    }


    public String getMessageBodyText() {
      // Built once, then cached in finalContent, so later buffer changes do not show. Each buffer
      // adds its headers, then its content, in creation order.
      if (finalContent == null && contentBuffers.size() > 0)
        {
	  StringBuffer finalBuffer = new StringBuffer();

	  for (int i=0; i<contentBuffers.size(); i++)
	    { 	      
              MessageContentBuffer buf = 
			(MessageContentBuffer) contentBuffers.get(i);
	      String headers = buf.getHeaders();
	      String content = buf.getContent();

              String type = buf.getType();
              // A buffer with no type is appended without escaping or conversion.
              if (type == null)
              {
                AppletLogger.log("getMessageBodyText: no content-type found in buffer?");
              }
              else if (type.equalsIgnoreCase ("text/plain"))
              {
	        // escape < to &lt; to avoid browser render < as starting of a html tag
	        content = content.replaceAll("<", "&lt;");
	        content = content.replaceAll(">", "&gt;");
	        // This runs after the '<' and '>' escaping, so the inserted "<br>" is left as markup.
	        content = content.replaceAll("\r\n", "\r\r<br>");
                // Conversion happens after escaping, which is why the escaped text is what gets
                // re-decoded.
                content = convertCharsetToUTF8(content, buf.getCharset());
              }
              else if (type.equalsIgnoreCase ("text/html"))
              {
                 // need to convert to utf-8
                 content = convertCharsetToUTF8(content, buf.getCharset());
              }
	      finalBuffer.append(headers);
	      finalBuffer.append(content);
	    }
	  finalContent = finalBuffer.toString();
	}
     
      return finalContent;
    }

    public String oldgetMessageBodyText()
    {
      if (finalContent == null && contentBuffers.size() > 0)
	{
	  StringBuffer finalBuffer = new StringBuffer();

	  for (int i=0; i<contentBuffers.size(); i++)
	    { 	      
	      MessageContentBuffer buf = 
			(MessageContentBuffer) contentBuffers.get(i);
	      String headers = buf.getHeaders();
	      String content = buf.getContent();

	      // escape any \r\n not in text/html
	      if (buf.getType().equalsIgnoreCase ("text/plain"))
	        {
	          content = content.replaceAll("\r\n", "\r\r<br>");
		}
	      finalBuffer.append(headers);
	      finalBuffer.append(content);
	    }
	  finalContent = finalBuffer.toString();
	}
      return finalContent;

    }


    public String getMessageBodyTextType()
    {
      return finalContentType;
    }
    /**
     * Get the subject of the message.
     */

    private String subject;
    public String getSubject()
    {
        return subject;
    }
   
    
    public String getHeader() {
		// Returns the headers as a script array literal; for example, one header "From: a@b" gives
		// "[['From', 'a@b']]". With no headers, the result is "". Needs mimeMsg, so it works only
		// for parsed messages.
		String headerLines="";
		try {
	        Enumeration e = mimeMsg.getAllHeaders();
	        if(e.hasMoreElements()) {
	        	javax.mail.Header anItem = (javax.mail.Header) e.nextElement();
	        	String decodedHeader;
				try {
					// Decodes RFC 2047 encoded words; if that fails, the raw value is used.
					decodedHeader = javax.mail.internet.MimeUtility.decodeText( anItem.getValue() );
					AppletLogger.log( "Decoded MIME header: " + decodedHeader );
				} catch ( UnsupportedEncodingException exp ) {
					AppletLogger.log( "Could not decode header text." );
					decodedHeader = anItem.getValue();
				}
				
	        	headerLines = "[['"+quoteNewLine(anItem.getName())+"', '"+quoteNewLine(decodedHeader)+"']";
		        AppletLogger.log( "Got one header line "+anItem.getName()+": " +anItem.getValue());
		        while(e.hasMoreElements()) {
		        	anItem = (javax.mail.Header) e.nextElement();
						try {
							decodedHeader = javax.mail.internet.MimeUtility.decodeText( anItem.getValue() );
							AppletLogger.log( "Decoded MIME header: " + decodedHeader );
						} catch ( UnsupportedEncodingException exp ) {
							AppletLogger.log( "Could not decode header text." );
							decodedHeader = anItem.getValue();
						}
		        	headerLines = headerLines+", ['"+quoteNewLine(anItem.getName())+"', '"+quoteNewLine(decodedHeader)+"']";
			        AppletLogger.log( "Got one header line "+anItem.getName()+": " +anItem.getValue());
		        }
		        headerLines = headerLines+"]";
	        }
		}catch (MessagingException exp){
			// On a failure partway through, the outer bracket is closed so the partial list stays
			// a well-formed literal: "[['A', 'x']" becomes "[['A', 'x']]". A failure before the
			// first header leaves "".
			if (headerLines.startsWith("[[") && !headerLines.endsWith("]]"))
				headerLines +="]";
			AppletLogger.log( "Invalid header ");
		}
		
                return headerLines;
  }
  
  /**
   * Java script doesn't work if there is a new line in a text_area that must be submitted to front end.
   * So we need to quote all of new line characters. 0x0D is CR, 0x0A is LF
   */
  private String quoteNewLine(String str)
  {
      // Escapes text for a single-quoted script string. CR, LF and CRLF each become backslash-n,
      // and quote and backslash are escaped: a, CRLF, b'c gives a\nb\'c.
      String output = "";
      
      char[] charArray = str.toCharArray();
      
      int len = charArray.length;
      for(int i=0; i<len; i++)
      {
          if (charArray[i] == 0x0D)
          {
              output += "\\n";
              // Skips the LF of a CRLF pair, so the pair yields a single \n.
              if(i + 1 < len && charArray[i+1] == 0x0A)
              {
                  i++;
              }
          }
          else if (charArray[i] == 0x0A)
              output += "\\n";
          else if (charArray[i] == '\'')
              output += "\\'";
          else if (charArray[i] == '\\')
              output += "\\\\";
          else
              output += charArray[i];
      }
      return output;
  }

    /**
     * Return the temporary folder where the message is being stored.
     */
    public File getTmpPath()
    {
        // Null for messages created with the id-only constructor.
        return tmpPath;
    }

    /**
     * Get a Enumration of attachments.
     *
    */
    public Enumeration getAttachments()
    {
        // Not synchronized; the enumeration runs over the live map values.
        return Collections.enumeration( attachments.values() );
    }

    /**
     * Get a list of attachments.
     *
     */
     public synchronized String getAttachmentList()
    {
        // Base names joined by File.pathSeparator, which is ':' on Unix and ';' on Windows.
        StringBuffer buff = new StringBuffer();

        Iterator it = attachments.values().iterator();

        while ( it.hasNext() )
        {
            if ( buff.length() > 0 )
            {
                buff.append( File.pathSeparator );
            }
	    attachmentDetails ad = (attachmentDetails) it.next();
	    File f = ad.getFile();
            buff.append( f.getName() );
        }

        return buff.toString();
    }

    /**
     * Get the number of attachments.
     * @return attachment count.
     */
     public int getAttachmentCount()
    {
        return attachments.size();
    }

    /**
     * Get a list of recipients for a message.
     *
     * @param type list of recipient type to return: 1 to, 2 cc, 3 bcc.
     * @return list of recipients.
     */
    public Address[] getRecipients( int type )
    {
        // Null for an unknown type. Entries whose address did not parse are left out.
        Address[] arrRecips = null;

        switch ( type )
        {
            case SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO:
                arrRecips = getAddresses( toMap );
                break;
            case SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC:
                arrRecips = getAddresses( ccMap );
                break;
            case SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC:
                arrRecips = getAddresses( bccMap );
                break;
            default:
                break;
        }

        return arrRecips;
    }

    /**
     * Is the user a recipient of the message?
     *
     * @param recip recipient to check.
     * @return true if user is a recipient.
     */
    public boolean hasRecipient( Address recip )
    {
        boolean bYes = false;

        // InternetAddress.equals compares only the address part, ignoring case, and not the
        // personal name.
        if ( !hasAddress( toMap, recip ) )
        {
            if ( !hasAddress( ccMap, recip ) )
            {
                if ( !hasAddress( bccMap, recip ) )
                {
                    bYes = false;
                }
                else
                {
                    bYes = true;
                }
            }
            else
            {
                bYes = true;
            }
        }
        else
        {
            bYes = true;
        }

        return bYes;
    }

    /**
     * Remove all recipients.
     */
    public void removeAllRecipients()
    {
        toMap.clear();
        ccMap.clear();
        bccMap.clear();
    }

    /**
     * Adds the attachment parts found in the given content to the list.
     *
     * @param listParts list receiving the parts.
     * @param content content to search.
     */
    private void addAttachments(ArrayList listParts, Object content) throws MessagingException {
        // Walks nested multiparts depth-first and collects parts whose disposition is attachment.
        // Content that is not a Multipart adds nothing.
        if ( content instanceof Multipart){
            Multipart mp = (Multipart)content;
            for(int i=0;i<mp.getCount();++i) {
	            Part bp = mp.getBodyPart(i);
                // process inner parts within this multi part
                try {
                    // If getContent fails, the part is logged and then treated as a leaf.
                    if ( bp.getContent() instanceof Multipart) {
                        addAttachments(listParts, bp.getContent());
                        continue;
                    }
                }catch(Exception e){
                    AppletLogger.log(e);
                }
                String contentType = parseContentType(bp.getContentType());
                String contentDisposition = bp.getDisposition();
	            
                if (Part.ATTACHMENT.equalsIgnoreCase(contentDisposition))
                {
                    // Detached signature parts are never forwarded as attachments.
                    if ("application/pkcs7-signature".equalsIgnoreCase(contentType))
                    {
                        continue;
                    }

                    // Matched against the part's file name, which setFwdAttachmentNames reduces to
                    // base names.
                    if ((fwdAttachmentNames == null) || fwdAttachmentNames.contains(bp.getFileName()))
                    {
	                        listParts.add(bp);
                    }
                }
            }
        }
    }

    /**
     * Get a list of mime parts for this message.
     * 
     * @return List of mime parts as java.util.List.
     */
    public List getMimeParts()
	throws MessagingException, IOException
    {
        // Part order is the body first, then the forwarded content, then the attachments in
        // insertion order.
        ArrayList listParts = new ArrayList();

        // add the body first

	MimeBodyPart msg = new MimeBodyPart();
        // the body text is written as UTF-8, so that is its charset

	String topLevelContentType = finalContentType;
  
        // finalContentType must be set before this runs; the charset is always UTF-8, matching
        // setText below.
        topLevelContentType =  topLevelContentType + "; " + CHARSET + "UTF-8";
        msg.setText(getMessageBodyText(), "UTF-8");
        msg.addHeader("Content-type", topLevelContentType);
        listParts.add(msg);
   
        // add msgToForward if it exists

        if (msgToForward != null)
        {
          MimeMessage fwdMessage =  msgToForward.getMimeMessage();

          Object content = fwdMessage.getContent();

          // An inline forward copies only the attachment parts, filtered by fwdAttachmentNames;
          // otherwise the whole message becomes one message/rfc822 attachment.
          if (isFwdInline)
          {
            addAttachments(listParts,content);
          }
          else
          {
            MimeBodyPart part = new MimeBodyPart();
            if(AppletParameters.getInstance().isDecryptForward()) {
                part.setContent(fwdMessage, "message/rfc822");
            }
            else {
                part.setContent(fwdMessage, "message/rfc822");
            }
            part.setHeader("Content-Type", "message/rfc822");
            part.setHeader("Content-Transfer-Encoding", "7bit");
            part.setHeader("Content-Disposition", Part.ATTACHMENT);
            listParts.add(part);
          }
        }
        Iterator it = attachments.values().iterator();
        
        while(it.hasNext())
        {
            attachmentDetails ad = (attachmentDetails)it.next();
            File fileAttach = ad.getFile();
	   
			// convert the file to a mime part
			ByteArrayOutputStream baos  = new ByteArrayOutputStream();
			try {
				// new MimeBodyPart(InputStream) parses headers and body from the stream, so
				// AttachmentInputStream must produce a complete part that includes its own
				// headers.
				FileInputStream fis = new FileInputStream( fileAttach );
				AttachmentInputStream ais =
						new AttachmentInputStream( fis, fileAttach.getName(), fileAttach.length(), null );
				
				// The whole attachment is held in memory before it is parsed.
				for ( int iRead = ais.read(); iRead >= 0; iRead = ais.read() )
				{
					baos.write( (byte)iRead );
				}
				ais.close();
				} catch ( IOException exp ) {
					AppletLogger.log( exp );
					// The original exception is logged and replaced by one that names the file
					// path.
					throw new IOException( "Failed to read attachment " + fileAttach.getAbsolutePath() );
				}

				ByteArrayInputStream bais = new ByteArrayInputStream( baos.toByteArray() );
				
				try {
					// A part that fails to parse is logged and left out; the other parts are still
					// returned.
					listParts.add( new MimeBodyPart(bais) );
				} catch ( MessagingException exp ) {
					AppletLogger.log( exp );
				}
        }

        return listParts;
    }

    /**
     * Takes a stab at estimating the size of the message content.
     */
    public long estimateContentSize()
	throws IOException
    {
		// Body characters plus each attachment's AttachmentInputStream length, plus 2.5%. The
		// division by 100 is integer division, done first: 10000 gives 10250, while 199 gives
		// 199/100 = 1, then 2.5, cast to 2, for a total of 201.
		long lEstimate = getMessageBodyText().length();
		Iterator it = attachments.values().iterator();
		
		while ( it.hasNext() ) {
			attachmentDetails ad = (attachmentDetails)it.next();
			File fileAttach = ad.getFile();
			try {
				FileInputStream fis = new FileInputStream( fileAttach );
				AttachmentInputStream ais =
										new AttachmentInputStream( fis, fileAttach.getName(), fileAttach.length(), null );

				lEstimate += ais.getLength();
				ais.close();
			} catch ( IOException exp ) {
					AppletLogger.log( exp );
					throw new IOException( "Failed to read attachment " + fileAttach.getAbsolutePath() );
			}
		}
		
		// add about 2.5% to the estimate
		lEstimate += ( long )( lEstimate / 100 * (2.5));

		return lEstimate;
    }

    /**
     * Cleans up and deletes the temporary directory.
     */
    public void destroy()
    {
        // Erases files only for parsed messages that hold attachments.
        if ( hasFlag( FLAG_IMMUTABLE ) && attachments.size() > 0 )
        {
            try
            {
                TempFile.erase( tmpPath );
            }
            catch ( Throwable t )
            {
		AppletLogger.log("Cannot delete temp dir");
                // Thrown before the maps are cleared, so on failure the recipients and attachments
                // stay in place.
                throw new RuntimeException( "Cannot delete temp dir: \r\n"
                                            + tmpPath.getAbsolutePath() );

            }
        }

        toMap.clear();
        ccMap.clear();
        bccMap.clear();
        attachments.clear();
    }
	
    public synchronized File getUniqueTmpPath( String fileName )
    {
        // Returns tmpPath unless an attachment already has this base name. In that case it returns
        // a new subfolder named after the file plus a counter: "a.pdf" with fileID 3 gives
        // "a.pdf3". fileID is shared with generateUniqueFileName, so the numbers can skip.
        File uniquePath = tmpPath; 
		Iterator it = attachments.values().iterator();
		while ( it.hasNext() ) {
			attachmentDetails ad = (attachmentDetails)it.next();
			File f = ad.getFile();
			String existingName = f.getName();
			if (existingName.equals(fileName)) 
			{
				// then it's a duplicated file name, create a new path
				String uniqueSubFolderName = fileName+String.valueOf(fileID++);
				// Each matching name creates a folder, and the last one is returned; the result of
				// mkdir is not checked.
				uniquePath = new File( tmpPath.getAbsolutePath() + File.separator
                                           + uniqueSubFolderName + File.separator);                                           

				uniquePath.mkdir();
				uniquePath.deleteOnExit();
			}
		}
		return uniquePath;
    }
	
	

    /**
     * Get the certificate verification state.
     *
     * @return cert verification state.
     */
    public int getCertVerificationState()
    {
        return certVerified;
    }

    /**
     * Set the certificate verification state. A state of 0 resets the
     * cert state of all recipients and the sender.
     *
     * @param iState cert verification state.
     */
    public void setCertVerificationState( int iState )
    {
        certVerified = iState;

        // Only SMIMEAppletAPI.TOBE_VERIFIED resets the states, for every recipient and for the
        // sender if there is one.
        if ( certVerified == SMIMEAppletAPI.TOBE_VERIFIED )
        {
            reset( toMap );
            reset( ccMap );
            reset( bccMap );

            if ( fromInfo != null)
            {
                fromInfo.setCertState( SMIMEAppletAPI.TOBE_VERIFIED );
            }
        }
    }

    /**
     * Get sender's address.
     */
     public Address getFrom()
    {
        // fromInfo must be set, by setFrom or by a From header.
        return fromInfo.getAddress();
    }
    
    public Address getSender()
    {
        // Null when the parsed message had no Sender header.
        return fromInfo.getSender();
    }

    /**
     * Set cert state of the sender.
     *
     * @param iState cert verification state.
     */
    public void setFromCertState( int iState )
    {
        fromInfo.setCertState( iState );
    }

    public int getFromCertState()
    {
        return fromInfo.getCertState();
    }

    /**
     * Set signed data.
     *
     * @param signed signed data.
     */
    public void setSigned( SMIMESigned signed )
    {
        signedData = signed;
    }

    /**
     * Set decryption cert.
     *
     * @param cert decryption cert.
     */
    public void setDecryptionCert( X509Certificate cert )
    {
        decryptCert = cert;
    }

    /**
     * Get Signed.
     *
     * @return signed data.
     */
     public SMIMESigned getSigned()
    {
        return signedData;
    }

    /**
     * Get decyption cert.
     *
     * @return decryption cert.
     */
     public X509Certificate getDecryptionCert()
    {
        return decryptCert;
    }

    /**
     * Set the digest algorithm.
     *
     * @param strAlg algorithm must be one of MD5, SHA1.
     *
     * @return true if the algorithm is supported.
     */
    public boolean setDigestAlg( String strAlg )
    {
        boolean bSet = false;

        // Any other name leaves the current algorithm, which is SHA1 by default, and returns
        // false.
        if ( strAlg.equalsIgnoreCase( "MD5" ) )
        {
            sigHashAlg = SMIMESignedGenerator.DIGEST_MD5;
            bSet = true;
        }
        else if ( strAlg.equalsIgnoreCase( "SHA1" ) )
        {
            sigHashAlg = SMIMESignedGenerator.DIGEST_SHA1;
            bSet = true;
        }

        return bSet;
    }

    public String getDigestAlg()
    {
        return sigHashAlg;
    }

    public void setForwardInline(boolean isFwdInline)
    {
      this.isFwdInline = isFwdInline;
    }

    public void setFwdAttachmentNames(String[] attachmentNames)
    {

        // Null keeps the earlier list; if there never was one, every attachment is forwarded.
        if (attachmentNames == null) return;
        fwdAttachmentNames = new ArrayList();
        for (int i = 0; i < attachmentNames.length; i++)
        {
           File f = new File(attachmentNames[i]);
           // Only the base name is kept, so "dir/a.pdf" matches a part named "a.pdf".
           fwdAttachmentNames.add(f. getName());
        }
    }

    public void forward(SmimeMessage msgToForward)
      throws MessagingException
    {
      // means the original message should be mime forwarded
      this.msgToForward = msgToForward;
    }

    /**
     * Getter method for Sent Date field
     */
    public Date getSent()
    {
        // Null for composed messages or when the header cannot be read.
        Date date = null;

        if ( mimeMsg != null )
        {
            try
            {
                date = mimeMsg.getSentDate();
            }
            catch(MessagingException exp)
            {
                AppletLogger.log(exp);
            }
        }

        return date;
    }



    /**
     * Getter method for Received Date field
     */
    public Date getReceived()
    {
        Date date = null;

        if ( mimeMsg != null )
        {
            try
            {
                date = mimeMsg.getReceivedDate();

                // Falls back to the last Received header. Servers prepend these headers, so the
                // last one is the earliest hop.
                if ( ( date == null ) && ( mimeMsg.getHeader("Received") != null) )
                {
                    String arr[] = mimeMsg.getHeader("Received");
                    String sReceived = arr[arr.length-1];

                    int idxDate = sReceived.indexOf(";");

                    if ( idxDate >= 0 )
                    {
                        // The date follows the first ';' of a Received header.
                        sReceived = sReceived.substring(idxDate+1).trim();
                    }

                    // Removes CR and LF so that a folded header parses as one line.
                    sReceived = normalize( sReceived, BANNED_CHARS );

                    // The first format that parses wins, so the order of g_DateFormats matters.
                    for ( int idx = 0; idx < SMIMEAppletBase.g_DateFormats.length; idx++ )
                    {
                        try
                        {
                            date = SMIMEAppletBase.g_DateFormats[idx].parse(sReceived);
                            break;
                        }
                        catch ( ParseException exp )
                        {
                        }

                    }

                    if ( date == null )
                    {
                        AppletLogger.log( "Failed to parse recieved date " + arr[arr.length-1]);
                    }
                }

                // For a parsed message, the result is then never null unless reading the headers
                // threw.
                if ( date == null )
                {
                    AppletLogger.log( "No recieved date available using current time");
                    date = new Date();
                }
            }
            catch(MessagingException exp)
            {
                AppletLogger.log(exp);
            }
        }

        return date;
    }

    /**
     * Get message ID created by Applet framework.
     */
    public String getAppletMsgID()
    {
        return msgID;
    }

    /**
     * Get attachment by name.
     *
     * @param sName name of the attachment.
     */
    public File getAttachment( String sName )
    {
        // Returns the first attachment with this base name, or null.
        File fileAttached = null;

        Iterator it = attachments.values().iterator();

        while ( it.hasNext() )
        {
            attachmentDetails ad = (attachmentDetails) it.next();
	    File file = ad.getFile();
            if ( file.getName().equals( sName ) )
            {
                fileAttached = file;
                break;
            }
        }

        return fileAttached;
    }

    /**
     * Get estimated size of message. Adjust for base 64 factor if
     * encryption/singing is performed.
     *
     * @return size of message.
     */
    public long getEstimatedSize()
    {
        // estimated envelope size
        double estimatedEnvelopeSize = 500;

        // finalContent must be non-null, set by getMessageBodyText or setMessageBodyText. For
        // example, 1000 chars and 3000 attachment bytes give 4990. MIME-only stays at 4990;
        // sign-only adds 500 for 5490; other types scale by 1.33 and add 500, giving 7136.
        double estimatedSize = finalContent.length() +
           totalAttachmentSize * BASE64_SIZING_FACTOR;

        if ( getMessageType() != SMIMEAppletAPI.MSG_TYPE_MIMEONLY )
        {
            if ( getMessageType() != SMIMEAppletAPI.MSG_TYPE_SIGNONLY )
            {
                estimatedSize = estimatedSize * BASE64_SIZING_FACTOR;
            }

            estimatedSize += estimatedEnvelopeSize;
        }

        return ( long )estimatedSize;
    }

    /**
     * Generates a unique file name for an attachment.
     *
     * @param attachmentFileName attachment file name to modify.
     *
     * @return unique file name.
     */
    public synchronized String generateUniqueFileName( String attachmentFileName )
    {
        // The first call on a message turns "report.pdf" into "1_report.pdf". The id holds no '_',
        // so splitting at the first '_' recovers the name.
        String id = String.valueOf( fileID++ );

        return id + "_" + attachmentFileName;
    }

    public String getUnhandledMimePartsMessage()
    {
        return unhandledMimePartMessage;
    }

    public void reportUnhandledMimeParts(String logstr, String errorcode)
    {
       // Error codes are kept in report order, joined by ';'.
       if (unhandledMimePartMessage == null){
         unhandledMimePartMessage =  errorcode;
       } else {
         unhandledMimePartMessage =  unhandledMimePartMessage + ";" + errorcode;
       }
       AppletLogger.log( logstr);
       AppletLogger.log("==== message part being ignored");
    }

    protected  void copyFile(File file, String sTo)
        throws IOException
    {
      // sTo must have a parent directory component; getParentFile is null for a bare name.
      File fileTo = new File(sTo);
      fileTo.getParentFile().mkdirs();
      OutputStream fileOut =
	new BufferedOutputStream(new FileOutputStream(fileTo));
      copyFile(file, fileOut);
      fileOut.flush();
      fileOut.close();
    }

    /**
     * Writes a stored attachment, decrypted, to an output stream.
     */
    public void copyFile(File file, OutputStream fileOut)
        throws IOException
    {
      try {
        // stored attachments are encrypted (CryptTempFileOutputStream)
        CryptTempFileInputStream fileIn = new CryptTempFileInputStream(file);

        byte[] buf = new byte[8192];
        // Stops at the first read that returns 0 or less. The caller owns fileOut and closes it.
        for (int n = fileIn.read(buf); n > 0; n = fileIn.read(buf))
	  {
	    fileOut.write(buf, 0, n);
	  }
        fileIn.close();
      } catch (Exception e) {
        // Every failure, runtime ones included, becomes an IOException carrying only the message,
        // without the cause.
        throw new IOException(e.getMessage());
      }
    }

    /**
     * Utility function to perform some common operations.
     */
    private void init()
    {
        // Runs last in both constructors. The first buffer becomes the current one.
        contentBuffers = new Vector ();

        currentContentBuffer = new MessageContentBuffer();
        contentBuffers.add (currentContentBuffer);
        // generateUniqueFileName therefore starts its ids at 1.
        fileID = 1;
    }

    /**
     * Normalizes an unsafe string into a replacement part that makes it safe to
     * use as a directory name.
     *
     * @param sString string that may include unsafe characters.
     * @param arrBanned list of characters not to be included in normalized
     * string.
     *
     * @return normalized string.
     */
    private String normalize( String sString, String[] arrBanned )
    {
        // Each banned string is removed wherever it occurs: "a/b:c" gives "abc". The result may be
        // empty or only dots, which the stream constructor checks for.
        StringBuffer buffer = new StringBuffer( sString );

        // remove every occurrence of each banned character
        for ( int idxBanned = 0; idxBanned < arrBanned.length; idxBanned++ )
        {
            for ( int idxBannedChar = buffer.indexOf( arrBanned[ idxBanned ] );
                      idxBannedChar >= 0;
                      idxBannedChar = buffer.indexOf( arrBanned[ idxBanned ] ) )
            {
                buffer.deleteCharAt( idxBannedChar );
            }
        }

        return buffer.toString();
    }

    /**
     * Find recipient given address an type of recipient list to search.
     *
     * @param addr address to search for.
     * @param iType type list to search: 1 to, 2 cc, 3 bcc, or less than 0 for
     * search all lists.
     */
    private RecipientInfo findRecipient( Address addr, int iType )
    {
        RecipientInfo recp = null;

        if ( addr != null)
        {
            Map[] maps = null;

            // type must be negative, which means all three lists, or one of the three RCPT_TYPE
            // constants; the switch below leaves a negative type's maps unchanged.
            if ( iType < 0 )
            {
                maps = new Map[]
                {
                    toMap, ccMap, bccMap
                };
            }

            switch ( iType )
            {
                case SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO:
                    maps = new Map[]
                    {
                        toMap
                    };
                    break;
                case SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC:
                    maps = new Map[]
                    {
                        ccMap
                    };
                    break;
                case SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC:
                    maps = new Map[]
                    {
                        bccMap
                    };
                    break;
                default:
                    break;
            }

            for ( int idx = 0; idx < maps.length; idx++ )
            {
                Iterator it = maps[ idx ].entrySet().iterator();

                while ( it.hasNext() )
                {
                    Map.Entry entry = (Map.Entry)it.next();

                    if ( ( (RecipientInfo)entry.getValue() ).getAddress().equals( addr ) )
                    {
                        recp = (RecipientInfo)entry.getValue();
                        break;
                    }
                }

                if ( recp != null)
                {
                    return recp;
                }
            }
        }

        return recp;
    }

    /**
     * Checks if specified user is in a list of recipients.
     *
     * @param mapRecipients recipients.
     * @param addr recipient address.
     * @return true if user is a recipient.
     */
    private boolean hasAddress( Map mapRecipients, Address addr )
    {
        boolean bYes = false;

        Iterator it = mapRecipients.entrySet().iterator();

        while ( it.hasNext() )
        {
            Map.Entry entry = (Map.Entry)it.next();
            RecipientInfo rcp = (RecipientInfo)entry.getValue();

            if ( ( rcp.getAddress() != null) && rcp.getAddress().equals( addr ) )
            {
                bYes = true;
                break;
            }
        }

        return bYes;
    }

    /**
     * Set the cert state of all recipients to 0.
     *
     * @param mapRecipients recipients.
     */
    private boolean reset( Map mapRecipients )
    {
        boolean bYes = false;

        Iterator it = mapRecipients.entrySet().iterator();

        while ( it.hasNext() )
        {
            Map.Entry entry = (Map.Entry)it.next();
            RecipientInfo rcp = (RecipientInfo)entry.getValue();
            rcp.setCertState( SMIMEAppletAPI.TOBE_VERIFIED );
        }

        return bYes;
    }

    /**
     * Take the RecipientInfo object in the Map and return the
     * list of addresses.
     *
     * @param mapRecipients map of entered address to RecipientInfo.
     *
     * @return list of addresses.
     */
    private Address[] getAddresses( Map mapRecipients )
    {
        List listAddress = new ArrayList();

        Iterator it = mapRecipients.entrySet().iterator();

        while ( it.hasNext() )
        {
            Map.Entry entry = (Map.Entry)it.next();
            RecipientInfo rcp = (RecipientInfo)entry.getValue();

            // Entries whose address did not parse are skipped, so the array can be shorter than
            // the map.
            if ( rcp.getAddress() != null )
            {
                listAddress.add( rcp.getAddress() );
            }
        }

        return (Address[])listAddress.toArray( new Address[ listAddress.size() ] );
    }

    private String toString( Address[] arrAddr )
    {
        StringBuffer buffer = new StringBuffer();

        // Joined by "," with no space.
        for ( int idx = 0; idx < arrAddr.length; idx++ )
        {
            if ( buffer.length() > 0 )
            {
                buffer.append( "," );
            }

            buffer.append( arrAddr[ idx ].toString() );
        }

        return buffer.toString();
    }

    private String parseContentType( String contentType)
    {
      String type = contentType;

      // "text/html; charset=UTF-8" gives "text/html", with case kept. Needs non-null input.
      if (contentType.indexOf (";") > 0)
	{
          type = contentType.substring (0, contentType.indexOf (";"));
        }
      return type.trim();
    }

    private String parseCharset( String contentType)
    {
      String charset = null;

      // "text/plain; charset=ISO-8859-1; format=flowed" gives "ISO-8859-1". Quotes are kept here,
      // and convertCharsetToUTF8 strips them.
      if (contentType.indexOf (";") > 0)
        {
          // try searching for charset...
          int idxCharSet = contentType.indexOf( CHARSET );

          if ( idxCharSet > 0 )
            {
              charset =
                contentType.substring( idxCharSet + CHARSET.length()).trim();

              if ( ( idxCharSet = charset.indexOf( ";" ) ) > 0 )
                {
                  charset = charset.substring( 0, idxCharSet ).trim();
                }
            }
          else
            {
              charset = null;
            }
        }
      return charset;
    }


    /**
     * Not static, because isValid reads the message type of the enclosing message.
     */
    private class RecipientInfo
    {
///////////////////////////// INTERNAL CLASS/////////////////////////////////

        private int certState = 0;
        private Address address;
        private String original;
        private Address sender;

        RecipientInfo( Address addr, String original)
        {
            // A null address marks an entry whose text did not parse.
            if ( addr != null)
            {
                this.address = addr;
            }

            this.original = original;
        }

        boolean isValid()
        {
            boolean valid = (address != null);

            // for message types 2 and 3 only the cert state counts
            if ( (getMessageType() == SMIMEAppletAPI.MSG_TYPE_SIGNENCRYPT) ||
                 (getMessageType() == SMIMEAppletAPI.MSG_TYPE_ENCRYPTONLY ) )
            {
                valid = ( (certState == SMIMEAppletAPI.TOBE_VERIFIED) ||
                         (certState == SMIMEAppletAPI.SUCCESS) );
            }

            return valid;
        }

        void setCertState( int state )
        {
            certState = state;
        }

        void setSender( Address senderEmail )
        {
            sender = senderEmail;
        }

        int getCertState()
        {
            return certState;
        }

        Address getAddress()
        {
            return address;
        }

        Address getSender()
        {
            return sender;
        }

        String getAddressEntered()
        {
            return original;
        }
    }


    private void setCurrentMessageContent(String content, String contentType, String charset )
    {
       // Replaces the text but keeps the headers already appended to this buffer.
       currentContentBuffer.setContent( content );
       currentContentBuffer.setType( contentType );
       currentContentBuffer.setCharset (charset);
    }
    
    /*
     * These methods keep track of entering and leaving multipart/signed
     * content within nested multiparts.
     */
    public void increaseSignedLevel()
    {
        // Must be paired with decreaseSignedLevel; notInSignedContent is true only at exactly 0.
        signedContentLevel++;
    }

    public void decreaseSignedLevel()
    {
        signedContentLevel--;
    }

    public boolean notInSignedContent()
    {
        return (signedContentLevel == 0);
    }

	/**
	 *	Holds header and content pairs
	 */
    private static class MessageContentBuffer
    {
       short nestingLevel=0;
       StringBuffer buffer; 
       StringBuffer headers; 
       String type;
       String charset;

	   MessageContentBuffer()
       {
          buffer = new StringBuffer();
          headers = new StringBuffer();
	   }

	   void setContent (String content)
       {
          // Any earlier text in this buffer is discarded.
          buffer.setLength (0);
          buffer.append(content);
       }

	   void append (String text)
       {
          buffer.append( text);
       }

	   void appendHeader (String header)
       {
          headers.append(header);
       }

       String getHeaders()
       {
          if (headers != null)
          {
             return headers.toString();
          }
          return "";
       }

       void setType (String type)
       {
          this.type = type;
       }

       String getType()
       {
          return type;
       }

       void setCharset (String charset)
       {
          this.charset = charset;
       }

       String getCharset()
       {
          return charset;
       }

       String getContent()
       {
          if (buffer != null)
          {
             return buffer.toString();
          }
          return "";
       
       }


       int length()
       {
          return buffer.length();  
       }
     }

	 /**
	  * Static, so one set of UI strings is shared by every message.
	  */
	 static Hashtable paramList = new Hashtable(0);
          
	 public synchronized static void setUIParam (String paramName,
                                                 String paramValue)
     {
        // Hashtable rejects null, so a null name or value throws NullPointerException.
        paramList.put (paramName, paramValue);
     }
          
	  	    
     public synchronized static String getUIParam (String paramName)
     {
         // Null when the name was never set.
         return (String)paramList.get(paramName);
     }

     /**
      * Lets the user choose where to save the attachment and saves it there
      * on the event dispatch thread.
      */
      public synchronized void saveAttachment(int fileHashCode)
            throws Exception {
        // The key must exist, as for the other hash-code lookups.
        attachmentDetails ad = (attachmentDetails)attachments.get(String.valueOf(fileHashCode));
        File f = ad.getFile();
        
        // Read from AppletParameters once, then cached on this message.
        if(attachmentSaveDir == null){
            //first try get from local cache
            attachmentSaveDir = AppletParameters.getInstance().getAttachmentSaveDir();
        }
        if (f != null) {
           // The chooser and the copy run later on the event dispatch thread. This method returns
           // before anything is written, and failures show as dialogs rather than exceptions.
           SwingUtilities.invokeLater(new DirectoryChooser(f, attachmentSaveDir));
           return;
        } else {
           throw new Exception ("File.hashcode.nonexistent");
        }
    }

    //simply wraps the chooser so we can run it in the EDT
    private class DirectoryChooser implements Runnable {

        /**
         * The save directory is a copy, updated here only; AppletParameters keeps the shared
         * value.
         */
        private File f;
        private File attachmentSaveDir;

        DirectoryChooser(File theFile, File theDir) {
            this.f = theFile;
            this.attachmentSaveDir = theDir;
        }


        public void run() {

            CryptTempFileInputStream in = null;
            FileOutputStream out = null;
            try {

                // Exactly 18 keys, one for each slot.
                String[] str = new String[18];
                int cnt = 0;

                File targetFile = null;
                str[cnt++] = "FileChooser.lookInLabelText";
                str[cnt++] = "FileChooser.filesOfTypeLabelText";
                str[cnt++] = "FileChooser.upFolderToolTipText" ;
                str[cnt++] = "FileChooser.helpButtonToolTipText";

                str[cnt++] = "FileChooser.updateButtonToolTipText";
                str[cnt++] = "FileChooser.cancelButtonToolTipText";
                str[cnt++] = "FileChooser.openButtonToolTipText";
                str[cnt++] = "FileChooser.saveButtonToolTipText";

                str[cnt++] = "FileChooser.helpButtonText";
                str[cnt++] = "FileChooser.updateButtonText";
                str[cnt++] = "FileChooser.cancelButtonText";
                str[cnt++] = "FileChooser.openButtonText";
                str[cnt++] = "FileChooser.saveButtonText";

                str[cnt++] = "FileChooser.detailsViewButtonToolTipText";
                str[cnt++] = "FileChooser.listViewButtonToolTipText";
                str[cnt++] = "FileChooser.newFolderToolTipText";
                str[cnt++] = "FileChooser.homeFolderToolTipText";
                str[cnt++] = "FileChooser.fileNameLabelText";

                // The labels go into the Swing defaults before the JFileChooser is created, so the
                // chooser picks them up.
                for (cnt = 0; cnt < str.length; cnt++) {
                    UIManager.put(str[cnt], getUIParam(str[cnt]));
                }

                File defaultFile = new File(f.getName());

                JFrame frame = new JFrame(getUIParam("File.chooser.heading"));
                JFileChooser chooser = new JFileChooser();

                chooser.setCurrentDirectory(attachmentSaveDir);
                chooser.setSelectedFile(defaultFile);

                boolean selected = false;
                // Repeats until the chosen file either does not exist or may be overwritten;
                // Cancel returns without writing anything.
                while (!selected) {

                    int ret = chooser.showSaveDialog(frame);

                    if (ret == JFileChooser.CANCEL_OPTION) {
                      return;
                    } else if (ret == JFileChooser.ERROR_OPTION) {
                        throw new Exception(getUIParam("File.chooser.error"));
                    }

                    targetFile = chooser.getSelectedFile();
                    selected = true;

                    if (targetFile.exists()) {

                        int answer = javax.swing.JOptionPane.showConfirmDialog(new JFrame(), getUIParam("Warn.dup.file.overwrite"));

                        if (answer == javax.swing.JOptionPane.YES_OPTION) {
                            // An existing file that cannot be written triggers a warning, and the
                            // user chooses again.
                            if (!targetFile.canWrite()) {
                                Object options[] = {getUIParam("Ok.option")};

                                javax.swing.JOptionPane.showOptionDialog(null, getUIParam("Overwrite.permission.denied"), getUIParam("Overwrite.warning.title"),
                                                                         javax.swing.JOptionPane.DEFAULT_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE,
                                                                         null, options, options[0]);
                                selected = false;
                                continue;
                            } else {
                                //we may overwrite
                                selected = true;
                                continue;
                            }
                        }
                        else if (answer == javax.swing.JOptionPane.NO_OPTION) {
                            //allow user to choose again
                            selected = false;
                            continue;
                        } else if (answer == javax.swing.JOptionPane.CANCEL_OPTION) {
                            //stop
                            return;
                        }
                    }
                }

                //remember the chosen directory as the new default location
                if (attachmentSaveDir == null || !attachmentSaveDir.equals(chooser.getCurrentDirectory())) {
                    // Stored only when the directory changed, and it becomes the default for later
                    // saves.
                    AppletParameters.getInstance().setAttachmentSaveDir(chooser.getCurrentDirectory());
                    attachmentSaveDir = chooser.getCurrentDirectory();
                }

                in = new CryptTempFileInputStream(f);
                out = new FileOutputStream(targetFile);

                JProgressBar progressBar = new JProgressBar(0, (int) f.length());

                progressBar.setValue(0);
                progressBar.setStringPainted(true);

                JDialog progressDlg = new JDialog();
                progressDlg.setTitle(getUIParam("Save.attach.message"));
                progressDlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                progressDlg.setModal(true);
                progressDlg.getContentPane().setLayout(new BorderLayout());
                progressDlg.getContentPane().add(progressBar, BorderLayout.CENTER );

                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension size = progressDlg.getSize();

                progressDlg.setResizable(false);

                size = progressDlg.getSize();
                // Places the dialog's top-left corner at the screen centre minus half the dialog
                // size: a 1280x1024 screen and a 200x100 dialog give (540, 462).
                screenSize.height /= 2;
                screenSize.width /= 2;
                size.height /= 2;
                size.width /= 2;
                int y = screenSize.height - size.height;
                int x = screenSize.width - size.width;

                progressDlg.setLocation(x, y);
                progressDlg.pack();

                final AttachmentSavingWorker worker = new AttachmentSavingWorker(in, out, progressBar, progressDlg );
                final Thread t = new Thread(worker);

                // The worker starts before the modal show. show blocks here until the worker
                // disposes the dialog in its finally block, so failure is read only after the copy
                // has ended.
                t.start();
                progressDlg.show();
                // Rethrown so that the catch below closes both streams and reports the failure.
                if (worker.failure != null) {
                    throw worker.failure;
                }

                // On success the streams are closed here; the worker never closes them.
                out.flush();
                out.close();
                in.close();
            }
            catch (Throwable t) {
                // Every failure, cancel excluded, ends in the same user-facing error dialog.
                AppletLogger.log(t);
                try {
                    if (out != null) out.close();
                    if (in != null) in.close();
                } catch (IOException e) {
                }
                JOptionPane.showMessageDialog(null, getUIParam("Attachment.failure"),
                    getUIParam("Save.attach.message"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    //Copies the attachment stream to the output file while updating the progress bar,
    //and closes the dialog when done. Runs in its own thread.
    private class AttachmentSavingWorker implements Runnable {

        private final CryptTempFileInputStream in;
        private final FileOutputStream out;
        private final JProgressBar progress;
        private final JDialog dlg;
        /**
         * Volatile because it is written by the worker thread and read on the event thread after
         * show returns.
         */
        private volatile Throwable failure;

        AttachmentSavingWorker(CryptTempFileInputStream in, FileOutputStream out, JProgressBar progress, JDialog dlg) {
            this.in = in;
            this.out = out;
            this.progress = progress;
            this.dlg = dlg;
        }


        public void run() {
            final int BUF_SIZE = 1024;
            try {

                byte[] buf = new byte[BUF_SIZE];

                // Copies until a read returns 0 or less; the progress value is the count of bytes
                // written so far.
                int numRead = in.read(buf);
                int byteWritten = 0;

                while (numRead > 0) {
                    out.write(buf, 0, numRead);
                    byteWritten += numRead;
                    progress.setValue(byteWritten);
                    buf = new byte[BUF_SIZE];
                    numRead = in.read(buf);
                }
            } catch (Throwable t) {
                RuntimeException r = new RuntimeException(getUIParam("Attachment.failure"), t);
                failure = r;
                // Recorded for the event thread first, then rethrown, which also ends this thread.
                throw r;
            } finally {
                // Always disposes the dialog, which releases the blocked modal show whether the
                // copy succeeded or failed.
                dlg.dispose();
            }
        }
    }
}
