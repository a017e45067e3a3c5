/*
 * Builds form-encoded POST requests to a WMAP server URL and parses the server's line-based
 * replies into a WMAPResponse. Every command draws its fields from one shared parameter map. The
 * constructors seed the session id and send defaults, addParameter and setPriority add or
 * normalize entries, and the private addParameters serializes the map into key=value pairs joined
 * by '&'. send appends the MIME message as a final smime field, enforces the optional size limits
 * and posts the result. crlCheck and requestCertificates post just the map. Parameters persist
 * across calls until reset() clears them, so later requests resend everything added earlier,
 * including the sid.
 */
package com.sun.messaging.smime.applet.wmap;

import com.sun.messaging.smime.applet.AppletConstants;
import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.applet.message.MimeEncodeInputStream;
import com.sun.messaging.smime.security.cert.CertCRLCheck;
import com.sun.messaging.smime.security.ssl.AppletSSLContext;
import com.sun.messaging.smime.security.ssl.AppletSSLException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Build from a Mail Message and send it to the WMAP server.
 */
public class WMAPCommand {

    /**
     * Accepted by setPriority and compared ignoring case; any other string is treated as normal.
     */
    public final static String PRIORITY_NONURGENT = "non-urgent";
    public final static String PRIORITY_NORMAL    = "normal";
    public final static String PRIORITY_URGENT    = "urgent";

    /**
     * Selects which branch of send supplies the MIME body: JCE writes m_mimeObject through
     * JavaMail, and CAPI reads the already encoded m_mimeStream.
     */
    public static final int JCE_VERSION  = 0;
    public static final int CAPI_VERSION = 1;

    /**
     * Stays JCE for the two-argument constructor, where m_mimeObject is null, so send would post
     * an empty smime field.
     */
    protected int m_version = JCE_VERSION;
    protected String m_url = null;
    protected MimeEncodeInputStream m_mimeStream = null;
    /**
     * Holds the bytes read from m_mimeStream on the first CAPI send, because the stream is closed
     * after that one read.
     */
    protected byte[] m_mimeContent = null;
    protected Object m_mimeObject = null;
    /**
     * Values may be Strings, Integers (priority) or a Float (tzoffset); all are turned into text
     * with toString when serialized.
     */
    protected Map m_mapParameters = new HashMap();

    /**
     * Formats the msgtime field of crlCheck: the date and time separated by a literal T, then
     * milliseconds and the RFC 822 zone offset.
     */
    public static SimpleDateFormat ISO8601Time =
	    new SimpleDateFormat("yyyyMMdd'T'HHmmss.SZ"); //NI18N

    /**
     * These are form field names written verbatim as keys; only the values are URL-encoded by
     * addParameters.
     */
    public static String PARAM_SID = "sid";
    public static String PARAM_FROM = "from";
    public static String PARAM_TO = "to";
    public static String PARAM_CC = "cc";
    public static String PARAM_BCC = "bcc";
    public static String PARAM_REPLYTO = "replyto";
    public static String PARAM_SUBJECT = "subject";
    public static String PARAM_COPY = "copy";
    public static String PARAM_SMTP = "smtp";
    public static String PARAM_RECEIPT = "receipt";
    public static String PARAM_TZ = "tzoffset";
    public static String PARAM_PRIORITY = "priority";
    public static String PARAM_XPRIORITY = "xpriority";
    public static String PARAM_SMIME = "smime";
    public static String PARAM_DRAFT = "draft";

    // non-zero = maximum allowable size for a wmap upload
    private long maxPostSize;
    // non-zero = maximum allowable size for a message body
    private long maxMsgSize;

    /**
     * Constructor.
     * @param sURL URL of WMAP server
     * @param sSid Session identifier
     */
    public WMAPCommand(String sURL, String sSid) {
	m_url = sURL;
	// The sid goes into the shared map, so every request from this object carries it and maskSid
	// hides it in logs.
	addParameter(PARAM_SID, sSid);
    }

