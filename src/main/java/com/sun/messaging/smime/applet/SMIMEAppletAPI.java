/*
 * Exposes an S/MIME mail applet to page JavaScript by forwarding each public method to the
 * SMIMEAppletSpec implementation in m_applet, which init only ever creates as a SMIMEAppletCard.
 * Many calls wrap the forwarded call in a small PrivilegedAction inner class run through
 * AccessController.doPrivileged, and that action packs the return value together with the
 * implementation's last error number into an ActionReturn subclass. The public method then copies
 * the error into m_iErrorCode, fetches the error text and throws SMIMEAppletException only when
 * the "throw" parameter enabled it; otherwise it returns a neutral value or the cast payload.
 * init, start and stop drive the implementation's lifecycle and notify page scripts through
 * JSObject calls, while PINDialog collects a token PIN for getLogin.
 */
package com.sun.messaging.smime.applet;

import com.sun.messaging.smime.applet.message.SmimeMessage;
import com.sun.messaging.smime.applet.message.TempFile;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;

import javax.activation.MimeType;
import javax.mail.Header;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * 	Java API applet - Contains the methods that are called from JavaScript.
 * Calls are forwarded to the applet implementation, running the privileged
 * ones through AccessController.doPrivileged.
 */


public class SMIMEAppletAPI extends java.applet.Applet
{
	/**
	 * Key strings, not texts, for UI texts kept by SmimeMessage; selectFile reads
	 * FILE_CHOOSER_HEADING this way, and a page stores any of them with setUIParam(key, text).
	 */
	public static final String LOOK_IN_LABEL_TEXT = "FileChooser.lookInLabelText";
    public static final String FILE_TYPE_LABEL_TEXT = "FileChooser.filesOfTypeLabelText";
    public static final String UP_FOLDER_TOOLTIP = "FileChooser.upFolderToolTipText";
    public static final String HELP_BUTTON_TOOLTIP = "FileChooser.helpButtonToolTipText";
    public static final String UPDATE_BUTTON_TOOLTIP = "FileChooser.updateButtonToolTipText";
    public static final String CANCEL_BUTTON_TOOLTIP = "FileChooser.cancelButtonToolTipText";
    public static final String OPEN_BUTTON_TOOLTIP =  "FileChooser.openButtonToolTipText";
    public static final String SAVE_BUTTON_TOOLTIP =  "FileChooser.saveButtonToolTipText";
    public static final String HELP_BUTTON_TEXT = "FileChooser.helpButtonText";
    public static final String UPDATE_BUTTON_TEXT = "FileChooser.updateButtonText";
    public static final String CANCEL_BUTTON_TEXT = "FileChooser.cancelButtonText";
    public static final String OPEN_BUTTON_TEXT = "FileChooser.openButtonText";
    public static final String SAVE_BUTTON_TEXT = "FileChooser.saveButtonText";
    public static final String DETAILS_VIEW_BUTTON_TOOLTIP = "FileChooser.detailsViewButtonToolTipText";
    public static final String LIST_VIEW_BUTTON_TOOLTIP = "FileChooser.listViewButtonToolTipText";
	public static final String NEW_FOLDER_TOOLTIP = "FileChooser.newFolderToolTipText";
    public static final String HOME_FOLDER_TOOLTIP = "FileChooser.homeFolderToolTipText";
    public static final String FILENAME_LABEL_TEXT = "FileChooser.fileNameLabelText";
	public static final String ATTACHMENT_FAILURE = "Attachment.failure";
	public static final String FILE_CHOOSER_HEADING = "File.chooser.heading";
	/**
	 * Uses the same key string as FILE_CHOOSER_HEADING, so both constants read and write one
	 * stored text.
	 */
	public static final String SELECT_FILE_CHOOSER_HEADING = "File.chooser.heading";
    public static final String FILE_CHOOSER_ERROR = "File.chooser.error";

	/**
	 * Further UI text keys, stored and read the same way as the file chooser keys above.
	 */
	public static final String WARN_DUP_FILE_OVERWRITE = "Warn.dup.file.overwrite";
    public static final String OVERWRITE_PERMISSION_DENIED = "Overwrite.permission.denied";
    public static final String OK_OPTION = "Ok.option";
    public static final String OVERWRITE_WARNING_TITLE = "Overwrite.warning.title";
    public static final String SAVE_ATTACH_MESSAGE = "Save.attach.message";
    public static final String FILE_HASHCODE_NONEXISTENT = "File.hashcode.nonexistent";

	// Message types
	public static final int MSG_TYPE_MIMEONLY		= 0;
	/**
	 * With MSG_TYPE_MIMEONLY above, the codes passed to setMessageType, send(id, type) and
	 * saveDraft(id, type); send(id, type) turns a zero result for MSG_TYPE_MIMEONLY into 1.
	 */
	public static final int MSG_TYPE_SIGNONLY		= 1;
	public static final int MSG_TYPE_SIGNENCRYPT	= 2;
	public static final int MSG_TYPE_ENCRYPTONLY	= 3;

	// Recipient Types
	public static final int RCPT_TYPE_EMAIL_TO  	= 1;
	/**
	 * With RCPT_TYPE_EMAIL_TO above, the type argument of addRecipient and addRecipientList,
	 * forwarded unchanged to the implementation.
	 */
	public static final int RCPT_TYPE_EMAIL_CC  	= 2;
	public static final int RCPT_TYPE_EMAIL_BCC 	= 3;

	// Verification Options
	public static final int VERIFY_NONE   			= 0;
	/**
	 * With VERIFY_NONE above, option codes for setVerificationOptions, which passes one code
	 * together with its bSet flag to the implementation.
	 */
	public static final int CRL_CHECK_SIGNINGCERT   = 1;
	public static final int CRL_CHECK_RECIPIENTCERT = 2;
	public static final int CRL_CHECK_DECRYPTIONCERT = 3;
	public static final int VERIFY_SIGNINGCERT 			= 4;	
	public static final int VERIFY_RECIPIENTCERT 		= 5;	
	public static final int VERIFY_DECRYPTIONCERT		= 6;	

	// Certificate verification status codes
	public static final int	TOBE_VERIFIED        			= 0;
	/**
	 * Status codes from TOBE_VERIFIED above up to FAILED; toCertVerifyString maps each of these
	 * values to its constant name.
	 */
	public static final int	SUCCESS        					= 1;
	public static final int	NO_CERTS            			= 2;
	public static final int	SIGNING_CERT_VERIFY_FAILED     	= 3;
	public static final int	SIGNING_CERT_VERIFY_ERROR     	= 4;
	public static final int	SIGNING_CERT_REVOKED   			= 5;
	public static final int	SIGNING_CERT_CRL_ERROR   		= 6;
	public static final int	SIGNING_CERT_CRL_UNKNOWN 		= 7;
	public static final int	SIGNING_CERT_NOTFOUND			= 8;	
	public static final int	SIGNING_CERT_MISMATCH			= 9;	
	public static final int	SIGNING_CERT_TOOMANY			= 10;	
	public static final int	RECIPIENT_CERT_VERIFY_FAILED   	= 11;
	public static final int	RECIPIENT_CERT_NOTFOUND 		= 12;
	public static final int	RECIPIENT_CERT_VERIFY_ERROR   	= 13;
	public static final int	RECIPIENT_CERT_REVOKED  		= 14;
	public static final int	RECIPIENT_CERT_CRL_ERROR  		= 15;
	public static final int	RECIPIENT_CERT_CRL_UNKNOWN 		= 16;
	public static final int	RECIPIENT_CERT_TOOMANY			= 17;	
	public static final int	DECRYPTION_CERT_VERIFY_FAILED   = 18;	
	public static final int	DECRYPTION_CERT_VERIFY_ERROR  	= 19;	
	public static final int	DECRYPTION_CERT_REVOKED  		= 20;	
	public static final int	DECRYPTION_CERT_CRL_ERROR  		= 21;	
	public static final int	DECRYPTION_CERT_CRL_UNKNOWN		= 22;	
	public static final int	DECRYPTION_CERT_NOTFOUND  		= 23;
	public static final int	FAILED  						= 24;

	// Message Fields
	private static final int MSG_FIELD_BODY						= 0;
	/**
	 * With MSG_FIELD_BODY above, selectors for the dispatching actions: GetMessageFieldAction
	 * handles the readable ones and SetMessageFieldAction the settable ones, and a selector sent
	 * to the other action falls to that action's default case, which yields error -1.
	 */
	private static final int MSG_FIELD_SUBJECT              	= 1;
	private static final int MSG_FIELD_TO                   	= 2;
	private static final int MSG_FIELD_FROM                 	= 3;
	private static final int MSG_FIELD_CC                   	= 4;
	private static final int MSG_FIELD_SIGNED               	= 5;
	private static final int MSG_FIELD_ENCRYPTED            	= 6;
	private static final int MSG_FIELD_VERIFIED             	= 7;
	private static final int MSG_FIELD_ATTACHMENTS				= 8;
	private static final int MSG_FIELD_ATTACHMENT				= 9;
	private static final int MSG_FIELD_MIMEHEADER 				= 10;
	private static final int MSG_FIELD_INVALIDRCPTS 			= 11;
	private static final int MSG_FIELD_INVALIDERRS 				= 12;
	private static final int MSG_FIELD_CERTVERIFIED 			= 13;
	private static final int MSG_FIELD_VERIFYOPT 				= 14;
	private static final int MSG_FIELD_DIGESTALG 				= 15;
	private static final int MSG_INIT 							= 16;
	private static final int MSG_FIELD_MIMEPARTSERRS 			= 17;
	private static final int MSG_FIELD_BCC 						= 18;
	private static final int MSG_FIELD_HEADER 					= 19;
	
	// Content types
	public static final String CONTENT_PLAIN 				= "text/plain";
	/**
	 * Content type strings that can be passed to setMessageBodyTextType or setContentType; neither
	 * checks the value before forwarding it.
	 */
	public static final String CONTENT_HTML 				= "text/html";

	//Sign Digest Algorithms
	public static final String DIGEST_SHA1					= "SHA1";
	/**
	 * Algorithm names for setDigestAlg, whose string is forwarded unchanged.
	 */
	public static final String DIGEST_MD5					= "MD5";

	// Static init block	
    static
	{
		// Dont want it to hang for ever
		System.setProperty("sun.net.client.defaultReadTimeout","30000"); // milliseconds
		// Both properties are JVM-wide defaults for JDK URL connections that set no timeout of
		// their own, 30000 ms each from class load; the url.connect.timout and url.read.timout
		// parameters in setAppletParameter overwrite them later.
		System.setProperty("sun.net.client.defaultConnectTimeout","30000"); // milliseconds
	}
	
	
	/** Result of a privileged action, carrying the error state of the call **/
	public class ActionReturn
	{
		/**
		 * Negative means failure; a zero or positive value is copied unchanged from the
		 * implementation's last error number.
		 */
		int m_nErrorCode;
		String m_sErrorMsg;

		/**
		 * Snapshots the implementation's error state. Subclasses receive the forwarded call's
		 * return value as a constructor argument, which Java evaluates before this runs, so the
		 * snapshot reflects the call just made. The text is fetched only for negative codes and
		 * stays null otherwise.
		 */
		ActionReturn() 
		{
			m_nErrorCode = m_applet.getLastErrorNumber();
			if (m_nErrorCode < 0)
				m_sErrorMsg = m_applet.getLastErrorMsgText();
		}