    /**
     * Constructor for CAPI version of WMAP command to send a MIME message
     * through a stream which is already encoded.
     */
    public WMAPCommand(String url, String sid, MimeEncodeInputStream in) {
	this(url, sid);
	m_mimeStream = in;

	m_version = CAPI_VERSION;
	// Defaults are added before the recipient headers; a header value of null adds nothing and
	// leaves that key absent.
	setDefaultSendParams();

	// Build recipients from MIME stream.
	addParameter(PARAM_TO, m_mimeStream.getTo());
	addParameter(PARAM_CC, m_mimeStream.getCc());
	addParameter(PARAM_BCC, m_mimeStream.getBcc());
	addParameter(PARAM_REPLYTO, m_mimeStream.getReplyTo());
	addParameter(PARAM_SUBJECT, m_mimeStream.getSubject());
    }

    /**
     * Constructor for JCE version of WMAP command.
     */
    public WMAPCommand(String url, String sid, Object message) {
	this(url, sid);
	// send writes only a MimeBodyPart or a MimeMultipart; any other object type yields an empty
	// smime field.
	m_mimeObject = message;

	m_version = JCE_VERSION;
	setDefaultSendParams();
    }

    /**
     * sets maximum allowed size (0 = unlimited) of a wmap upload.
     */  
    public void setMaxPostSize(long maxSize) {
	// 0 means unlimited; send compares this against the whole encoded body, headers included.
	maxPostSize = maxSize;
    }
  
    /**
     * set maximum size (0 = unlimited) of the message body:
     * the uploaded data minus the WMAP headers must be within maxMsgSize.
     */
    public void setMaxMsgSize(long maxSize) {
	maxMsgSize = maxSize;
    }

    /**
     * Tries up to three times to parse the reply, catching any exception, including a
     * NumberFormatException from WMAPResponse, and sleeping one second after each failure. A
     * fourth attempt outside the loop lets its exception propagate. All attempts read from the
     * same connection.
     */
    private WMAPResponse getServerResponse(URLConnection urlConn)
	throws IOException {

	for (int i=0; i<3; i++) {

	    try {
		return new WMAPResponse(urlConn.getInputStream());
	    } catch (Exception e) {
		AppletLogger.log("WMAP response attempt:"+i);
		AppletLogger.log("Failed to get response from server:"+e);
		// sleep for 1 sec before trying again
		try {
		    Thread.currentThread().sleep(1000);
		} catch (InterruptedException exp) {
		    AppletLogger.log("in getServerResponse:"+exp);
		}
	    }
	}

	return new WMAPResponse(urlConn.getInputStream());
    }

    /**
     * Sends WMAP command to server.
     */
    public WMAPResponse send_with_retry(int num_tries)
	throws IOException, MessagingException, AppletSSLException {

	// Each failure of send, of any exception type, is logged and followed by a one-second pause.
	// After num_tries failures, one last send runs unguarded, so at most num_tries+1 attempts are
	// made; with num_tries 0 this is just send().
	for (int i=0; i<num_tries; i++) {

	    try {
		return send();
	    } catch (Exception e) {
		AppletLogger.log("WMAP send attempt:"+i);
		AppletLogger.log("Failed with:"+e);
		// sleep for 1 sec before trying again
		try {
		    Thread.currentThread().sleep(1000);
		} catch (InterruptedException exp) {
		    AppletLogger.log("in send_with_retry:"+exp);
		}
	    }
	}

	return send();
    }

    /**
     * Sends WMAP command to server.
     */
    public WMAPResponse send()
	throws IOException, MessagingException, AppletSSLException {

	AppletLogger.logEntry("WMAPCommand.send");

	URL url = new URL(m_url);
	URLConnection urlConn = null;

	// openConnection does not yet contact the server, so the early returns below for the memory or
	// size limits send nothing. The cast to HttpURLConnection needs an http or https URL.
	urlConn = url.openConnection();
	urlConn.setDoInput(true);
	urlConn.setDoOutput(true);
	urlConn.setUseCaches(false);
	((HttpURLConnection)urlConn).setRequestMethod("POST"); //NI18N

	ByteArrayOutputStream byteStream = new ByteArrayOutputStream(512);

	// The whole body is assembled in memory first, so its size is known for the limits and for
	// Content-Length.
	PrintWriter out = new PrintWriter(byteStream, true);

	StringBuffer buf = new StringBuffer();
	addParameters(buf);
	// The parameters are logged before smime is appended, with the sid value replaced by ***.
	AppletLogger.log(maskSid(buf.toString()));

	// The message becomes the last form field, and its value follows directly, already
	// URL-encoded.
	buf.append("&smime="); //NI18N

	// First write the WMAP headers.
	out.print(buf.toString());
	out.flush();

	// size of upload headers
	long headerSize = byteStream.size();

	// Then add the mime content.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
	switch (m_version) {
	    case JCE_VERSION:
		if (m_mimeObject instanceof MimeBodyPart) {
		    MimeBodyPart m = (MimeBodyPart)m_mimeObject;
		    String enc = m.getEncoding();
	    	    // Forces a transfer encoding when the part declares none, so that writeTo emits a
	    	    // Content-Transfer-Encoding header.
	    	    if (enc == null)
	    		m.setHeader("Content-Transfer-Encoding", "quoted-printable");
		    m.writeTo(baos);
		} else if (m_mimeObject instanceof MimeMultipart) {
		    // MimeMultipart.writeTo writes only the boundary-delimited parts, so the Content-Type
		    // with its boundary parameter is prepended, followed by the blank line that ends the
		    // header block.
		    String sHeader = ((MimeMultipart)m_mimeObject).getContentType();
		    sHeader = "Content-Type: " + sHeader + "\r\n\r\n";
		    AppletLogger.log("wmap-send: content-type=" + sHeader);
		    baos.write(sHeader.getBytes());
		    ((MimeMultipart)m_mimeObject).writeTo(baos);
		}
		break;

	    case CAPI_VERSION:
		// The stream is read once and kept, so that a retry sends the same content.
		if (m_mimeContent != null) {
		    baos.write(m_mimeContent);
		    break;
		}
		// Called before the first read; the loop copies until read returns a negative count, then
		// the stream is closed.
		m_mimeStream.setFullHeader(false);
	        int iRead = 0;
	        while((iRead=m_mimeStream.read(buffer)) >= 0) {
	            baos.write(buffer, 0, iRead);
	        }
		m_mimeStream.close();
		m_mimeContent = baos.toByteArray();
		break;
	}



	// The collected bytes are decoded as UTF-8 and then URL-encoded as UTF-8, so the smime value
	// is escaped; for example, a space becomes + and CR LF becomes %0D%0A.
	String strNotEncoded = new String(baos.toByteArray(), "UTF-8");

	    try {
		out.print(URLEncoder.encode(strNotEncoded, "UTF-8"));
		out.flush();
	    } catch (OutOfMemoryError errmem) {
		AppletLogger.log("OutOfMemoryError " + errmem.getStackTrace());
		// Holding the raw, decoded and encoded copies at once can exhaust memory; that case
		// returns an applet error response without posting anything.
		return new WMAPResponse(AppletConstants.ERR_SEND_MEMORY_ERROR);
	    }

	// refuse to send a too big message
	if (maxPostSize != 0L && byteStream.size() > maxPostSize ) {
    	    AppletLogger.log("max msg size exceeded: maxpostsize="+ maxPostSize
		    + " size=" + byteStream.size());
	    return new WMAPResponse(AppletConstants.ERR_OVER_MAX_POST_SIZE);
	}
	// Checked after the post size. Example: 100 header bytes plus 900 bytes of encoded message
	// give a size of 1000. That passes a maxPostSize of 1000, since only larger sizes fail, but
	// fails a maxMsgSize of 800, because 900 > 800.
	if (maxMsgSize != 0L && byteStream.size() - headerSize > maxMsgSize ) {
	    return new WMAPResponse(AppletConstants.ERR_OVER_MAX_MESSAGE_SIZE);
	}
	// Content-Length is the exact byte count of the buffered body.
	urlConn.setRequestProperty("Content-Length", Integer.toString(byteStream.size()));
	urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //NI18N


	// The session cookie comes from the shared SSL context and is sent only when one is set.
	String cookie = AppletSSLContext.getInstance().getCookie();
	if ( cookie != null ) {
	    urlConn.setRequestProperty("Cookie", cookie); //NI18N
	}

	// The buffer is written in one call and the stream closed, which completes the request before
	// the reply is read.
	OutputStream stream = urlConn.getOutputStream();
	byteStream.writeTo(stream);
	stream.flush();
	stream.close();

	WMAPResponse response = getServerResponse(urlConn);

	AppletLogger.logExit("WMAPCommand.send"); //NI18N

	return response;
    }