		/**
		 * Builds a result with an explicit code and text, used where the action itself detects a
		 * failure or, in SelectFileAction, to carry a file path in the text slot.
		 */
		ActionReturn(int nErrorCode, String sErrorText) 
		{
			m_nErrorCode = nErrorCode;
			m_sErrorMsg = sErrorText;
		}
		
		int getErrorCode() 
		{
			return m_nErrorCode;
		}

		String getErrorText()
		{
			return m_sErrorMsg;
		}

		/**
		 * Tag from the RETURN_TYPE_* constants below; each subclass overrides it to name the type
		 * of its payload.
		 */
		public int getType() { return RETURN_TYPE_VOID; }
	}

	/**
	 * Payload classes: each holds one value of its Java type and inherits the error snapshot;
	 * callers cast the object from doPrivileged to the subclass their action is known to build.
	 */
	public class BooleanActionReturn extends ActionReturn
	{
		boolean m_bValue;

		public BooleanActionReturn(boolean bVal)
		{
			super();
			m_bValue = bVal;
		}

		public boolean getValue()
		{
			return m_bValue;
		}

		public int getType() { return RETURN_TYPE_BOOL; }
	}

	/**
	 * Int payload, used for send and draft results, attachment counts, hash codes and certificate
	 * status.
	 */
	public class IntActionReturn extends ActionReturn
	{
		int m_intValue;

		public IntActionReturn(int iVal)
		{
			super();
			m_intValue = iVal;
		}

		public int getValue()
		{
			return m_intValue;
		}

		public int getType() { return RETURN_TYPE_INT; }
	}

	/**
	 * Long payload for the sizes from getAttachmentSize and getFileSize.
	 */
	public class LongActionReturn extends ActionReturn
	{
		long m_longValue;

		public LongActionReturn(long longValue)
		{
			super();
			m_longValue = longValue;
		}

		public long getValue()
		{
			return m_longValue;
		}

		public int getType() { return RETURN_TYPE_LONG; }
	}

	/**
	 * String payload, which may be null; removeRecipientList, for one, always receives null.
	 */
	public class StringActionReturn extends ActionReturn
	{
		String m_sValue;
		public StringActionReturn(String sVal)
		{
			super();
			m_sValue = sVal;
		}
		
		public String getValue()
		{
			return m_sValue;
		}

		public int getType() { return RETURN_TYPE_STRING; }
	}

	/**
	 * Untyped payload, such as the X509CertWrapper array consumed by getSignCertificates.
	 */
	public class ObjectActionReturn extends ActionReturn
	{
		Object m_objValue;

		public ObjectActionReturn(Object objVal)
		{
			super();
			m_objValue = objVal;
		}

		public Object getValue()
		{
			return m_objValue;
		}

		public int getType() { return RETURN_TYPE_OBJECT; }
	}

	/**
	 * Tags returned by ActionReturn.getType and its overrides.
	 */
	static final int RETURN_TYPE_VOID = 0;
	static final int RETURN_TYPE_INT = 1;
	static final int RETURN_TYPE_STRING = 2;
	static final int RETURN_TYPE_BOOL = 3;
	static final int RETURN_TYPE_OBJECT = 4;
	static final int RETURN_TYPE_LONG = 5;

	/**
	* The applet implementation that the API calls are forwarded to.
	*/
	SMIMEAppletSpec	m_applet;
	/**
	 * False until init applies the throw parameter; while false, failures only update m_iErrorCode
	 * and m_sErrorText and the wrapper returns whatever value it holds, while true makes the
	 * error-checking wrappers throw SMIMEAppletException.
	 */
	private boolean m_bThrowException = false;
	/**
	 * Error number and text from the latest wrapper call, kept apart from the implementation's own
	 * state, which getLastErrorNumber and getLastErrorMsgText report instead.
	 */
	private int m_iErrorCode = 0;
	private String m_sErrorText = null;
	/**
	 * Page window handle used for calls into page scripts; set in start and stop, or lazily by
	 * JSInvoker while still null.
	 */
	private JSObject mainWindow;

	/**
	 * Parameter names; card.applet and throw are read in init, the two url.*.timout spellings
	 * match the literals that setAppletParameter handles itself, and setAppletParameter passes any
	 * other name on to the implementation.
	 */
	public static final String CARD_APPLET = "card.applet";
	public static final String PARAM_COLOR = "color";
	public static final String PARAM_IMAGE = "image";
	public static final String PARAM_WMAPSID = "wmap.sid";
	public static final String PARAM_COOKIE = "wmap.cookie";
	public static final String PARAM_SENDMETHOD = "mail.sendmethod";
	public static final String PARAM_SENDURL = "mail.sendurl";
	public static final String PARAM_SMTPAUTH = "smtpauth";
	public static final String PARAM_SMTPNOAUTH = "smtp.nonauth";
	public static final String PARAM_LDAP = "ldap";
	public static final String PARAM_LOGGING = "logging";
	public static final String PARAM_THROW = "throw";
	public static final String PARAM_CRL_URL = "crl.request.url";
	public static final String PARAM_CERT_URL = "cert.request.url";
	public static final String PARAM_OCSP_URL = "ocsp.request.url";
	public static final String PARAM_ENCRYPT_SENDER = "crypt.forsender";
	public static final String PARAM_CARD_ADMIN = "card.admin";
	public static final String PARAM_CARD_LIBPATH = "card.libpath";
	public static final String PARAM_CARD_TOKENPATH = "card.tokenpath";
	public static final String PARAM_CARD_HTMLLOGIN = "card.htmllogin";
	public static final String PARAM_URL_READ_TIMEOUT = "url.read.timout";
	public static final String PARAM_URL_CONNECT_TIMEOUT = "url.connect.timout";
	public static final String PARAM_MAX_POSTSIZE = "service.http.maxpostsize";
	public static final String PARAM_MAX_MSGSIZE = "service.http.maxmessagesize";
	public static final String PARAM_CRLCHECK_OVER_SSL = "local.webmail.smime.crl.checkoverssl";
	public static final String PARAM_SSL_ROOTCA_CERTS = "applet.trust.ssl.rootca";
	public static final String PARAM_TRUSTED_ROOTCA_CERTS = "applet.trust.chain.rootca";
	public static final String PARAM_TIMESTAMP = "applet.timestamp";
	public static final String PARAM_WMAP_SSLPORT = "service.http.sslport";
	public static final String PARAM_LOGIN_PROMPT = "applet.login.prompt";
	public static final String PARAM_LOGIN_ACCEPT = "applet.login.accept";
	public static final String PARAM_LOGIN_CANCEL = "applet.login.cancel";
	public static final String PARAM_FINAL_INIT = "applet.final.init";