    /**
     *
     * @return  0 = not revoked, 1 = revoked, 2= could not check
     */
    public int crlCheck(String urlDistPoint, 
			BigInteger serialNum,
			Date crlDate,
			String issuerDN)
	throws MalformedURLException, IOException, AppletSSLException {

	// Adds url, certid, issuerDN and msgtime to the shared map, overwriting any values from an
	// earlier call, then posts the whole map, including the sid and any send defaults.
	AppletLogger.logEntry("WMAPCommand.crlCheck");
    	AppletLogger.log("Distribution point:"+urlDistPoint
                             +"; Serial number: "+serialNum.toString());
	URL url = new URL(m_url);
	URLConnection urlConn = null;

	urlConn = url.openConnection();
	urlConn.setDoInput(true);
	urlConn.setDoOutput(true);
	urlConn.setUseCaches(false);
	((HttpURLConnection)urlConn).setRequestMethod("POST"); //NI18N

	ByteArrayOutputStream byteStream = new ByteArrayOutputStream(512);

	// add the content
    	PrintWriter out = new PrintWriter(byteStream, true);

	StringBuffer buf = new StringBuffer();
	addParameter("url", urlDistPoint);
	// The serial number is sent in lowercase hexadecimal without a prefix; for example, 255 is
	// sent as ff.
	addParameter("certid", serialNum.toString(16));
	addParameter("issuerDN", issuerDN);
	// A null date sends msgtime with an empty value.
	if (crlDate != null )
    	    addParameter("msgtime", ISO8601Time.format(crlDate));
	else
	    addParameter("msgtime", "");

	addParameters(buf);

    	out.print(buf.toString());
    	out.flush();


	urlConn.setRequestProperty("Content-Length", Integer.toString(byteStream.size()));
	urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //NI18N


	String cookie = AppletSSLContext.getInstance().getCookie();
	if ( cookie != null ) {
	    urlConn.setRequestProperty("Cookie", cookie); //NI18N
	}

	OutputStream stream = urlConn.getOutputStream();
	byteStream.writeTo(stream);
	stream.flush();
	stream.close();

	WMAPResponse response = getServerResponse(urlConn);

        // response means
        // 0 = not revoked , 1 = revoked, 2 = error

	int nCRLResult = CertCRLCheck.UNDETERMINED;

	// parse the response
	String msgtxt = response.getErrorText();

        AppletLogger.log("CRLCheck Error text: " +msgtxt);
        // looking for the exception name


        int colon = msgtxt == null ? -1 : msgtxt.indexOf(":");

	// A colon in the error text decides the result, and then errno is not consulted. The name used
	// is the text from its second character up to the first colon; for example,
	// xME_CRL_CERT_REVOKED:... gives REVOKED.
	if ( colon >= 0 ) { // parse the text response

	    String sName = msgtxt.substring(1, colon);

	    if (sName.equals("ME_CRL_ERROR") ) {
	    	AppletLogger.log("CRLCheck Error");
		nCRLResult = CertCRLCheck.UNDETERMINED;

	    } else if (sName.equals("ME_CRL_CERT_REVOKED") ) {
	    	AppletLogger.log("CRLCheck Revoked");
		nCRLResult = CertCRLCheck.REVOKED;

	    } else if (sName.equals(  "ME_CRL_NOT_FOUND" ))  {
	    	AppletLogger.log("CRLCheck CRL Not Found");
		nCRLResult = CertCRLCheck.UNDETERMINED;

	    } else if (sName.equals( "ME_CRL_BUSY" ))  {
	    	AppletLogger.log("CRLCheck CRL Busy");
		nCRLResult = CertCRLCheck.UNDETERMINED;

	    } else {
    		// Unrecognized names are logged and leave the result UNDETERMINED.
    		AppletLogger.log( "Failed to parse CRL response from Webmail server:" + msgtxt + "   sName=" + sName );
	    }
	}
	else if ( response.getErrorCode() >= 0 )
	{
            // parse Error code
	    switch ( response.getErrorCode() )
	    {
		// With no colon in the text, only errno 0 gives NOTREVOKED and 646955 gives REVOKED. Every
		// other code leaves UNDETERMINED, as does an absent errno, which stays -1 and skips this
		// switch.
		case 0:
		    AppletLogger.log("CRLCheck CRL Not Revoked");
		    nCRLResult = CertCRLCheck.NOTREVOKED;
		    break;
		case 646953:
		    AppletLogger.log("CRLCheck 646953 No CRL");
		    nCRLResult = CertCRLCheck.UNDETERMINED;
		    break;
		case 646954:
		    AppletLogger.log("CRLCheck 646954 Missing arg");
		    nCRLResult = CertCRLCheck.UNDETERMINED;
	            break;
		case 646955:
		    AppletLogger.log("CRLCheck 646955 Revoked");
		    nCRLResult = CertCRLCheck.REVOKED;
		    break;
		case 646956:
		    AppletLogger.log("CRLCheck 646956 Lookup in progress");
		    nCRLResult = CertCRLCheck.UNDETERMINED;
		    break;
		default:
		    // Unlisted codes keep the UNDETERMINED result.
		    AppletLogger.log("Failed to parse response from Webmail server");
	    }
	}

	AppletLogger.logExit("WMAPCommand.crlCheck");
	return nCRLResult;
    }

    /**
     * Sends WMAP command to server.
     */
    public WMAPResponse requestCertificates(String emailAddress, String keyUsage)
	throws IOException, MessagingException, AppletSSLException {

	// Posts eaddr and keyusage together with everything already in the map; the certificates are
	// read from the returned response through getCertList.
	URL url = new URL(m_url);
	URLConnection urlConn = null;

	urlConn = url.openConnection();
	urlConn.setDoInput(true);
	urlConn.setDoOutput(true);
	urlConn.setUseCaches(false);
	((HttpURLConnection)urlConn).setRequestMethod("POST"); //NI18N

	ByteArrayOutputStream byteStream = new ByteArrayOutputStream(512);

	// add the content
    	PrintWriter out = new PrintWriter(byteStream, true);

	StringBuffer buf = new StringBuffer();
	addParameter("eaddr", emailAddress);
	addParameter("keyusage", keyUsage);
	addParameters(buf);

    	out.print(buf.toString());
    	out.flush();


	urlConn.setRequestProperty("Content-Length", Integer.toString(byteStream.size()));
	urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //NI18N


	String cookie = AppletSSLContext.getInstance().getCookie();
	if ( cookie != null ) {
	    urlConn.setRequestProperty("Cookie", cookie); //NI18N
	}

	OutputStream stream = urlConn.getOutputStream();
	byteStream.writeTo(stream);
	stream.flush();
	stream.close();

	return getServerResponse(urlConn);
    }