	/**
	 * Gives the current thread the applet's class loader when it has none, so code that loads
	 * classes through the context loader finds the applet's classes; every privileged action and
	 * JSInvoker call it first. Returns false only when setting the loader throws, for example a
	 * SecurityException, and true when a loader was already present.
	 */
	public final boolean setThreadContextClassLoader()
	{
		try
		{
			if ( Thread.currentThread().getContextClassLoader() == null )
			{
				Thread.currentThread().setContextClassLoader(
				SMIMEAppletAPI.class.getClassLoader());
			}
		} catch ( Exception x ) 
		{
			// AccessControlException can be ignored
			return false;
		}

		return true;
	}

		
	/**
	 * For example 14 gives "RECIPIENT_CERT_REVOKED", while any value outside 0..24, such as 25 or
	 * -1, gives "unknown".
	 */
	public static String toCertVerifyString(int iCertVerify)
	{
		switch(iCertVerify) {
			case TOBE_VERIFIED:
				return "TOBE_VERIFIED";
			case SUCCESS:
				return "SUCCESS";
			case NO_CERTS:
				return "NO_CERTS";
			case SIGNING_CERT_VERIFY_FAILED: 
				return "SIGNING_CERT_VERIFY_FAILED";
			case SIGNING_CERT_VERIFY_ERROR: 
				return  "SIGNING_CERT_VERIFY_ERROR";
			case SIGNING_CERT_REVOKED: 
				return "SIGNING_CERT_REVOKED";
			case SIGNING_CERT_CRL_ERROR: 
				return "SIGNING_CERT_CRL_ERROR";
			case SIGNING_CERT_CRL_UNKNOWN:	
				return "SIGNING_CERT_CRL_UNKNOWN";
			case SIGNING_CERT_NOTFOUND:		
				return "SIGNING_CERT_NOTFOUND";
			case SIGNING_CERT_MISMATCH:		
				return "SIGNING_CERT_MISMATCH";
			case SIGNING_CERT_TOOMANY:		
				return "SIGNING_CERT_TOOMANY";
			case RECIPIENT_CERT_VERIFY_FAILED:   
				return "RECIPIENT_CERT_VERIFY_FAILED";
			case RECIPIENT_CERT_NOTFOUND: 
				return "RECIPIENT_CERT_NOTFOUND";
			case RECIPIENT_CERT_VERIFY_ERROR:   
				return "RECIPIENT_CERT_VERIFY_ERROR";
			case RECIPIENT_CERT_REVOKED:  
				return "RECIPIENT_CERT_REVOKED";
			case RECIPIENT_CERT_CRL_ERROR: 
				return "RECIPIENT_CERT_CRL_ERROR";
			case RECIPIENT_CERT_CRL_UNKNOWN:	
				return "RECIPIENT_CERT_CRL_UNKNOWN";
			case RECIPIENT_CERT_TOOMANY:		
				return "RECIPIENT_CERT_TOOMANY";
			case DECRYPTION_CERT_VERIFY_FAILED:   
				return "DECRYPTION_CERT_VERIFY_FAILED";
			case DECRYPTION_CERT_VERIFY_ERROR:  
				return "DECRYPTION_CERT_VERIFY_ERROR";
			case DECRYPTION_CERT_REVOKED:  
				return "DECRYPTION_CERT_REVOKED";
			case DECRYPTION_CERT_CRL_ERROR: 
				return "DECRYPTION_CERT_CRL_ERROR";
			case DECRYPTION_CERT_CRL_UNKNOWN:	
				return "DECRYPTION_CERT_CRL_UNKNOWN";
			case DECRYPTION_CERT_NOTFOUND:  
				return "DECRYPTION_CERT_NOTFOUND";
			case FAILED:   
				return "FAILED";
			default:
				return "unknown";
		}
	
	}

	
	/**
	 * Sends selector MSG_INIT through GetMessageFieldAction with a null message ID and returns the
	 * string produced by the implementation's initMessage.
	 */
	public String initMessage ()
				throws SMIMEAppletException	{
		AppletLogger.logEntry("SMIMEAppletAPI.initMessage");
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
			new GetMessageFieldAction(null, MSG_INIT));
		// Copies the error snapshot taken inside the action, then reads the text from the
		// implementation again rather than from the result; later privileged wrappers follow the
		// same steps.
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("initMessage", "", result);
		}
		AppletLogger.logExit("SMIMEAppletAPI.initMessage");
		return ((StringActionReturn)result).getValue();
	}
		

	/**
	 * Forwarded directly, outside doPrivileged, so the error is read afterwards from the
	 * implementation, and the two-argument getOldAppletException also reads the implementation's
	 * current error; the other direct setters below work the same way.
	 */
	public void setMessageType(String strMessageID, int iMessageType)
				throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.setMessageType");
		
		m_applet.setMessageType(strMessageID, iMessageType);
		
		m_iErrorCode = m_applet.getLastErrorNumber();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("setMessageType", strMessageID);
		}

		AppletLogger.logExit("SMIMEAppletAPI.setMessageType");
	}

 	/**
 	 * Stores the body as given; setMessage is the variant that URL-decodes first.
 	 */
 	public void setMessageBodyText(String strMessageID, String strMessage)
				throws SMIMEAppletException
    {
		AppletLogger.logEntry("SMIMEAppletAPI.setMessageBodyText");
		m_applet.setMessageBodyText(strMessageID, strMessage);
		m_iErrorCode = m_applet.getLastErrorNumber();

		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
				throw getOldAppletException("setMessageBodyText", strMessageID);
		}
		AppletLogger.logExit("SMIMEAppletAPI.setMessageBodyText");
    }

	/**
	 * Uses selector MSG_FIELD_VERIFYOPT through the int form of SetMessageFieldAction; that case
	 * returns a bare ActionReturn, so only the error state comes back.
	 */
	public void setVerificationOptions(String strMessageID, int iOption, boolean bSet)
				throws SMIMEAppletException {
		AppletLogger.logEntry("SMIMEAppletAPI.setVerificationOptions");
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
			new SetMessageFieldAction(strMessageID, MSG_FIELD_VERIFYOPT, iOption, bSet));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("setVerificationOptions", strMessageID, result);
		}
		AppletLogger.logExit("SMIMEAppletAPI.setVerificationOptions");
	}

	/**
	 * Reads selector MSG_FIELD_INVALIDERRS, whose string comes unchanged from the implementation's
	 * getInvalidRecipientListErrors.
	 */
	public String getInvalidRecipientListErrors(String strMessageID)
				throws SMIMEAppletException {
		AppletLogger.logEntry("SMIMEAppletAPI.getInvalidRecipientListErrors");
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
			new GetMessageFieldAction(strMessageID, MSG_FIELD_INVALIDERRS));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getInvalidRecipientListErrors", strMessageID, result);
		}
		AppletLogger.logExit("SMIMEAppletAPI.getInvalidRecipientListErrors");
		return ((StringActionReturn)result).getValue();
	}

	/**
	 * Reads selector MSG_FIELD_MIMEPARTSERRS, returning the implementation's
	 * getUnhandledMimePartsListErrors string unchanged.
	 */
	public String getUnhandledMimePartsListErrors(String strMessageID)
				throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.getUnhandledMimePartsListErrors");
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
			new GetMessageFieldAction(strMessageID, MSG_FIELD_MIMEPARTSERRS));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getUnhandledMimePartsListErrors", strMessageID, result);
		}
		AppletLogger.logExit("SMIMEAppletAPI.getUnhandledMimePartsListErrors");
		return ((StringActionReturn)result).getValue();
	}

	/**
	 * Direct call; setContentType routes here as an alias.
	 */
	public void setMessageBodyTextType(String strMessageID, String contentType)
				throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.setMessageBodyTextType");
		m_applet.setMessageBodyTextType(strMessageID, contentType);
		
		m_iErrorCode = m_applet.getLastErrorNumber();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
				throw getOldAppletException("setMessageBodyTextType", strMessageID);
		}
		
		AppletLogger.logExit("SMIMEAppletAPI.setMessageBodyTextType");
	}

	/**
	 * Hands the key and text to SmimeMessage.setUIParam and logs both; returns 0, or -1 after
	 * logging when that call throws. Neither m_iErrorCode nor the throw setting is involved.
	 */
	public int setUIParam(String paramName, String paramValue)
	{
		try
		{
			SmimeMessage.setUIParam(paramName, paramValue);

			AppletLogger.log("SET " + paramName  + " : "  + paramValue);

			return 0;
		} catch (Exception e)
		{
			AppletLogger.log("Unable to set param '" + paramName + "' to value = '" + paramValue + "' due to...\nException:" + e);
			return -1;
		}

	}

	/**
	 * Unlike the other wrappers, throws on any negative error regardless of the throw setting,
	 * passing the message ID in the slot where getOldAppletException passes its formatted text.
	 */
	public String getMessageBodyTextType(String strMessageID)
				throws SMIMEAppletException
	{
		String textType = m_applet.getMessageBodyTextType(strMessageID);
		m_iErrorCode = m_applet.getLastErrorNumber();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
            throw new SMIMEAppletException(strMessageID, m_sErrorText, m_iErrorCode, "getMessageBodyTextType");
		}
		
		return textType;
	}

	/**
	 * Direct call; the charset name is passed on unchecked.
	 */
	public void setMessageBodyCharset(String strMessageID, String charset)
				throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.setMessageBodyCharset");
		m_applet.setMessageBodyCharset(strMessageID, charset);
		
		m_iErrorCode = m_applet.getLastErrorNumber();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
				throw getOldAppletException("setMessageBodyCharset", strMessageID);
		}
		
		AppletLogger.logExit("SMIMEAppletAPI.setMessageBodyCharset");
	}
	
	/**
	 * Alias of setMessageBodyTextType with its own entry and exit logging.
	 */
	public void setContentType(String strMessageID, String contentType)
				throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.setContentType");
		setMessageBodyTextType(strMessageID, contentType);
		AppletLogger.logExit("SMIMEAppletAPI.setContentType");
	}

	public void setSubject(String strMessageID, String strSubject)
				throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.setSubject");
		m_applet.setSubject(strMessageID, strSubject);
		m_iErrorCode = m_applet.getLastErrorNumber();

		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("setSubject", strMessageID);
		}
		AppletLogger.logExit("SMIMEAppletAPI.setSubject");
	}

	public void setFrom(String strMessageID, String strFrom) 
				throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.setFrom");
		m_applet.setFrom(strMessageID, strFrom);
		m_iErrorCode = m_applet.getLastErrorNumber();

		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("setFrom", strMessageID);
		}
		AppletLogger.logExit("SMIMEAppletAPI.setFrom");
	}
	
    /**
     * Adds one address through AddRecipientAction and returns the implementation's boolean;
     * addRecipientList handles several addresses in one call.
     */
    public boolean addRecipient(String strMessageID, String email, int type)
			throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.addRecipient");
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
			new AddRecipientAction(strMessageID, email, type));

		m_iErrorCode = result.getErrorCode();

		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("addRecipient", strMessageID, result);
		}
		AppletLogger.logExit("SMIMEAppletAPI.addRecipient");
		return ((BooleanActionReturn) result).getValue();
	}

	/**
	 * Direct call, with the same error handling as setMessageType.
	 */
	public void removeAllRecipients(String strMessageID)
			throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.removeAllRecipients");
		m_applet.removeAllRecipients(strMessageID);
		m_iErrorCode = m_applet.getLastErrorNumber();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("removeAllRecipients", strMessageID);
		}
		AppletLogger.logExit("SMIMEAppletAPI.removeAllRecipients");
	}

	/**
	 * compose_type must be non-null; only the exact, case-sensitive value "forwardinline" sets the
	 * inline flag, so "forward" or "ForwardInline" are forwarded as not inline. This overload
	 * passes null for the attachment names.
	 */
	public void setForwardMessageID(String strMessageID, String strFwdMsgID, String compose_type)
			throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.setForwardMessageID");
		boolean bIsFwdInline = compose_type.equals("forwardinline");

		if(bIsFwdInline)
		{
			m_applet.setForwardMessageID(strMessageID,strFwdMsgID,bIsFwdInline,null);
		}
		else
		{
			m_applet.setForwardMessageID(strMessageID,strFwdMsgID,false,null);
		}

		m_iErrorCode = m_applet.getLastErrorNumber();

		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("setForwardMessageID", strMessageID);
		}
		AppletLogger.logExit("SMIMEAppletAPI.setForwardMessageID");
	}

	/**
	 * Same inline rule as the overload above, but the chosen attachment names are passed through
	 * to the implementation.
	 */
	public void setForwardMessageID(String strMessageID, String strFwdMsgID, String compose_type, String[] attachmentNames)
			throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.setForwardMessageID");
		boolean bIsFwdInline = compose_type.equals("forwardinline");
		m_applet.setForwardMessageID(strMessageID, strFwdMsgID, bIsFwdInline, attachmentNames);		
		m_iErrorCode = m_applet.getLastErrorNumber();

		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("setForwardMessageID", strMessageID);
		}
		AppletLogger.logExit("SMIMEAppletAPI.setForwardMessageID");
	}

	/**
	 * Forwards the offset and the three strings unchanged.
	 */
	public void setWMAPParameters(String strMessageID, float tzoffset, String copy, String receipt, String priority)
			throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.setWMAPParameters");
		m_applet.setWMAPParameters(strMessageID, tzoffset, copy, receipt, priority);
		m_iErrorCode = m_applet.getLastErrorNumber();

		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("setWMAPParameters", strMessageID);
		}
		AppletLogger.logExit("SMIMEAppletAPI.setWMAPParameters");
	}

	public void addWMAPParameter(String strMessageID, String sParam, String sValue)
			throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.addWMAPParameter");
		m_applet.addWMAPParameter(strMessageID, sParam, sValue);
		m_iErrorCode = m_applet.getLastErrorNumber();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("addWMAPParameters", strMessageID);
		}
		AppletLogger.logExit("SMIMEAppletAPI.addWMAPParameter");
	}

	/**
	 * Sends through SendAction with the draft flag false and returns the int from the
	 * implementation's send.
	 */
	public int send(String strMessageID)
                        throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.send strMessageID");
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new SendAction(strMessageID, false));
		int iResult = 0;
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("send", strMessageID, result);
		}
		if (result instanceof IntActionReturn)
		{
			iResult = ((IntActionReturn)result).getValue();
		}
		AppletLogger.logExit("SMIMEAppletAPI.send");
		return iResult;
	}
				

	/**
	 * Sets the type first and sends only when the implementation then reports exactly 0, so any
	 * other leftover value skips sending. A MIME-only send whose result is 0 is reported as 1:
	 * type 0 with send returning 0 yields 1, while type 1 with send returning 0 stays 0.
	 */
	public int send(String strMessageID, int iMsgType)
                        throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.send strMessageID iMsgType");
		int iResult = 0;
		setMessageType(strMessageID, iMsgType);
		if (getLastErrorNumber() == 0)
		{
			iResult = send(strMessageID);
		}
		
		if(iResult == 0 && iMsgType== MSG_TYPE_MIMEONLY)
			iResult = 1;
		
		AppletLogger.logExit("SMIMEAppletAPI.send");
		return iResult;
	}

	/**
	 * Same order as send(id, type) but saves a draft; returns -1 when setting the type left a
	 * nonzero error, and has no MIME-only adjustment.
	 */
	public int saveDraft(String strMessageID, int iMsgType)
                        throws SMIMEAppletException
	{
		int iResult = -1;
		setMessageType(strMessageID, iMsgType);
		if (getLastErrorNumber() == 0)
		{
			iResult = saveDraft(strMessageID);
		}
		return iResult;
	}

	/**
	 * Saves through SendAction with the draft flag true and returns the int from the
	 * implementation's saveDraft.
	 */
	public int saveDraft(String strMessageID)
                        throws SMIMEAppletException
	{
		int iResult = -1;
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new SendAction(strMessageID, true));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("saveDraft", strMessageID, result);
		}
		if (result instanceof IntActionReturn)
			iResult = ((IntActionReturn)result).getValue();

		return iResult;
	}


	/**
	 * Loads message data from the URL through SetMessageDataAction; a MalformedURLException there
	 * becomes error -1 rather than an exception, and the URL appears in the exception's message-ID
	 * slot.
	 */
	public String setMessageData(String msgUrl) throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.setMessageData");
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new SetMessageDataAction(msgUrl));

        m_iErrorCode = result.getErrorCode();
        if (m_iErrorCode < 0)
        {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw getOldAppletException("setMessageData", msgUrl, result);
        }
		AppletLogger.logExit("SMIMEAppletAPI.setMessageData");

		return ((StringActionReturn)result).getValue();

	}

	/**
	 * Adds an additional mime header.
	 */
	public void addMimeHeader(String strMessageID, String strHeader) 
		throws SMIMEAppletException
	{
		// Uses selector MSG_FIELD_MIMEHEADER; the header string is passed whole, without parsing
		// here.
		AppletLogger.logEntry("SMIMEAppletAPI.addMimeHeader");
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new SetMessageFieldAction(strMessageID, SMIMEAppletAPI.MSG_FIELD_MIMEHEADER, strHeader));

        m_iErrorCode = result.getErrorCode();
        if (m_iErrorCode < 0)
        {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw getOldAppletException("addMimeHeader", strMessageID, result);
        }

		AppletLogger.logExit("SMIMEAppletAPI.addMimeHeader");
	}

	/**
	 * Adds a whole list in one privileged call and returns the implementation's addRecipientList
	 * string.
	 */
	public String addRecipientList(String strMessageID, String list, int type) 
		throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.addRecipientList");
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new AddRecipientListAction(strMessageID, list, type));
        m_iErrorCode = result.getErrorCode();
        if (m_iErrorCode < 0)
        {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw getOldAppletException("addRecipientList", strMessageID, result);
        }
		AppletLogger.logExit("SMIMEAppletAPI.addRecipientList");
		return ((StringActionReturn)result).getValue();
	}

	/**
	 * Routed through selector MSG_FIELD_INVALIDRCPTS on SetMessageFieldAction, whose case discards
	 * the implementation's return and builds StringActionReturn(null), so this method returns null
	 * on every path that reaches its return.
	 */
	public String removeRecipientList(String strMessageID, String list) 
		throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.removeRecipientList");
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new SetMessageFieldAction(strMessageID, MSG_FIELD_INVALIDRCPTS, list));
        m_iErrorCode = result.getErrorCode();
        if (m_iErrorCode < 0)
        {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw getOldAppletException("removeRecipientList", strMessageID, result);
        }
		AppletLogger.logExit("SMIMEAppletAPI.removeRecipientList");
		return ((StringActionReturn)result).getValue();
	}


	/**
	 * Same selector number as removeRecipientList, but read through GetMessageFieldAction, which
	 * maps it to the implementation's getInvalidRecipientList.
	 */
	public String getInvalidRecipientList(String strMessageID)
		throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.getInvalidRecipientList");
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new GetMessageFieldAction(strMessageID, MSG_FIELD_INVALIDRCPTS));
        m_iErrorCode = result.getErrorCode();
        if (m_iErrorCode < 0)
        {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw getOldAppletException("getInvalidRecipientList", strMessageID, result);
        }
		AppletLogger.logExit("SMIMEAppletAPI.getInvalidRecipientList");
		return ((StringActionReturn)result).getValue();
	}

	/**
	 * Returns the implementation's int status; toCertVerifyString turns such a code into a
	 * constant name.
	 */
	public int isCertificateVerified(String strMessageID)
		throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.isCertificateVerified");
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new GetMessageFieldAction(strMessageID, MSG_FIELD_CERTVERIFIED));
        m_iErrorCode = result.getErrorCode();
        if (m_iErrorCode < 0)
        {
            m_sErrorText = m_applet.getLastErrorMsgText();
            if (m_bThrowException)
                throw getOldAppletException("isCertificateVerified", strMessageID, result);
        }
		AppletLogger.logExit("SMIMEAppletAPI.isCertificateVerified");
		return ((IntActionReturn)result).getValue();
	}

    /**
     * URL-decodes the body as UTF-8 before storing it, so "+" becomes a space and %XX escapes
     * become bytes; for example "Hi+there%21" becomes "Hi there!". The fallback keeps the raw
     * text, and a malformed escape such as a trailing "%" makes URLDecoder throw
     * IllegalArgumentException, which is not caught here.
     */
    public void setMessage(String strMessageID, String strMessage)
				throws SMIMEAppletException
    {
		AppletLogger.logEntry("SMIMEAppletAPI.setMessage");
		String strDecoded;
		try {
			strDecoded = URLDecoder.decode(strMessage, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			strDecoded = strMessage;
		}

		setMessageBodyText(strMessageID, strDecoded);
		AppletLogger.logExit("SMIMEAppletAPI.setMessage");
	}

	/**
	 * Reads the implementation's state, not this API's fields, so errors recorded only here, such
	 * as a rejected parameter or "No certs", do not show through this getter or
	 * getLastErrorNumber.
	 */
	public String getLastErrorMsgText()
	{
		return m_applet.getLastErrorMsgText();
	}

	public int getLastErrorNumber()
	{
		return m_applet.getLastErrorNumber();
	}

	/**
	 * The field getters from here on run GetMessageFieldAction with their selector and, unlike the
	 * setters, log neither entry nor exit.
	 */
	public String getTo(String strMessageID)
			throws SMIMEAppletException
	{
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new GetMessageFieldAction(strMessageID, MSG_FIELD_TO));

		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getTo", strMessageID, result);
		}
		return ((StringActionReturn)result).getValue();
	}

	public String getCc(String strMessageID) 
				throws SMIMEAppletException
	{
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
				new GetMessageFieldAction(strMessageID, MSG_FIELD_CC));

		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getCc", strMessageID, result);
		}
		return ((StringActionReturn)result).getValue();
	}

	public String getBcc(String strMessageID) throws SMIMEAppletException {
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new GetMessageFieldAction(strMessageID, MSG_FIELD_BCC));

		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0) {
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getBcc", strMessageID, result);
		}
		return ((StringActionReturn)result).getValue();
	}

	public String getFrom(String strMessageID)
                throws SMIMEAppletException
	{
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new GetMessageFieldAction(strMessageID, MSG_FIELD_FROM));

		m_iErrorCode = result.getErrorCode();

		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getFrom", strMessageID, result);
		}
		return ((StringActionReturn)result).getValue();
	}

	public String getSubject(String strMessageID)
				throws SMIMEAppletException
	{
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new GetMessageFieldAction(strMessageID, MSG_FIELD_SUBJECT));

		m_iErrorCode = result.getErrorCode();

		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getSubject", strMessageID, result);
		}
		return ((StringActionReturn)result).getValue();
	}

	/**
	 * Reads selector MSG_FIELD_HEADER, the implementation's getHeader string.
	 */
	public String getHeader(String strMessageID)
		throws SMIMEAppletException {
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new GetMessageFieldAction(strMessageID, MSG_FIELD_HEADER));
 
		m_iErrorCode = result.getErrorCode();
 
		if (m_iErrorCode < 0) {
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getHeader", strMessageID, result);
		}
		return ((StringActionReturn)result).getValue();
	}

	/**
	 * Reads selector MSG_FIELD_BODY, the implementation's getMessageBody string.
	 */
	public String getMessageBody(String strMessageID) throws SMIMEAppletException
	{
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new GetMessageFieldAction(strMessageID, MSG_FIELD_BODY));
 
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getMessageBody", strMessageID, result );
		}
		return ((StringActionReturn)result).getValue();
	}
	
	
	/**
	 * Runs the implementation's getMessageSmimeCerts inside an anonymous privileged action and
	 * logs the returned string; no error state is read or stored, so the throw setting has no
	 * effect here.
	 */
	public String getMessageSmimeCerts(String messageId)
	{
		final String msgId = messageId;

		String certs = (String)AccessController.doPrivileged(
					new PrivilegedAction()
				{
					public Object run()
					{
						return m_applet.getMessageSmimeCerts(msgId);
					}
				});
		AppletLogger.log(certs);
		return certs;
	}
	
	/**
	 * Reads the boolean for selector MSG_FIELD_SIGNED; isMessageEncrypted and isSignatureVerified
	 * below do the same with their own selectors.
	 */
	public boolean isMessageSigned(String strMessageID)
		throws SMIMEAppletException
	{
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new GetMessageFieldAction(strMessageID, MSG_FIELD_SIGNED));

		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
				if (m_bThrowException)
				throw getOldAppletException("isMessageSigned", strMessageID, result);
		}
		return ((BooleanActionReturn)result).getValue();

	}

	public boolean isMessageEncrypted(String strMessageID)
		throws SMIMEAppletException
	{
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new GetMessageFieldAction(strMessageID, MSG_FIELD_ENCRYPTED));

		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("isMessageEncrypted", strMessageID, result);
		}
		return ((BooleanActionReturn)result).getValue();

	}
	
	public boolean isSignatureVerified(String strMessageID)
			throws SMIMEAppletException
	{
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new GetMessageFieldAction(strMessageID, MSG_FIELD_VERIFIED));

		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("isSignatureVerified", strMessageID, result);
		}
		return ((BooleanActionReturn)result).getValue();

	}
	
	/**
	 * Forwards to the implementation's releaseMessage through ReleaseMsgAction and returns its
	 * boolean.
	 */
	public boolean releaseMessage(String strMessageID) throws SMIMEAppletException
	{
		AppletLogger.logEntry("SMIMEAppletAPI.releaseMessage");
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new ReleaseMsgAction(strMessageID));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
				if (m_bThrowException)
					throw getOldAppletException("releaseMessage", strMessageID, result);
		}
		AppletLogger.logExit("SMIMEAppletAPI.releaseMessage");
		return ((BooleanActionReturn)result).getValue();
	}


	/**
	 * The name is lower-cased first, so matching ignores case, and a null name throws
	 * NullPointerException. For throw, Boolean.valueOf enables exceptions only for "true" in any
	 * case; null or other text disables them. The timeout names are handled here, every other name
	 * goes to the implementation, and any failure records -1 and a message in this API's own
	 * fields.
	 */
	public boolean setAppletParameter(String sParam, String sValue) 
	{
		AppletLogger.log("Set Applet param " + sParam);
		boolean bOK = false;
		// All param names to lowercase
		sParam = sParam.toLowerCase();

		if ("throw".equals(sParam))
		{
			m_bThrowException = (Boolean.valueOf(sValue)).booleanValue();
			bOK = true;
		} else
		if ("url.connect.timout".equals(sParam) || "url.read.timout".equals(sParam)) {
			try {
				// Parses only to validate: "5000" passes and is stored as the JDK property string,
				// while "5s" throws NumberFormatException and leaves both properties unchanged.
				Integer.parseInt(sValue);
				if ("url.connect.timout".equals(sParam))
					System.setProperty("sun.net.client.defaultConnectTimeout", sValue);
				else
					System.setProperty("sun.net.client.defaultReadTimeout", sValue);
				bOK = true;
			} catch (NumberFormatException exp) {
				AppletLogger.log(exp);
				bOK = false;
			}
		
		} else
		{
			bOK = m_applet.setAppletParameter(sParam, sValue);
		}

		if (!bOK)
		{
			m_iErrorCode = -1;
			m_sErrorText = "Failed to set parameter " + sParam + " to " + sValue;
		}
		return bOK;
	}
	
	/**
	 * Forwards to the implementation's validateAppletParams; no error fields are updated.
	 */
	public boolean validateAppletParameters() 
	{
		return m_applet.validateAppletParams();
	
	}
	
	/**
	 * An empty or null email reaches the implementation as null (see GetUserCertsAction). A null
	 * array records -1 and "No certs" and returns an empty string; an empty array returns an empty
	 * string with no error recorded.
	 */
	public String getSignCertificates(String sEmail) throws SMIMEAppletException
	{
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new GetUserCertsAction(sEmail));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
		
			m_sErrorText = m_applet.getLastErrorMsgText();
				if (m_bThrowException)
					throw getOldAppletException("isSignatureVerified", "", result);
		}
		StringBuffer buffer = new StringBuffer();
		X509CertWrapper[] wrappers = (X509CertWrapper [])((ObjectActionReturn)result).getValue();
		if (wrappers != null) {
			for (int idx = 0; idx < wrappers.length; idx++) {
				wrappers[idx].toString(buffer);
				// Separators go only between entries, so three wrappers give "A;B;C" and one gives
				// "A", each entry written by the wrapper's toString(StringBuffer).
				if (idx != wrappers.length - 1) 
					buffer.append(";");
			}
		}
		else
		{
			m_iErrorCode = -1;
			m_sErrorText = "No certs";
		}
		return buffer.toString();
	}
	
	/**
	 * Runs SelectCertAction with no arguments, which calls the implementation's
	 * getCertificateProvider; returns "" on failure when throwing is off.
	 */
	public String getCertificateProvider() throws SMIMEAppletException
	{
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new SelectCertAction());
		String sResult = "";
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getCertProvider", "", result);
		}
		else
		{
			sResult = ((StringActionReturn)result).getValue(); 
		}		

		return sResult;
	}
	
	/**
	 * Uses the id and provider form of SelectCertAction, whose non-null idCert selects the boolean
	 * branch; returns false on failure when throwing is off.
	 */
	public boolean setSignCertificate(String idCert, String sProvider) throws SMIMEAppletException
	{
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new SelectCertAction(idCert, sProvider));
		boolean bOK = false;
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("setSignCertificate", "", result);
		}
		else
		{
			bOK = ((BooleanActionReturn)result).getValue();
		}