    /**
     * Removes all parameters.
     */
    public void reset() {
	// This also removes the sid, so the next request carries no session unless it is added again.
	m_mapParameters.clear();
    }

    /**
     * Add more parameters to the WMAP command.
     */
    public void addParameters(Map map) {

	// Entries replace those with the same keys; priority keys bypass setPriority here and are
	// stored as given.
	m_mapParameters.putAll(map);
    }

    /**
     * Adds a parameter and its value to the command.
     * @param sParam Parameter key
     * @param sValue Parameter value
     */
    public boolean addParameter(String sParam, String sValue) {

	// A null value adds nothing and returns false. The priority and xpriority keys are both turned
	// by setPriority into the numeric pair instead of being stored as text.
	boolean bAdded = false;

	if (sValue != null) {

	    if (sParam.equals(PARAM_PRIORITY) ||
		sParam.equals(PARAM_XPRIORITY)) {

		setPriority(sValue);
		bAdded = true;
	    } else {
    		m_mapParameters.put(sParam, sValue);
		bAdded = true;
	    }
	}

	return bAdded;
    }

    /**
     * Adds recipients to the command.
     * @param sParam The parameter key (WMAPCommand.PARAM_TO,
     * WMAPCommand.PARAM_CC, WMAPCommand.PARAM_BCC)
     * @param objValue The recipient list. Either an address enumeration or
     * an array.
     */
    public boolean addParameter(String sParam, Object objValue) {

	// Starts true, so a null value, a priority key or any other key reports true. Only a recipient
	// key whose value is neither an Enumeration nor an Address array reports false.
	boolean bAdded = true;

	if (objValue != null) {

	    if (sParam.equals(PARAM_TO) || sParam.equals(PARAM_BCC) || 
	        sParam.equals(PARAM_CC)) {

		// Recipients are flattened to one comma-separated string before storing.
		if (objValue instanceof Enumeration) {
		    bAdded = addParameter(sParam,
			    createAddressField((Enumeration) objValue));
		} else if (objValue instanceof Address[]) {
		    bAdded = addParameter(sParam,
			    createAddressField((Address[]) objValue));
		} else {
		    bAdded = false;
		}

	    } else if (sParam.equals(PARAM_PRIORITY) ||
		sParam.equals(PARAM_XPRIORITY)) {
		
		setPriority((String)objValue);

	    } else {
    		m_mapParameters.put(sParam, objValue);
	    }
	}

	return bAdded;
    }

    /**
     * Always writes both keys as a pair: urgent stores priority 2 and xpriority 1, non-urgent
     * stores 0 and 5, and normal or any unknown text stores 1 and 3. Null leaves the map
     * untouched.
     */
    private void setPriority(String sValue) {

	// "non-urgent" "normal" "urgent"

	if (sValue != null) {

	    if (sValue.equalsIgnoreCase(PRIORITY_NONURGENT)) {
    		m_mapParameters.put(PARAM_PRIORITY, new Integer(0));
    		m_mapParameters.put(PARAM_XPRIORITY, new Integer(5));
	    } else if (sValue.equalsIgnoreCase(PRIORITY_NORMAL)) {
    		m_mapParameters.put(PARAM_PRIORITY, new Integer(1));
    		m_mapParameters.put(PARAM_XPRIORITY, new Integer(3));
	    } else if (sValue.equalsIgnoreCase(PRIORITY_URGENT)) {
    		m_mapParameters.put(PARAM_PRIORITY, new Integer(2));
    		m_mapParameters.put(PARAM_XPRIORITY, new Integer(1));
	    } else {
		// Default
    		m_mapParameters.put(PARAM_PRIORITY, new Integer(1));
    		m_mapParameters.put(PARAM_XPRIORITY, new Integer(3));
	    }
	}
    }

    /**
     * Serializes entries in HashMap iteration order, which is unspecified. Keys are appended raw
     * and values URL-encoded in UTF-8; for example, subject a b&c becomes subject=a+b%26c.
     */
    private void addParameters(StringBuffer buffer) { //NI18N
	boolean bFirst = true;
	for (Iterator it = m_mapParameters.entrySet().iterator();
	     it.hasNext();) {

	    Map.Entry entry = (Map.Entry) it.next();

	    if (!bFirst)
		buffer.append('&'); //NI18N

	    // A null key writes nothing for that entry, while a null value leaves key= with an empty
	    // value.
	    if ( entry.getKey() != null ) {
    		buffer.append( entry.getKey().toString() );
		buffer.append('='); //NI18N
		bFirst = false;
      	        if ( entry.getValue() != null ) {
		    try {
    			buffer.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8")); //NI18N
			bFirst = false;
		    } catch (UnsupportedEncodingException e) {
                        // Fail gracefully.
		        AppletLogger.log("ERROR: " + entry.getKey().toString()
						+ ": " + e.getMessage());
		        AppletLogger.log(" continuing: buffer so far: " + maskSid(buffer.toString()));
		    }
		}
	        else {
                    // Fail gracefully.
                    AppletLogger.log("ERROR: NULL parameter value for " + entry.getKey().toString());
                    AppletLogger.log(" continuing: buffer so far: " + maskSid(buffer.toString()));
		}
	    }
	    else {
                // Fail gracefully.
                AppletLogger.log("ERROR: NULL parameter key - skipping it");
                AppletLogger.log(" continuing: buffer so far: " + maskSid(buffer.toString()));
	    }
	}
    }

    /**
     * Hides the session identifier in a parameter string before logging it.
     */
    private static String maskSid(String params) {
	// Replaces the value of a sid field, found at the start or after an '&' and running up to the
	// next '&', with ***; for example, sid=abc&to=x is logged as sid=***&to=x. Quoting keeps the
	// key and the replacement literal.
	return params.replaceAll("(^|&)" + java.util.regex.Pattern.quote(PARAM_SID) + "=[^&]*",
		"$1" + java.util.regex.Matcher.quoteReplacement(PARAM_SID) + "=***");
    }

    /**
     * Creates a string with addresses separated by commas.
     */
    private static String createAddressField(Address[] addr) {
        // Joins with a comma and a space, so addresses a and b give "a, b"; an empty array gives
        // an empty string.
        StringBuffer buf = new StringBuffer();

        for (int index = 0; index < addr.length; index++) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(addr[index].toString());
        }