AppletLogger.log("returning from setSignCert:API");

		return bOK;

	}

	/**
	 * Passes the configuration string to the implementation's setTokenConfiguration; false on
	 * failure when throwing is off.
	 */
	public boolean setTokenConfiguration(String sConfig) throws SMIMEAppletException {
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new SetTokenCfgAction(sConfig));
		boolean bOK = false;
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("setTokenConfiguration", "", result);
		}
		else
		{
			bOK = ((BooleanActionReturn)result).getValue();
		}
		return bOK;
	}

	/**
	 * Uses selector MSG_FIELD_DIGESTALG, whose case wraps the implementation's boolean; names such
	 * as DIGEST_SHA1 are passed unchanged.
	 */
	public boolean setDigestAlg(String strMessageID, String strAlg) 
				throws SMIMEAppletException {
		boolean bOK = false;
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new SetMessageFieldAction(strMessageID, MSG_FIELD_DIGESTALG, strAlg));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("setAttachments", strMessageID, result);
		}
		else
		{
			bOK = ((BooleanActionReturn)result).getValue();
		}
		return bOK;
	}

	/**
	 * Routes printAll through print, so both use the same painting.
	 */
	public void printAll( Graphics g )
	{
		print(g);
	}
			


	/**
	*	Creates and initialises the card applet; the non-card version is not supported.
	*/
	public void init()
	{
		String useCardApplet = getParameter(SMIMEAppletAPI.CARD_APPLET);
		// card.applet absent, or "true" in any case, selects the card implementation; any other
		// value, including "false" or "yes", aborts init with a RuntimeException.
		if ((useCardApplet != null) && !(Boolean.valueOf(useCardApplet)).booleanValue()) {
			throw new RuntimeException("NON-CARD version is not supported");
		} else
		{
			m_applet = new SMIMEAppletCard(this);	
			AppletLogger.log("Using card applet");
		}

		// The implementation is initialised before the throw parameter is applied; a missing throw
		// parameter arrives as null and leaves exceptions off. applet_init is then queued on the
		// event dispatch thread, so the page function runs after init returns.
		m_applet.init();
		setAppletParameter("throw",getParameter("throw"));

		//invoke JS method - applet_init
		SwingUtilities.invokeLater(new JSInvoker("applet_init", new String[0]));
	}

	/**
	 * Clears temporary files left by an earlier session before the implementation starts; a
	 * failure there is only logged. Afterwards it probes the libraries, fetches the page window
	 * and queues applet_start and the version printout on the event dispatch thread.
	 */
	public void start() {
		try {
			TempFile.eraseTempDir();
		} catch(IOException e) {
			AppletLogger.log("Cannot erase temp dir of last session:\r\n" + e);
		}
		m_applet.start();

		// check if the jar files are loaded correctly
		String jarFileName = null;
		try {
			Header t = null;
			// Assigned before each probe, so if a constructor such as MD5Digest fails to load, the
			// printed name is the one set just before it.
			jarFileName = "mail.jar";
			t = new Header("asdfas", "asdf");
			jarFileName = "bcprov-jdk14-122.jar";
			MD5Digest dg = new MD5Digest();
			jarFileName = "activation.jar";
			MimeType mt = new MimeType();
			t = null;
			dg = null;
			mt = null;
		} catch (Throwable t) {
			t.getMessage();
			System.out.println("Error loading " + jarFileName);
		}


		try {
			AppletLogger.log("Creating JSObject");
			// If getWindow throws, applet_start is not queued, but VersionDisplay below is still
			// queued because it sits outside this try.
			mainWindow = JSObject.getWindow(this);
			AppletLogger.log("Invoking Applet Start");
			//invoke JS method - applet_start
			SwingUtilities.invokeLater(new JSInvoker("applet_start", new String[0]));
			AppletLogger.log("Invoked Applet Start");
		} catch (Exception e) {
			AppletLogger.log("Exception occurred while STARTING applet");
			AppletLogger.log(e);
		}

		SwingUtilities.invokeLater(new VersionDisplay());
	}

	public void stop() {
		
		try {
			m_applet.stop();
			// Runs synchronously: the page's applet_stop and applet_destroy are called after the
			// implementation stops but before it is destroyed. Any Exception is logged and the
			// remaining steps are skipped; other Throwables are swallowed without logging.
			mainWindow = JSObject.getWindow(this);
			//invoke JS method - applet_stop
			mainWindow.call("applet_stop", new String[0]);
			AppletLogger.log("Invoked applet_stop");
			mainWindow.call("applet_destroy", new String[0]);
			AppletLogger.log("Invoked applet_destroy");
			m_applet.destroy();
		} catch (Exception e) {
			AppletLogger.log("Exception occurred while STOPPING applet");
			AppletLogger.log(e);
		} catch (Throwable t) {
		}
	}

	/**
	 * Empty; the implementation is destroyed in stop.
	 */
	public void destroy() {
	}

	/**
	 * Queues applet_reportProviderError(providerId, message) on the event dispatch thread, so the
	 * caller does not wait for the page script.
	 */
	public void reportProviderError(String providerId, String message) {
		SwingUtilities.invokeLater(new JSInvoker("applet_reportProviderError", new String[] {providerId, message}));
	}

	

	/**
	 * Queued like reportProviderError; the boolean reaches the page as the string "true" or
	 * "false".
	 */
	public void reportTokenStatus(boolean tokenAvailable, String message) {
		SwingUtilities.invokeLater(new JSInvoker("applet_reportTokenStatus", new String[] {Boolean.toString(tokenAvailable), message}));
	}

	/**
	 * Shows a modal PINDialog owned by the applet's enclosing frame and blocks until it closes;
	 * returns the typed text, or null when the user cancelled or closed the window.
	 */
	public String getLogin(String providerId, String prompt)  {
		String sPassWord = null;
		PINDialog pinDialog = new PINDialog(this.findParentFrame(), providerId);
		try {
			sPassWord = pinDialog.getPIN();	
		} catch (netscape.javascript.JSException ex) {
			AppletLogger.log(ex);
		}
		// Disposed after getPIN returns or a JSException is logged, releasing the dialog's window
		// resources.
		pinDialog.dispose();
		AppletLogger.log("Invoked PINDialog");
		return sPassWord;
	}


	/**
	 * Builds the exception from the code and text the action captured, not from the
	 * implementation's current state.
	 */
	private SMIMEAppletException getOldAppletException(String sMethod, String sMsgId, ActionReturn result) {
		return getOldAppletException(sMethod, sMsgId, result.getErrorCode(), result.getErrorText());
	}

	private SMIMEAppletException getOldAppletException(String sMethod, String sMsgId) {
		return getOldAppletException(sMethod, sMsgId, m_applet.getLastErrorNumber(), m_applet.getLastErrorMsgText());
	}

	/**
	 * For example method "send", ID "m1", code -5 and text "x" give "Error in : send, Msg ID =
	 * m1", then "\n\tError num : -5" and "\n\tError String : x"; the text and number are also
	 * passed as separate constructor arguments.
	 */
	private SMIMEAppletException getOldAppletException(String sMethod, String sMsgId, int nErrorNum, String sErrorText) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Error in : ");
		buffer.append(sMethod);
		buffer.append(", Msg ID = ");
		buffer.append(sMsgId);
		buffer.append("\n\tError num : ");
		buffer.append(nErrorNum);
		buffer.append("\n\tError String : ");
		buffer.append(sErrorText);

		return new SMIMEAppletException(buffer.toString(), sErrorText, nErrorNum, sMethod);	
	}

	public class SetMessageDataAction implements PrivilegedAction
	{
		String m_strURL;
		protected SetMessageDataAction(String sURL)
		{
			m_strURL = sURL;
		}

		/**
		 * A MalformedURLException becomes error -1 with the exception text after "Bad URL ", so it
		 * reaches the caller as an error code instead of an exception.
		 */
		public Object run()
		{
			setThreadContextClassLoader();
			ActionReturn result = null;
			try
			{
				result = new StringActionReturn(m_applet.setMessageData(m_strURL));
			} catch (java.net.MalformedURLException exp)
			{
				result = new ActionReturn(-1, "Bad URL " + exp.getMessage());
			}
				
			return result;
		} // run
	} // class SetMessageDataAction
		

	public class SendAction implements PrivilegedAction
	{
		String m_strMessageID;
		boolean m_bDraft;
		protected SendAction(String strMessageID, boolean bDraft)
		{
			m_strMessageID = strMessageID;
			m_bDraft = bDraft;
		}

		/**
		 * The draft flag picks the implementation's saveDraft or send; both results come back as
		 * IntActionReturn.
		 */
		public Object run()
		{
			setThreadContextClassLoader();
			ActionReturn result = null;
			if (m_bDraft)
			{
				result = new IntActionReturn(m_applet.saveDraft(m_strMessageID));
			}
			else
			{
				result = new IntActionReturn(m_applet.send(m_strMessageID));
			}
			return result;
		} // run
	} // class SendAction

	public class GetMessageFieldAction implements PrivilegedAction
	{
		String m_strMessageID;
		int m_nField;
		protected GetMessageFieldAction(String strMessageID, int nField)
		{
			m_strMessageID = strMessageID;
			m_nField = nField;
		}
		
		/**
		 * Dispatches on the selector to one implementation getter and wraps its value in the
		 * subclass matching its type; MSG_INIT ignores the message ID. Setter selectors such as
		 * MSG_FIELD_ATTACHMENT or MSG_FIELD_DIGESTALG reach the default and give error -1.
		 */
		public Object run()
		{
			setThreadContextClassLoader();
			ActionReturn value = null;
			switch (m_nField)
			{
				case MSG_FIELD_BODY:
					value = new StringActionReturn(m_applet.getMessageBody(m_strMessageID)); 
					break;
				case MSG_FIELD_SUBJECT:
					value = new StringActionReturn(m_applet.getSubject(m_strMessageID));
					break;
				case MSG_FIELD_TO:
					value = new StringActionReturn(m_applet.getTo(m_strMessageID));
					break;
				case MSG_FIELD_FROM:
					value = new StringActionReturn(m_applet.getFrom(m_strMessageID));
					break;
				case MSG_FIELD_CC:
					value = new StringActionReturn(m_applet.getCc(m_strMessageID));
					break;
				case MSG_FIELD_SIGNED:
					value = new BooleanActionReturn(m_applet.isMessageSigned(m_strMessageID));
					break;
				case MSG_FIELD_ENCRYPTED:
					value = new BooleanActionReturn(m_applet.isMessageEncrypted(m_strMessageID));
					break;
				case MSG_FIELD_VERIFIED:
					value = new BooleanActionReturn(m_applet.isSignatureVerified(m_strMessageID));
					break;
				case MSG_FIELD_INVALIDRCPTS:
					value = new StringActionReturn(m_applet.getInvalidRecipientList(m_strMessageID));
					break;
				case MSG_FIELD_INVALIDERRS:
					value = new StringActionReturn(m_applet.getInvalidRecipientListErrors(m_strMessageID));
					break;
				case MSG_FIELD_CERTVERIFIED:
					value = new IntActionReturn(m_applet.isCertificateVerified(m_strMessageID));
					break;
				case MSG_INIT:
					value = new StringActionReturn(m_applet.initMessage());
					break;
				case MSG_FIELD_MIMEPARTSERRS:
					value = new StringActionReturn(m_applet.getUnhandledMimePartsListErrors(m_strMessageID));
					break;
				case MSG_FIELD_BCC:
					value = new StringActionReturn(m_applet.getBcc(m_strMessageID));
					break;
				case MSG_FIELD_HEADER:
					value = new StringActionReturn(m_applet.getHeader(m_strMessageID));
					break;
				default:
					value = new ActionReturn(-1, "Not a valid message field");
			}
			return value;
		} // run
	} // class GetMessageFieldAction

	public class SetMessageFieldAction implements PrivilegedAction
	{
		String m_strMessageID;
		String m_strValue;
		int m_nValue;
		boolean m_bSet;
		int m_nField;
		
		/**
		 * Int form, used for verification options; m_strValue stays null.
		 */
		protected SetMessageFieldAction(String strMessageID, int nField, int iValue, boolean bSet)
		{
			m_strMessageID = strMessageID;
			m_nField = nField;
			m_nValue = iValue;
			m_bSet = bSet;
		}
		
		/**
		 * String form; m_nValue stays 0 and m_bSet false.
		 */
		protected SetMessageFieldAction(String strMessageID, int nField, String sValue)
		{
			m_strMessageID = strMessageID;
			m_strValue = sValue;
			m_nField = nField;
		}
		
		/**
		 * Each case calls one implementation setter. Under MSG_FIELD_INVALIDRCPTS it calls
		 * removeRecipientList, whereas GetMessageFieldAction reads the invalid list under the same
		 * number.
		 */
		public Object run()
		{
			setThreadContextClassLoader();
			ActionReturn result = null;
			switch (m_nField)
			{
				case MSG_FIELD_ATTACHMENTS:
					m_applet.setAttachments(m_strMessageID, m_strValue);
					// The setter runs before new ActionReturn(), so the snapshot sees the error
					// that setter left.
					result = new ActionReturn();
					break;
				case MSG_FIELD_ATTACHMENT:
					result = new IntActionReturn(m_applet.addAttachment(m_strMessageID, m_strValue));
					break;
				case MSG_FIELD_MIMEHEADER:
					m_applet.addMimeHeader(m_strMessageID, m_strValue);
					result = new ActionReturn();
					break;
				case MSG_FIELD_INVALIDRCPTS:
					m_applet.removeRecipientList(m_strMessageID, m_strValue);
					result = new StringActionReturn(null);
					break;
	            case MSG_FIELD_VERIFYOPT:
					m_applet.setVerificationOptions(m_strMessageID, m_nValue, m_bSet);
					result = new ActionReturn();
					break;
				case MSG_FIELD_DIGESTALG:
					result = new BooleanActionReturn(m_applet.setDigestAlg(m_strMessageID, m_strValue));
					break;
				default:
					result = new ActionReturn(-1, "Not a valid settable message field");
			}
			return result;
		} // run
	} // class SetMessageFieldAction

	public class AddRecipientAction implements PrivilegedAction
	{
		String m_sMsgID;
		String m_sEmail;
		int m_nType;
		boolean m_bList = false;
		protected AddRecipientAction(String strMessageID, String email, int type)
		{
			m_sMsgID = strMessageID;
			m_sEmail = email;
			m_nType = type;
		}

		protected AddRecipientAction(String strMessageID, String email, int type, boolean bList)
		{
			this(strMessageID, email, type);
			m_bList = bList;
		}

		public Object run()
		{
			setThreadContextClassLoader();
			// Returns the implementation's boolean together with the error snapshot taken after
			// the call.
			return new BooleanActionReturn(m_applet.addRecipient(m_sMsgID, m_sEmail, m_nType)); 
		}
	} //  class AddRecipientAction

	public class AddRecipientListAction implements PrivilegedAction
	{
		String m_sMsgID;
		String m_sList;
		int m_nType;
		protected AddRecipientListAction(String strMessageID, String list, int type)
		{
			m_sMsgID = strMessageID;
			m_sList = list;
			m_nType = type;
		}

		public Object run()
		{
			setThreadContextClassLoader();
			// Returns the implementation's addRecipientList string with the error snapshot.
			return new StringActionReturn(m_applet.addRecipientList(m_sMsgID, m_sList, m_nType)); 
		}
	} //  class AddRecipientListAction


	public class GetUserCertsAction implements PrivilegedAction
	{
		String m_sEmail = null;
		
		protected GetUserCertsAction(String sEmail)
		{
			// An empty email is normalised to null, so "" and null reach getSignCertificates the
			// same way.
			if ((sEmail != null) && (sEmail.length() > 0))
			{
				m_sEmail = sEmail;
			}
		}

		public Object run()
		{
			setThreadContextClassLoader();
			return new	ObjectActionReturn(m_applet.getSignCertificates(m_sEmail));
		} 
	} //  class GetUserCertsAction

	public class SelectCertAction implements PrivilegedAction
	{
		String m_idCert = null;
		String m_sProvider = null;
		int m_idxCert = -1;
		String m_sEmail = null;

		protected SelectCertAction()
		{
		}

		protected SelectCertAction(String idCert, String sProvider)
		{
			m_idCert = idCert;
			m_sProvider = sProvider;
		}

		protected SelectCertAction(int idxCert, String sEmail)
		{
			m_idxCert = idxCert;
			m_sEmail = sEmail;
		}

		/**
		 * The mode follows which constructor ran: a non-null idCert wins, then a non-negative
		 * index, otherwise the provider query. SelectCertAction(2, email) returns the index form's
		 * string; SelectCertAction() keeps null and -1 and calls getCertificateProvider.
		 */
		public Object run()
		{
			setThreadContextClassLoader();
			ActionReturn result = null;
			if (m_idCert != null)
				result = new BooleanActionReturn(m_applet.setSignCertificate(m_idCert, m_sProvider));
			else if(m_idxCert >=0)
				result = new StringActionReturn(m_applet.setSignCertificate(m_idxCert, m_sEmail));
			else
				result = new StringActionReturn(m_applet.getCertificateProvider());
			return result;
		} 
	} //  class SelectCertAction
	
	public class SetTokenCfgAction implements PrivilegedAction {
		String m_sCfg;

		protected SetTokenCfgAction(String sCfg) {
			m_sCfg = sCfg;
		}

		public Object run() {
			setThreadContextClassLoader();
			// Wraps the implementation's boolean for the token configuration string.
			return new BooleanActionReturn(m_applet.setTokenConfiguration(m_sCfg));
		}
	} // class SetTokenCfgAction

	public class ReleaseMsgAction implements PrivilegedAction
	{
		String m_sMsgID;

		protected ReleaseMsgAction(String sMsgID)
		{
			m_sMsgID = sMsgID;
		}

		public Object run()
		{
			setThreadContextClassLoader();
			// Wraps the implementation's releaseMessage boolean.
			return new BooleanActionReturn(m_applet.releaseMessage(m_sMsgID)); 
		}
	} //  class ReleaseMsgAction


    /**
     * Calls a named page function with string arguments; every use here posts it through
     * SwingUtilities.invokeLater, so it runs on the event dispatch thread.
     */
    public class JSInvoker implements Runnable
    {
        String m_sMethod;
        String[] m_arrArgs;
        JSInvoker(String sMethod, String[] arrArgs)
        {
            m_sMethod = sMethod;
            m_arrArgs = arrArgs;
        }

        public void run()
        {
            setThreadContextClassLoader();
            AppletLogger.log("Invoking " + m_sMethod);
            // init queues applet_init before start sets mainWindow, so the handle may still be
            // null here and is fetched on demand.
            if (mainWindow == null)
                mainWindow = JSObject.getWindow(SMIMEAppletAPI.this);
            // A JSException from the page call is logged and does not propagate to the event
            // dispatch thread.
            try {
		mainWindow.call(m_sMethod, m_arrArgs);
            } catch (netscape.javascript.JSException ex) {
		AppletLogger.log(ex);
            }
            AppletLogger.log("Invoked " + m_sMethod);

        }
    }

    // Prints the applet and platform support versions to the console
    private static class VersionDisplay implements Runnable
    {
        /**
         * Prints this applet's version, then the platform support module's; a Throwable there,
         * such as NoClassDefFoundError when that module is absent, prints a failure line instead.
         */
        public void run()
        {
            System.out.println("");
            System.out.println(Version.LOG_MSG);
            System.out.println("version=" + Version.VERSION + "  build-timestamp=" + Version.BUILD_TIMESTAMP);
            System.out.println("");
            try {
                System.out.println(com.sun.messaging.smime.security.capi.Version.LOG_MSG);
                System.out.println("version=" + com.sun.messaging.smime.security.capi.Version.VERSION
                        + "  build-timestamp=" + com.sun.messaging.smime.security.capi.Version.BUILD_TIMESTAMP);
            } catch (Throwable t) {
                System.out.println("Failure to find platform dependent support");
            }
            System.out.println("");
        }
    }

	/**
	 * Direct, unprivileged call returning the implementation's Enumeration, with error handling
	 * like setMessageType.
	 */
	public Enumeration getAttachments(String strMessageID) throws SMIMEAppletException
	{
		Enumeration e = m_applet.getAttachments(strMessageID);
		m_iErrorCode = m_applet.getLastErrorNumber();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getAttachments", strMessageID);
		}
		return e;
	}

	public class GetAttachmentsAction implements PrivilegedAction
	{
		String m_strMessageID;
		protected GetAttachmentsAction(String strMessageID)
		{
			m_strMessageID = strMessageID;
		}
		
		public Object run()
		{
			setThreadContextClassLoader();
			return new ObjectActionReturn(m_applet.getAttachments(m_strMessageID)); 
		}
	} // class GetAttachmentsAction

	/**
	 * Returns the implementation's attachment list as one string.
	 */
	public String getAttachmentList(String strMessageID)
		throws SMIMEAppletException {
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
			new GetAttachmentListAction(strMessageID));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0) {
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getAttachmentList", strMessageID, result);
		}
		return ((StringActionReturn)result).getValue();
	}

	public class GetAttachmentListAction implements PrivilegedAction
	{
		String m_strMessageID;
		protected GetAttachmentListAction(String strMessageID)
		{
			m_strMessageID = strMessageID;
		}

		public Object run()
		{
			setThreadContextClassLoader();
			return new StringActionReturn(m_applet.getAttachmentList(m_strMessageID));
		}
	} // class GetAttachmentListAction


	/**
	 * Uses selector MSG_FIELD_ATTACHMENTS, whose setter returns nothing, so only the error state
	 * comes back.
	 */
	public void setAttachments(String messageID, String attachments)
		throws SMIMEAppletException {
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new SetMessageFieldAction(messageID, MSG_FIELD_ATTACHMENTS, attachments));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0) {
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("setAttachments", messageID, result);
		}
	}

	public int getAttachmentCount(String strMessageID) throws SMIMEAppletException
	{
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
			new GetAttachmentCountAction(strMessageID));
		// Error -326 is reported as zero attachments
		if (result.getErrorCode() == -326) {
			// Code -326 is returned as 0 before the error fields are touched, so m_iErrorCode and
			// m_sErrorText keep the previous call's values and no exception is thrown; other
			// negative codes take the usual path.
			return 0;
		}
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getAttachmentCount", strMessageID, result);
		}
		return ((IntActionReturn)result).getValue();
	}


	public class GetAttachmentCountAction implements PrivilegedAction
	{
		String m_strMessageID;
		protected GetAttachmentCountAction(String strMessageID)
		{
			m_strMessageID = strMessageID;
		}

		public Object run()
		{
			setThreadContextClassLoader();
			return new IntActionReturn(m_applet.getAttachmentCount(m_strMessageID));
		}
	}
	

	/**
	 * Returns 0 on failure when throwing is off, so only the error fields tell a failure from a
	 * zero size.
	 */
	public long getAttachmentSize(String strMessageID, String strAttachment)
		throws SMIMEAppletException {
		long lSize = 0;
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
			new GetAttachmentSize(strMessageID, strAttachment));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0) {
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getAttachmentSize", strMessageID, result);
		}
		else
		{
			lSize = ((LongActionReturn)result).getValue();
		}
		return lSize;
	}

	/**
	 * Returns "" on failure when throwing is off.
	 */
	public String getAttachmentType(String strMessageID, String strAttachment)
			throws SMIMEAppletException {
		String contentType = "";
		AppletLogger.logEntry("SMIMEAppletAPI.getAttachmentType");
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
			new GetAttachmentType(strMessageID, strAttachment));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0) {
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("getAttachmentType", strMessageID, result);
		}
		else
		{
			contentType = ((StringActionReturn)result).getValue();
		}
		AppletLogger.logExit("SMIMEAppletAPI.getAttachmentType");
		
		return contentType;
	}

	public class GetAttachmentType implements PrivilegedAction {
		String m_strMessageID;
		String m_sAttach;
		protected GetAttachmentType(String strMessageID, String sAttach) {
			m_strMessageID = strMessageID;
			m_sAttach = sAttach;
		}

		public Object run() {
			setThreadContextClassLoader();
			return new StringActionReturn(m_applet.getAttachmentType( m_strMessageID, m_sAttach));
		}
	} // class GetAttachmentType


	/**
	 * Same selector as addAttachmentN, but the int the implementation returns is dropped.
	 */
	public void addAttachment(String strMessageID, String strFilename)
		throws SMIMEAppletException {
		ActionReturn result =  (ActionReturn) AccessController.doPrivileged(
			new SetMessageFieldAction(strMessageID, MSG_FIELD_ATTACHMENT, strFilename));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0) {
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("addAttachment", strMessageID, result);
		}
	}

	
	/**
	 * Removes by position; removeAttachmentN removes by hash code.
	 */
	public void removeAttachment(String strMessageID, int index)
		throws SMIMEAppletException
	{
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
				new RemoveAttachmentAction(strMessageID, index));
		m_iErrorCode = result.getErrorCode();
		if(m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("removeAttachment", strMessageID, result);
		}
	}
	
	public class RemoveAttachmentAction implements PrivilegedAction
	{
		String m_sMsgID;
		int m_idxRemove;

		protected RemoveAttachmentAction(String strMessageID, int idxRemove)
		{
			m_sMsgID = strMessageID;
			m_idxRemove = idxRemove;
		}

		public Object run()
		{
			setThreadContextClassLoader();
			m_applet.removeAttachment(m_sMsgID, m_idxRemove);
			return new ActionReturn();
		}
	} //  class RemoveAttachmentAction
	
	
	/**
	 * Forwards message ID, hash code and target filename to the implementation's three-argument
	 * saveAttachment; only the error state comes back.
	 */
	public void saveAttachment(String strMessageID, int fileHashCode,
					String strFilename) throws SMIMEAppletException
	{
		
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
									new SaveAttachmentAction(strMessageID, fileHashCode, strFilename));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("saveAttachment", strMessageID, result);
		}
	
	}


	/**
	 * Opens the chooser through SelectFileAction, whose code is always 0, so the result is the
	 * chosen path or null when the dialog was cancelled or failed to open.
	 */
	public String selectFile() throws Exception  {

		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
					new SelectFileAction());

		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw new Exception("error occured while executing selectFile");
		}
		
		if (m_iErrorCode == 0)
		{
			// The path travels in the text field of the ActionReturn.
			return result.getErrorText();
		}
		return null;
	}


	public class SaveAttachmentAction implements PrivilegedAction
	{
		String messageID;
		int fileHashCode;
		String fileName;
		protected SaveAttachmentAction(String messageID,int fileHashCode,
										String fileName)
		{
			this.messageID = messageID;
			this.fileHashCode = fileHashCode;
			this.fileName = fileName;
		}
		
		
		public Object run()
		{
			setThreadContextClassLoader();
			m_applet.saveAttachment(messageID,fileHashCode,fileName);
			return new ActionReturn();
		
		}
	} //  class SaveAttachmentAction


	public class SelectFileAction implements PrivilegedAction
	{
		/**
		 * Shows an open dialog owned by a temporary JFrame titled from the FILE_CHOOSER_HEADING UI
		 * text. Only APPROVE_OPTION yields a path; cancel, error or any caught exception leaves
		 * null, and the code stays 0 in every case.
		 */
		public Object run()
		{
		
			setThreadContextClassLoader();
			String file = null;
			int error = 0;

			AppletLogger.logEntry("SMIMEAppletAPI.selectFile");
			try
			{
				JFrame frame = new JFrame(SmimeMessage.getUIParam(
											SMIMEAppletAPI.FILE_CHOOSER_HEADING));
				javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
				int ret = chooser.showOpenDialog(frame);
				// showOpenDialog blocks until the chooser closes, so the frame is disposed only
				// after the choice is made.
				frame.dispose();
				if (ret == javax.swing.JFileChooser.APPROVE_OPTION)
				{
					file = chooser.getSelectedFile().getPath();
				}

				AppletLogger.logEntry("SMIMEAppletAPI.selectFile selected file is " + file);

			}
			catch(Exception e)
			{
				AppletLogger.log("error while launching select dialog", e);
			}
			return new ActionReturn(error, file);
		}
	} // class SelectFileAction




	public class GetAttachmentSize implements PrivilegedAction  {
		String m_strMessageID;
		String m_sAttach;
		protected GetAttachmentSize(String strMessageID, String sAttach) {
			m_strMessageID = strMessageID;
			m_sAttach = sAttach;
		}
	
		public Object run() {
			setThreadContextClassLoader();
			// Wraps the implementation's long size for the attachment.
			return new LongActionReturn(m_applet.getAttachmentSize(
					m_strMessageID, m_sAttach));
		}
	} // class GetAttachmentSize


	/**
	 * Adds a file through selector MSG_FIELD_ATTACHMENT and returns the int from the
	 * implementation's addAttachment.
	 */
	public int addAttachmentN(String messageID, String fileName)
		throws SMIMEAppletException
	{
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
			new SetMessageFieldAction(messageID,MSG_FIELD_ATTACHMENT,fileName));
		m_iErrorCode = result.getErrorCode();
		if(m_iErrorCode < 0) {
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("addAttachment", messageID, result);
		}
		return ((IntActionReturn)result).getValue();
	}

	/**
	 * Removes the attachment identified by the hash code through RemoveAttachmentActionN.
	 */
	public void removeAttachmentN(String messageID, int fileHashCode)
	    throws SMIMEAppletException
	{
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
			new RemoveAttachmentActionN(messageID, fileHashCode));
		m_iErrorCode = result.getErrorCode();
		if(m_iErrorCode < 0) {
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("removeAttachment", messageID, result);
		}
	}

	private class RemoveAttachmentActionN implements PrivilegedAction
	{
		String messageID;
		int fileHashCode;
		protected RemoveAttachmentActionN(String messageID, 
						 int fileHashCode)
		{
			this.messageID = messageID;
			this.fileHashCode = fileHashCode;
		}
		public Object run()
		{
			setThreadContextClassLoader();
			m_applet.removeAttachmentN(messageID,fileHashCode);
			return new ActionReturn();
		}
	} //  class RemoveAttachmentActionN

	
	/**
	 * Returns the implementation's URI string for the attachment with that hash code.
	 */
	public String getAttachmentURI(String messageID,int fileHashCode)
	   throws SMIMEAppletException
	{
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
			 new GetAttachmentURIAction(messageID,fileHashCode));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0)
		{
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw getOldAppletException("saveAttachment", messageID, result);
		}
		return ((StringActionReturn)result).getValue();
	}

	
	public class GetAttachmentURIAction implements PrivilegedAction
	{
		String messageID;
		int fileHashCode;
		String fileName;
		protected GetAttachmentURIAction(String messageID,int fileHashCode)
		{
			this.messageID = messageID;
			this.fileHashCode = fileHashCode;
			this.fileName = fileName;
		}
		
		public Object run()
		{
			setThreadContextClassLoader();
			return new StringActionReturn(m_applet.getAttachmentURI(messageID,fileHashCode));
		}
	} // class GetAttachmentURIAction

	/**
	 * Returns the last message UID.
	 */	
	public int getLastUID() {
		// Forwarded directly, with no privileged action and no error handling.
		return m_applet.getLastUID();
	}


	public long getFileSize(String fileName) throws SMIMEAppletException {
		long lSize = 0;
		// The action below never calls the implementation, yet its ActionReturn still snapshots
		// the implementation's last error, so the reset keeps an earlier failure from making this
		// call look failed.
		m_applet.resetError();
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
			new GetFileSizeAction(fileName));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0) {
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw new SMIMEAppletException("Cannot get file size");
		}
		else {
			lSize = ((LongActionReturn)result).getValue();
		}
		return lSize;
	}

	private class GetFileSizeAction implements PrivilegedAction {
		private String fileName;

		protected GetFileSizeAction(String fileName) {
			this.fileName = fileName;
		}

		public Object run() {
			setThreadContextClassLoader();
			File file = new File(fileName);
			// java.io.File.length gives 0 for a missing file, so a missing file and an empty file
			// both report 0 with no error.
			return new LongActionReturn(file.length());
		}
	} // class GetFileSizeAction

	/**
	 * Returns the hash code of the attachment at an index, or 0 on failure when throwing is off.
	 */
	public int getAttachmentHashCode(String messageID, int index) throws SMIMEAppletException {
		int hashCode = 0;
		ActionReturn result = (ActionReturn) AccessController.doPrivileged(
			new GetAttachmentHashCodeAction(messageID, index));
		m_iErrorCode = result.getErrorCode();
		if (m_iErrorCode < 0) {
			m_sErrorText = m_applet.getLastErrorMsgText();
			if (m_bThrowException)
				throw new SMIMEAppletException("Cannot get attachment hashcode");
		}
		else {
			hashCode = ((IntActionReturn)result).getValue();
		}
		return hashCode;
	}

	private class GetAttachmentHashCodeAction implements PrivilegedAction {
		private String messageID;
		private int index;

		protected GetAttachmentHashCodeAction(String messageID, int index) {
			this.messageID = messageID;
			this.index = index;
		}

		public Object run() {
			setThreadContextClassLoader();
			// The cast holds because init only ever installs SMIMEAppletCard.
			return new IntActionReturn(((SMIMEAppletCard)m_applet).getAttachmentHashCode(messageID, index));
		}
	} // class GetAttachmentHashCodeAction

        // finds the frame containing this applet, used as owner of the PIN dialog
	private Frame findParentFrame() {

	   Frame fr = null;

	   Container compo = this;

	    // Walks up the container chain from the applet and returns the first Frame; null when no
	    // Frame encloses the applet.
	    while (compo != null) {

		if (compo instanceof Frame) {

		    fr = (Frame)compo;
		    return fr;
		}

		compo = compo.getParent();
	    }

	    return fr;
	}
	// ------------------------------------------------------------------------------------
	public static class PINDialog extends Dialog
	{
		/**
		 * Static texts for the prompt label and both buttons, read once when a dialog builds its
		 * components, so they must be assigned before construction; setLabelText, setOKText and
		 * setCancelText change a dialog already built.
		 */
		static String loginPrompt;
		static String loginAccept;
		static String loginCancel;

		Label pinLabel;
		TextField txtPIN;
		Button btnOK, btnCancel;
		/**
		 * True after Cancel or closing the window; stays false after OK or Enter.
		 */
		boolean cancelled;

		public PINDialog(Frame owner, String providerId)
		{
			// Modal, so setVisible(true) in showCentered blocks the caller until the dialog is
			// disposed.
			super(owner, "Enter PIN for: " + providerId, true);
			initComponents();
		}

		public boolean operationCancelled()
		{
		    return cancelled;
		}

		public String getPIN()
		{
		    showCentered();
		    // Runs after the modal dialog closes; an accepted empty field returns "".
		    return cancelled ? null : txtPIN.getText();
		}

		public void setLabelText(String text)
		{
		    pinLabel.setText(text);
		}

		public void setOKText(String text)
		{
		    btnOK.setLabel(text);
		}

		public void setCancelText(String text)
		{
		    btnCancel.setLabel(text);
		}

		/**
		 * GridBag rows are prompt label, PIN field and button panel. One constraints object is
		 * reused; setConstraints stores a copy, but every change carries forward, so the panel
		 * also inherits weightx 1, horizontal fill and a width of two cells.
		 */
		private void initComponents()
		{
		    GridBagLayout gbLayout = new GridBagLayout();
		    GridBagConstraints gbConstraints = new GridBagConstraints();

		    setLayout(gbLayout);
		    setSize(400, 150);
		    setResizable(false);

		    pinLabel = new Label(loginPrompt);
		    gbConstraints.anchor = GridBagConstraints.LINE_START;
		    gbConstraints.gridy = 0;
		    gbLayout.setConstraints(pinLabel, gbConstraints);
		    add(pinLabel);

		    txtPIN = new TextField(15);
			// Echoes '*' so the typed PIN is not shown.
			txtPIN.setEchoChar('*');
		    gbConstraints.weightx = 1;
		    gbConstraints.fill = gbConstraints.HORIZONTAL;
		    gbConstraints.gridwidth = 2;
		    gbConstraints.gridy = 1;
		    gbLayout.setConstraints(txtPIN, gbConstraints);
		    add(txtPIN);

		    Panel bot = new Panel();
		    gbConstraints.gridy = 2;
		    // Top inset of 20 separates the button panel from the PIN field.
		    gbConstraints.insets.top = 20;
		    gbConstraints.gridwidth = 2;
		    gbLayout.setConstraints(bot, gbConstraints);
		    add(bot);

		    btnOK = new Button(loginAccept);

		    bot.add( btnOK );
		    bot.add( new Label("  ") );

		    btnCancel = new Button(loginCancel);

		    bot.add( btnCancel );

		    // Listeners

		    ActionListener listener = getActionListener();
		    btnOK.addActionListener(listener);
		    btnCancel.addActionListener(listener);

		    WindowListener winlistener = getWindowAdapter();
		    addWindowListener( winlistener );

		    FocusListener foclistener = getFocusListener();
		    addFocusListener( foclistener );

		    KeyListener kalistener = getKeyAdapter();
		    txtPIN.addKeyListener( kalistener );
		}

		/**
		 * The location computed from the parent is replaced by a screen-centred one, with each
		 * dimension first capped to the screen size; a 400 by 150 dialog on a 1280 by 1024 screen
		 * lands at (440, 437).
		 */
		private void showCentered()
		{
		    // calculate dialog location

		    Frame parent = (Frame)this.getParent();

		    parent.requestFocus();

		    Dimension dim = parent.getSize();
		    Point loc = parent.getLocationOnScreen();
		    Dimension size = this.getSize();

		    loc.x += (dim.width - size.width) / 2;
		    loc.y += (dim.height - size.height) / 2;

		    if (loc.x < 0) loc.x = 0;
		    if (loc.y < 0) loc.y = 0;

		    Dimension screen = this.getToolkit().getScreenSize();

		    if (size.width > screen.width) size.width = screen.width;
		    if (size.height > screen.height) size.height = screen.height;

		    // Centring on the screen: (1280 - 400) / 2 = 440 and (1024 - 150) / 2 = 437 in the
		    // example above.
		    loc.x = (screen.width - size.width) / 2;
		    loc.y = (screen.height - size.height) / 2;

		    this.setBounds(loc.x, loc.y, size.width, size.height);

		    // go do it
		    this.setVisible(true);
		}

		/**
		 * Releasing Enter in the PIN field closes the dialog without touching cancelled, so the
		 * text is accepted as with OK.
		 */
		private KeyAdapter getKeyAdapter()
		{
		    KeyAdapter kalistener = new KeyAdapter()
		    {
		    	public void keyReleased( KeyEvent e )
		    	{
		    	    if(e.getKeyCode() == KeyEvent.VK_ENTER)
		    	    {
		    		dispose();
		    	    }
		    	}
		    };

		    return kalistener;
		}

		/**
		 * cancelled is reset first and set again only for the Cancel button.
		 */
		private ActionListener getActionListener()
		{
		    ActionListener listener = new ActionListener() {
		  	public void actionPerformed(ActionEvent e)
		  	{
		  	    cancelled = false;

		  	    // determine action

		  	    if (e.getSource() == btnCancel)
		  	    {
		  		cancelled = true;
		  		dispose();
		  	    }
		  	    else if (e.getSource() == btnOK)
		  	    {
		  		dispose();
		  	    }
		  	}
		    };

		    return listener;
		}

		/**
		 * Pulls the dialog back to the front whenever it loses focus.
		 */
		private FocusAdapter getFocusListener()
		{
		    FocusAdapter foclistener = new FocusAdapter ()
		    {
		        public void focusLost(FocusEvent e)
		        {
		    	    toFront();
		        }
		    };

		    return foclistener;
		}

		/**
		 * Closing the window counts as cancel.
		 */
		private WindowAdapter getWindowAdapter()
		{
		    WindowAdapter winlistener = new WindowAdapter()
		    {
		    	public void windowClosing(WindowEvent e)
		    	{
		    	    cancelled = true;
		    	    dispose();
		    	}
		    };

		    return winlistener;
		}
	}

	// --------------------------------------------------------------------------------------------------------------

	public boolean saveAttachment(String messageID, int fileHashCode)
		throws SMIMEAppletException {
		// Casts straight to BooleanActionReturn and ignores the error code, so failures are not
		// recorded in m_iErrorCode and the throw setting has no effect.
		BooleanActionReturn result = (BooleanActionReturn) AccessController.doPrivileged(
			new SaveAttachmentActionN(messageID, fileHashCode));
		return result.getValue();
	}

	private class SaveAttachmentActionN implements PrivilegedAction {
		private String messageID;
		private int fileHashCode;

		protected SaveAttachmentActionN(String messageID, int fileHashCode) {
			this.messageID = messageID;
			this.fileHashCode = fileHashCode;
		}	

		public Object run() {
			setThreadContextClassLoader();
			// Calls the two-argument saveAttachment through a SMIMEAppletCard cast, which holds
			// because init only installs that class.
			return new BooleanActionReturn(((SMIMEAppletCard)m_applet).saveAttachment(messageID, fileHashCode));
		}
	} // class SaveAttachmentActionN
}