        return buf.toString();
    }

    /**
     * Creates a string with addresses separated by commas.
     */
    private static String createAddressField(Enumeration addr) {
        // Same join over an enumeration, which is consumed in the process; each element is
        // appended through its string form.
        StringBuffer buf = new StringBuffer();

        while (addr.hasMoreElements()) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(addr.nextElement());
        }

        return buf.toString();
    }

    private void setDefaultSendParams() {
	// tzoffset is stored as Float 0 and sent as 0.0; priority normal becomes priority 1 and
	// xpriority 3.
	addParameter(PARAM_TZ, new Float(0));
	addParameter(PARAM_PRIORITY, PRIORITY_NORMAL);
	addParameter(PARAM_SMTP, "true");
    }

    /**
     * Holds either a parsed server reply or, through the package-private constructor, only an
     * applet error value. The numeric fields stay -1 and the list stays null when the reply lacks
     * them.
     */
    public static class WMAPResponse {

	protected int m_nUID = -1;
	protected int m_nErrorCode = -1;
	protected String m_sErrorText = null;
	protected int m_nCerts = -1;
	protected List m_CertList = null;
	private AppletConstants.ErrorValue appletErrorValue;

	/**
	 * The WMAP command failed and further processing should be stopped for
	 * the reason given by the specified 'errorValue'
	 * @param errorValue reason for failure
	 */
	WMAPResponse(final AppletConstants.ErrorValue errorValue) {
	    // Error-only response used by send for memory and size failures; every parsed field keeps
	    // its unset default.
	    this.appletErrorValue = errorValue;
	}

	/**
	 * Reads the reply line by line to its end. A line is examined only if it has an '=' after its
	 * first character, and its value is the text after the first '='. Only the first errno,
	 * errstr, uid and certArray declaration count; later ones are logged and ignored.
	 */
	protected WMAPResponse(InputStream input) throws IOException {

	    BufferedReader in = new BufferedReader(new InputStreamReader(input));
	    String line, logmsg; //NI18N
	    String sNextCert;
	    for (boolean bDone = false; (line = in.readLine()) != null && !bDone;) {

		int equalsign = line.indexOf("="); //NI18N
		if (equalsign > 0) {
		    String remainder = line.substring(equalsign + 1);

		    if (line.indexOf("var errno") >= 0) { //NI18N
			if (m_nErrorCode == -1) {
			    // A non-numeric value throws NumberFormatException, which getServerResponse treats
			    // as a failed attempt.
			    m_nErrorCode = Integer.parseInt(remainder.trim());
			    logmsg = "Error code = " + remainder;
			} else {
			    logmsg = "multiple errno: " + line + " : ignored";
			}
			AppletLogger.log("WMAP Error Response errno");
			AppletLogger.log("WMAP " + logmsg);
		    } else if (line.indexOf("var errstr") >= 0) { //NI18N
			if (m_sErrorText == null) {
			    m_sErrorText = remainder;
			    logmsg = "Error text = " + m_sErrorText;
			} else {
			    logmsg = "multiple errstr: " + line + " : ignored";
			}
			AppletLogger.log("WMAP Error Response error text");
			AppletLogger.log("WMAP " + logmsg);
		    } else if (line.indexOf("var uid") >= 0) { //NI18N
			if (m_nUID == -1) {
			    m_nUID = Integer.parseInt(remainder.trim());
			    logmsg = "uid = " + remainder;
			} else {
			    logmsg = "multiple uid: " + line + " : ignored";
			}
			AppletLogger.log("WMAP " + logmsg);
		    } else if (line.indexOf("var certArray=new") >= 0) { //NI18N
			// Declaring certArray starts the list at zero certificates; element lines seen before
			// the declaration are ignored.
			if (m_nCerts == -1) {
			    m_nCerts = 0;
			    m_CertList = new ArrayList();
			} else {
				AppletLogger.log("WMAP multiple certArray: " + line + " : ignored");
			}
		    } else if (line.indexOf("certArray[") >= 0) { // get cert text //NI18N
			if (m_nCerts == -1) {
				AppletLogger.log("WMAP no init to certArray: " + line + " : ignored");
			} else {
			    // The certificate text starts three characters after ]=' and loses its last
			    // character; for example, certArray[0]='abc' yields abc.
			    sNextCert = line.substring(line.indexOf("]='") + 3); //NI18N
			    sNextCert = sNextCert.substring(0, sNextCert.length() - 1); //NI18N
			    m_CertList.add(sNextCert);
			    m_nCerts++;
			}
		    } 
		}
	    }

	    in.close();
	}

	public int getUID() {
	    return m_nUID;
	}

	/**
	 * This is -1 when no certArray declaration was seen, in which case getCertList returns null.
	 */
	public int getCertListSize() {
	    return m_nCerts;
	}

	public List getCertList() {
	    return m_CertList;
	}

	public int getErrorCode() {
	    return m_nErrorCode;
	}

	public String getErrorText() {
	    return m_sErrorText;
	}

	/**
	 * Non-null only for responses built by the error-only constructor.
	 */
	public AppletConstants.ErrorValue getAppletErrorValue() {
	    return appletErrorValue;
	}

    }
}
