package com.sun.messaging.smime.applet;

import com.sun.messaging.smime.applet.message.AttachmentEntity;
import com.sun.messaging.smime.applet.message.AttachmentException;
import com.sun.messaging.smime.applet.message.RandomGUID;
import com.sun.messaging.smime.applet.message.SmimeMessage;
import com.sun.messaging.smime.applet.tmpstorage.CryptTempFileOutputStream;
import com.sun.messaging.smime.applet.util.Base64;
import com.sun.messaging.smime.applet.wmap.WMAPCommand;
import com.sun.messaging.smime.security.Cert;
import com.sun.messaging.smime.security.PrivateKeyActor;
import com.sun.messaging.smime.security.bcext.decrypt.SMIMEEnvelopedCardActor;
import com.sun.messaging.smime.security.bcext.encrypt.SMIMEEnvelopedGeneratorJCE;
import com.sun.messaging.smime.security.bcext.sign.SMIMESignedActionGenerator;
import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cert.CertVerification;
import com.sun.messaging.smime.security.fedcard.FedReader;
import com.sun.messaging.smime.security.fedcard.FedToken;
import com.sun.messaging.smime.security.ssl.AppletSSLException;

import java.applet.Applet;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEUtil;

public class SMIMEAppletCard extends SMIMEAppletBase implements SMIMEAppletSpec, AppletConstants {

    /**
     * Bit flags chosen by filterCertsBySmimeKeyUsage: SIGN is 1, ENCRYPT is 2, and BOTH is their
     * OR, 3, which selects the case that needs digital signature, non-repudiation and key
     * encipherment together.
     */
    private static final int SMIME_KEY_USAGE_SIGN = 1;
    private static final int SMIME_KEY_USAGE_ENCRYPT = 1 << 1;
    private static final int SMIME_KEY_USAGE_BOTH = SMIME_KEY_USAGE_SIGN
            | SMIME_KEY_USAGE_ENCRYPT;

    private static final boolean[] KEY_ENCIPHERMENT_KEYUSAGE = { false, false,
            true, false, false, false, false, false, false };

    /**
     * Maps each message ID handed to the page to its SmimeMessage. Each per-message call resolves
     * its ID here, and an entry stays until releaseMessage destroys and removes it, whether it was
     * created by initMessage or by setMessageData.
     */
    HashMap m_mapMsgs = new HashMap();
    /**
     * Token opened lazily by getFedToken from m_sCardCfg. setTokenConfiguration sets it back to
     * null so the next use opens a reader with the new configuration, and stop shuts it down when
     * one is open.
     */
    FedToken fedToken;

    private Applet m_owner;
    private Session m_mailSession;
    private String m_sCardCfg;
    private boolean m_bCryptForSender;
    /**
     * Issuer and serial of the signing certificate chosen through either setSignCertificate
     * overload. When it is set, createSignedMessage looks this certificate up instead of searching
     * by the From address, and m_preferredProvider narrows that lookup when it is non-empty.
     */
    private IssuerAndSerialNumber m_preferredCert;
    private String m_preferredProvider;
    /**
     * Callback object registered on the FedReader in getFedToken: a DelegatedCardAdmin that
     * forwards to the class named by m_sCardAdminClass when one is configured.
     */
    private CardAdmin m_cardAdmin;
    private String m_sCardAdminClass;
    /**
     * Cached result of getSignCertificates. It stays null until the first successful token read,
     * and is cleared by setTokenConfiguration and, when no delegate admin is set, by the
     * keystore-change and token-status callbacks.
     */
    private X509CertWrapper[] m_arrCerts;
    private String m_FedTokenPath;
    private String m_cardLibPath;
    /**
     * When true and no delegate admin is configured, PIN prompts go to the owner applet's getLogin
     * instead of a TokenPinDialog.
     */
    private boolean m_bHTMLlogin = false;

    /**
     * Role of a certificate passed to getVerificationState, which uses it to pick the SIGNING_,
     * RECIPIENT_ or DECRYPTION_ variant of each failure code.
     */
    private static final int CERT_SIGNER = 0;
    private static final int CERT_RECIPIENT = 1;
    private static final int CERT_DECRYPT = 2;
    /**
     * Separator used when decode builds the HTML text for a signed receipt.
     */
    private static final String lineBreak = "<br>";

    /**
     * Registers the Bouncy Castle provider that the "BC" lookups below need. Security.addProvider
     * returns -1 and leaves the list unchanged when a provider of that name is already installed,
     * so creating several instances does not stack copies.
     */
    public SMIMEAppletCard() {
        super();
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Used when another applet hosts this one: getOwner then returns that applet, both for
     * parameter reads in init and for the page callbacks in DelegatedCardAdmin. When init runs, a
     * null owner is replaced by this.
     */
    public SMIMEAppletCard(Applet owner) {
        super();
        m_owner = owner;
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Initialises an SMIME message object for the client using the applet.
     *
     * @return String ID of the SMIME message object.
     */
    @Override
    public String initMessage() {
        AppletLogger.logEntry("SMIMEAppletCard.initMessage");
        resetError();
        // RandomGUID gives each new message its own map key. The returned ID is the only handle
        // the page has for every later call on this message.
        RandomGUID guid = new RandomGUID();
        String sMsgID = guid.toString();
        SmimeMessage msg = new SmimeMessage(sMsgID);
        m_mapMsgs.put(sMsgID, msg);
        AppletLogger.logExit("SMIMEAppletCard.initMessage");
        return sMsgID;
    }

    /**
     * Sets the type of the message to be sent: normal, signed, encrypted or
     * signed and encrypted.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param iMessageType
     *            The type of the message.
     */
    @Override
    public void setMessageType(String strMessageID, int iMessageType) {
        AppletLogger.logEntry("SMIMEAppletCard.setMessageType");
        resetError();
        // Like the other per-message setters, an unknown ID only records ERR_INVALID_MSGID and the
        // call returns normally; the page has to check the error afterwards.
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            msg.setMessageType(iMessageType);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.setMessageType");
    }

    /**
     * Sets the message body text.
     * 
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param strMessage
     *            Message body text to be set.
     */
    @Override
    public void setMessageBodyText(String strMessageID, String strMessage) {
        AppletLogger.logEntry("SMIMEAppletCard.setMessageBodyText");
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            msg.setMessageBodyText(strMessage);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.setMessageBodyText");
    }

    /**
     * Sets the content type of the message body text.
     * 
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param contentType
     *            The content type that needs to be set.
     */
    @Override
    public void setMessageBodyTextType(String strMessageID, String contentType) {
        AppletLogger.logEntry("SMIMEAppletCard.setMessageBodyTextType");
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            msg.setMessageBodyTextType(contentType);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.setMessageBodyTextType");
    }

    /**
     * Gets message body text content type.
     * 
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return content type.
     */
    @Override
    public String getMessageBodyTextType(String strMessageID) {
        // An unknown ID returns null here, with ERR_INVALID_MSGID recorded.
        String contentType = null;
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            contentType = msg.getMessageBodyTextType();
        } else {
            setError(ERR_INVALID_MSGID);
        }
        return contentType;
    }

    /**
     * Sets the character set of the message body.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param charset
     *            Character set to be set.
     */
    @Override
    public void setMessageBodyCharset(String strMessageID, String charset) {
        AppletLogger.logEntry("SMIMEAppletCard.setMessageBodyCharset");
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            msg.setMessageBodyCharset(charset);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.setMessageBodyCharset");
    }

    /**
     * Sets the message subject.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param strSubject
     *            Subject to be set.
     */
    @Override
    public void setSubject(String strMessageID, String strSubject) {
        AppletLogger.logEntry("SMIMEAppletCard.setSubject");
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            msg.setSubject(strSubject);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.setSubject");
    }

    /**
     * Sets one or more files as attachments to the message. Multiple files can
     * be specified by using the File.pathSeparator of the OS as a separator
     * between each file. A file that cannot be attached sets an error and is
     * skipped. Files already set cannot be re-added. Attachments are limited
     * by maxPostSize and maxMessageSize.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param strAttachments
     *            A list of attachments to add.
     */
    @Override
    public void setAttachments(String strMessageID, String strAttachments) {
        AppletLogger.logEntry("SMIMEAppletCard.setAttachments");
        resetError();
        AppletLogger.log("Set attachements " + strAttachments);
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg == null) {
            setError(ERR_INVALID_MSGID);
            AppletLogger.logExit("SMIMEAppletCard.setAttachments");
            return;
        }
        // File.pathSeparator is ':' on Unix-like systems and ';' on Windows, so the page must join
        // paths with the separator of the machine running the applet. StringTokenizer skips empty
        // segments, so "a;;b" on Windows attaches just a and b.
        StringTokenizer tokens = new StringTokenizer(strAttachments,
                File.pathSeparator);
        while (tokens.hasMoreTokens()) {
            String sAttach = tokens.nextToken();
            try {
                // maxPostSize and maxMessageSize are handed to addAttachment, which reports an
                // overrun through the FILE_OVER_MAX_* codes mapped below. A failing file is
                // reported and the loop goes on with the next one, so files listed before and
                // after it are still attached.
                msg.addAttachment(sAttach, maxPostSize, maxMessageSize);
            } catch (AttachmentException e) {
                switch (e.getCode()) {
                case AttachmentException.FILE_NOT_EXIST:
                    setError(ERR_NONEXISTENT_FILE);
                    break;
                case AttachmentException.FILE_CANNOT_READ:
                    setError(ERR_CANNOT_READ_FILE);
                    break;
                case AttachmentException.FILE_OVER_MAX_POSTSIZE:
                    setError(ERR_OVER_MAX_POST_SIZE);
                    break;
                case AttachmentException.FILE_OVER_MAX_MSGSIZE:
                    setError(ERR_OVER_MAX_MESSAGE_SIZE);
                    break;
                case AttachmentException.FILE_ALREADY_ATTACHED:
                    setError(ERR_FILE_ALREADY_ATTACHED);
                    break;
                // Codes with no mapping are only logged, so for them the page sees no error.
                default:
                    AppletLogger
                            .log("Unprocessed exception from addAttachment");
                    AppletLogger.log(e);
                    break;
                }
            }
        }
        AppletLogger.logExit("SMIMEAppletCard.setAttachments");
    }

    /**
     * Sets the message from email address.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param strFrom
     *            Message sender's email address.
     */
    @Override
    public void setFrom(String strMessageID, String strFrom) {
        AppletLogger.logEntry("SMIMEAppletCard.setFrom");
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            try {
                msg.setFrom(strFrom);
            } catch (AddressException exp) {
                AppletLogger.log(exp);
                setError(ERR_INVALID_EMAILADDRESS, strFrom);
            }
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.setFrom");
    }

    /**
     * Adds an email address to the recipients list for the message.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param email
     *            Email to add to the recipients list.
     * @param type
     *            Type of recipient to add: 1 = TO, 2 = CC, 3 = BCC.
     * @return true if the email address was valid, false if otherwise.
     */
    @Override
    public boolean addRecipient(String strMessageID, String email, int type) {
        AppletLogger.logEntry("SMIMEAppletCard.addRecipient");
        resetError();
        boolean bValid = false;
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            bValid = msg.addRecipient(email, type);
            if (!bValid) {
                // The rejected address is attached to the error so the page can show which one
                // failed.
                setError(ERR_INVALID_EMAILADDRESS, email);
            }
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.addRecipient");
        return bValid;
    }

    /**
     * Clears the recipient lists of the message; an unknown ID only records ERR_INVALID_MSGID.
     */
    @Override
    public void removeAllRecipients(String strMessageID) {
        AppletLogger.logEntry("SMIMEAppletCard.removeAllRecipients");
        resetError();

        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            msg.removeAllRecipients();
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.removeAllRecipients");
    }

    /**
     * Sets the message to forward another message.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param strFwdMsgID
     *            ID of the forwarded message.
     * @param isFwdInline
     *            If the forwarded message should be inlined in to the body text
     *            or attached to this message.
     */
    @Override
    public void setForwardMessageID(String strMessageID, String strFwdMsgID,
            boolean isFwdInline, String[] attachmentNames) {
        AppletLogger.logEntry("SMIMEAppletCard.setForwardMessageID");
        resetError();

        // Both IDs must be registered, the forwarded one usually by an earlier setMessageData. If
        // either is unknown nothing changes and ERR_INVALID_MSGID is recorded; a
        // MessagingException from forward is reported against the forwarded message's ID.
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        SmimeMessage msgForward = (SmimeMessage) m_mapMsgs.get(strFwdMsgID);
        try {
            if (msg != null && msgForward != null) {
                msg.forward(msgForward);
                msg.setForwardInline(isFwdInline);
                msg.setFwdAttachmentNames(attachmentNames);
            } else {
                setError(ERR_INVALID_MSGID);
            }
        } catch (MessagingException exp) {
            AppletLogger.log(exp);
            setError(ERR_READ_ERROR_MIME, strFwdMsgID);
        }
        AppletLogger.logExit("SMIMEAppletCard.setForwardMessageID");
    }

    /**
     * Returns null for an unknown ID. testRead reads exactly as many elements from this
     * enumeration as getAttachmentCount reports.
     */
    @Override
    public Enumeration getAttachments(String strMessageID) {
        resetError();

        Enumeration enumAttachments = null;
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            enumAttachments = msg.getAttachments();
        } else {
            setError(ERR_INVALID_MSGID);
        }
        return enumAttachments;
    }

    /**
     * Sends the smime message, either via SMTP or via HTTP post to the WMAP
     * gateway, depending on the send method.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return the certificate verification state of the message, or an error
     *         state if the message could not be sent.
     */
    @Override
    public int send(String strMessageID) {
        AppletLogger.logEntry("SMIMEAppletCard.send strMessageID: " + strMessageID);
        resetError();
        int iResult = SMIMEAppletAPI.FAILED;
        SmimeMessage msgToSend = null;
        msgToSend = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msgToSend != null) {
            // Clearing FLAG_DRAFT matters because initEncrypter encrypts only for the sender while
            // it is set; a message saved earlier with saveDraft must lose the flag here to be
            // encrypted for its recipients.
            msgToSend.setFlag(SmimeMessage.FLAG_DRAFT, false);
            long estimatedSize = msgToSend.getEstimatedSize();
            // allow 500 bytes for headers
            if (estimatedSize + 500L > maxPostSize) {
                // For example, with maxPostSize 1000000 an estimate of 999600 is refused here,
                // because 999600 + 500 exceeds the limit, even though the message-size check below
                // compares the estimate alone.
                setError(ERR_OVER_MAX_POST_SIZE);
                AppletLogger.logExit("SMIMEAppletCard.send");
                return iResult;
            }
            // The message limit is compared with the bare estimate, without the header allowance.
            if (estimatedSize > maxMessageSize) {
                setError(ERR_OVER_MAX_MESSAGE_SIZE);
                AppletLogger.logExit("SMIMEAppletCard.send");
                return iResult;
            }
            try {
                Object msgParts = null;
                try {
                    // generateMessage returns null when signing or encryption cannot go ahead, for
                    // instance with no usable certificate. Any exception becomes ERR_MIME_ERROR
                    // and leaves iResult at FAILED.
                    msgParts = generateMessage(msgToSend);
                    // The verification state is read even when msgParts is null, so a certificate
                    // problem such as SIGNING_CERT_TOOMANY becomes the return value without
                    // anything being sent.
                    iResult = msgToSend.getCertVerificationState();
                } catch (Exception exp) {
                    AppletLogger.log(exp);
                    setError(ERR_MIME_ERROR);
                }
                // Only these three states let the message go out. A NOT_VERIFIED certificate
                // reaches here as TOBE_VERIFIED through getVerificationState; any other state is
                // returned to the page unsent.
                if (msgParts != null
                        && (iResult == SMIMEAppletAPI.NO_CERTS || iResult == SMIMEAppletAPI.TOBE_VERIFIED || iResult == SMIMEAppletAPI.SUCCESS)) {
                    // An unknown send method falls to default: nothing is sent, yet iResult keeps
                    // the verification state.
                    switch (m_sendMethod) {
                    case SEND_SMTPS:
                    case SEND_SMTP:
                        try {
                            Address[] to = msgToSend.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);
                            // getSMTPSession builds its session once, so SMTP host, port or method
                            // changes after the first send do not reach it.
                            MimeMessage email = new MimeMessage(
                                    getSMTPSession());
                            email.setFrom(msgToSend.getFrom());
                            email.setRecipients(Message.RecipientType.TO, to);
                            email.setRecipients(Message.RecipientType.CC, msgToSend.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC));
                            email.setRecipients(Message.RecipientType.BCC, msgToSend.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC));
                            email.setSubject(msgToSend.getSubject());
                            // Header lines added with addMimeHeader are copied in as raw lines
                            // before the content is set.
                            List listHeaders = msgToSend.getMimeHeaders();
                            Iterator it = listHeaders.iterator();
                            while (it.hasNext()) {
                                email.addHeaderLine(it.next().toString());
                            }
                            // Encrypted results are a single MimeBodyPart whose content and
                            // Content-Type are moved onto the message; plain or signed multipart
                            // results become the message body directly.
                            if (msgParts instanceof MimeBodyPart) {
                                email.setContent(((MimeBodyPart) msgParts)
                                        .getContent(),
                                        ((MimeBodyPart) msgParts)
                                                .getContentType());
                            } else {
                                email.setContent((MimeMultipart) msgParts);
                            }
                            // saveChanges updates the headers from the new content before the
                            // message is handed to Transport.send.
                            email.saveChanges();
                            Transport.send(email);
                        } catch (Exception exp) {
                            AppletLogger.log(exp);
                            setError(ERR_SMTP_ERROR);
                            iResult = SMIMEAppletAPI.FAILED;
                        }
                        break;
                    case SEND_HTTP:
                    case SEND_HTTPS:
                        try {
                            AppletLogger.log("Sending WMAP");
                            // WMAPCommand posts the generated parts to m_strSendURL under the WMAP
                            // session ID, with the same size limits that were checked above.
                            WMAPCommand wmap = new WMAPCommand(m_strSendURL,
                                    m_wmapSid, msgParts);
                            wmap.setMaxPostSize(maxPostSize);
                            wmap.setMaxMsgSize(maxMessageSize);
                            wmap.addParameter(WMAPCommand.PARAM_FROM,
                                    msgToSend.getFrom());
                            wmap.addParameter(WMAPCommand.PARAM_TO,
                                    msgToSend.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO));
                            wmap.addParameter(WMAPCommand.PARAM_CC,
                                    msgToSend.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC));
                            wmap.addParameter(WMAPCommand.PARAM_BCC,
                                    msgToSend.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC));
                            wmap.addParameter(WMAPCommand.PARAM_SUBJECT,
                                    msgToSend.getSubject());
                            // COPY, PRI, RECPT and TZ are stored by setWMAPParameters and read
                            // through removeAttrib before getAllAttribs is passed to
                            // addParameters, so that call sees the attributes left after those
                            // four removals.
                            wmap.addParameter(WMAPCommand.PARAM_COPY,
                                    msgToSend.removeAttrib("COPY"));
                            wmap.addParameter(WMAPCommand.PARAM_PRIORITY,
                                    msgToSend.removeAttrib("PRI"));
                            wmap.addParameter(WMAPCommand.PARAM_RECEIPT,
                                    msgToSend.removeAttrib("RECPT"));
                            wmap.addParameter(WMAPCommand.PARAM_TZ,
                                    msgToSend.removeAttrib("TZ"));
                            wmap.addParameters(msgToSend.getAllAttribs());
                            AppletLogger.log("Recipient: "
                                    + msgToSend.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO));
                            AppletLogger.log("Subject: "
                                    + msgToSend.getSubject());
                            WMAPCommand.WMAPResponse resp = wmap.send_with_retry(3); // max
                                                                                     // of 3
                                                                                     // tries
                            if (resp.getAppletErrorValue() != null) {
                                // An applet-side error value in the response takes precedence;
                                // only without one is the server code checked, and a non-zero code
                                // is mapped by setError(WMAPResponse).
                                setError(resp.getAppletErrorValue());
                                iResult = SMIMEAppletAPI.FAILED;
                            } else {
                                if (resp.getErrorCode() != 0) {
                                    setError(resp);
                                    iResult = SMIMEAppletAPI.FAILED;
                                }
                            }
                        } catch (Exception exp) {
                            AppletLogger.log(exp);
                            setError(ERR_HTTP_ERROR);
                            iResult = SMIMEAppletAPI.FAILED;
                        }
                        break;
                    default:
                        break;
                    }
                }
            } catch (OutOfMemoryError errmem) {
                // An OutOfMemoryError during generation or delivery is reported as
                // ERR_SEND_MEMORY_ERROR, and a garbage collection is requested before FAILED is
                // returned.
                AppletLogger.log(errmem);
                iResult = SMIMEAppletAPI.FAILED;
                setError(ERR_SEND_MEMORY_ERROR);
                System.gc();
            } catch (Error err) {
                // SSL failures arrive as an Error whose cause is AppletSSLException and are
                // reported as CODE_SSL_ERROR with the cause's message; every other Error becomes
                // CODE_APPLET_ERROR.
                Throwable t = err.getCause();
                if (t != null && t instanceof AppletSSLException) {
                    AppletLogger.log(t);
                    setError(CODE_SSL_ERROR, t.getMessage());
                } else {
                    AppletLogger.log(err);
                    setError(CODE_APPLET_ERROR, err.getMessage());
                }
                iResult = SMIMEAppletAPI.FAILED;
            }
        } else {
            AppletLogger.log("Invalid Message id");
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.send");
        return iResult;
    }

    /**
     * Saves a draft of the smime message through the WMAP gateway.
     * 
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return the certificate verification state of the message, or an error
     *         state if the draft could not be saved.
     */
    @Override
    public int saveDraft(String strMessageID) {
        // -1 is returned when generateMessage throws before any state is read; otherwise the
        // result is the message's verification state, or FAILED after a gateway error.
        int iResult = -1;
        resetError();
        // Drafts can only be stored through the WMAP gateway, so both SMTP send methods are
        // refused with ERR_INVALID_SENDMETHOD.
        if (m_sendMethod != SEND_SMTP && m_sendMethod != SEND_SMTPS) {
            SmimeMessage msgToSend = (SmimeMessage) m_mapMsgs
                    .get(strMessageID);
            if (msgToSend != null) {
                // With FLAG_DRAFT set, initEncrypter envelopes an encrypted draft for the sender
                // alone and skips every recipient lookup.
                msgToSend.setFlag(SmimeMessage.FLAG_DRAFT);
                Object msgParts = null;
                try {
                    msgParts = generateMessage(msgToSend);
                    iResult = msgToSend.getCertVerificationState();
                } catch (Exception exp) {
                    AppletLogger.log(exp);
                    setError(ERR_MIME_ERROR);
                }
                AppletLogger.log("Saving draft");
                // Unlike send, the draft is posted whatever the verification state is, as long as
                // parts were generated, and no size check runs first.
                if (msgParts != null) {
                    WMAPCommand wmap = new WMAPCommand(m_strSendURL, m_wmapSid,
                            msgParts);
                    wmap.addParameter(WMAPCommand.PARAM_TO,
                            msgToSend.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO));
                    wmap.addParameter(WMAPCommand.PARAM_CC,
                            msgToSend.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC));
                    wmap.addParameter(WMAPCommand.PARAM_BCC,
                            msgToSend.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC));
                    wmap.addParameter(WMAPCommand.PARAM_SUBJECT,
                            msgToSend.getSubject());
                    // COPY is removed from the attributes without being passed on, and PARAM_SMTP
                    // is set to "false" for every draft.
                    msgToSend.removeAttrib("COPY");
                    wmap.addParameter(WMAPCommand.PARAM_PRIORITY,
                            msgToSend.removeAttrib("PRI"));
                    wmap.addParameter(WMAPCommand.PARAM_RECEIPT,
                            msgToSend.removeAttrib("RECPT"));
                    wmap.addParameter(WMAPCommand.PARAM_TZ,
                            msgToSend.removeAttrib("TZ"));
                    wmap.addParameter(WMAPCommand.PARAM_SMTP, "false");
                    // The Drafts folder is used unless the page already set a PARAM_DRAFT
                    // attribute, which getAllAttribs then carries instead.
                    if (msgToSend.getAttrib(WMAPCommand.PARAM_DRAFT) == null) {
                        wmap.addParameter(WMAPCommand.PARAM_DRAFT, "Drafts");
                    }
                    wmap.addParameters(msgToSend.getAllAttribs());
                    try {
                        WMAPCommand.WMAPResponse resp = wmap.send_with_retry(3);// max 3
                                                                                // tries
                        if (resp.getAppletErrorValue() != null) {
                            setError(resp.getAppletErrorValue());
                            iResult = SMIMEAppletAPI.FAILED;
                        } else if (resp.getErrorCode() != 0) {
                            setError(resp);
                            iResult = SMIMEAppletAPI.FAILED;
                        }
                        // The UID is read even after an error response; any value other than -1 is
                        // stored with setLastUID.
                        int nuid = resp.getUID();
                        if (nuid != -1) {
                            setLastUID(nuid);
                        }
                    } catch (Exception exp) {
                        AppletLogger.log(exp);
                        setError(ERR_HTTP_ERROR);
                        iResult = SMIMEAppletAPI.FAILED;
                    }
                }
            } else {
                setError(ERR_INVALID_MSGID);
            }
        } else {
            setError(ERR_INVALID_SENDMETHOD);
        }
        return iResult;
    }

    /**
     * Sets the applet to decode and process a new message. The applet will
     * automatically decode the message verify signatures and decrypt messages.
     *
     * @param msgUrl
     *            The URL to the message file.
     * @return ID of the SMIME message.
     */
    @Override
    public String setMessageData(String msgUrl) {
        AppletLogger.logEntry("SMIMEAppletCard.setMessageData");
        AppletLogger.log("setMessageData " + msgUrl);
        resetError();
        String sMsgID = null;
        InputStream msgStream = null;
        try {
            try {
                // The string is only parsed here to tell a URL from an attachment reference; the
                // SmimeMessage constructor below receives the string itself.
                new URL(msgUrl);
            } catch (MalformedURLException exp) {
                // bad Url could mean the attachment was actually passed.
                if (msgUrl.endsWith(".eml") && msgUrl.indexOf("_") > 0) {
                    // An attached message is named as its parent message ID, an underscore and the
                    // attachment name: "abc_fwd.eml" gives parent "abc" and attachment "fwd.eml".
                    // The split is at the first underscore, so the attachment name may contain
                    // more of them. A string that is neither a URL nor of this form falls through
                    // with msgStream null.
                    StringTokenizer toks = new StringTokenizer(msgUrl, "_");
                    sMsgID = toks.nextToken().trim();
                    SmimeMessage msgParent = (SmimeMessage) m_mapMsgs
                            .get(sMsgID);
                    if (msgParent == null) {
                        // An unknown parent, or a parent without that attachment, rethrows the
                        // MalformedURLException, which the outer catch reports as
                        // ERR_READ_ERROR_URL.
                        throw exp;
                    }
                    File fileMsg = msgParent.getAttachment(msgUrl
                            .substring(msgUrl.indexOf("_") + 1));
                    if (fileMsg == null) {
                        throw exp;
                    }
                    // copyFile reads the parent's stored attachment into a byte array, and the new
                    // message is parsed from that array.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    msgParent.copyFile(fileMsg, out);
                    msgStream = new ByteArrayInputStream(out.toByteArray());
                }
            }
            // The decoded message always gets a fresh ID; the parent ID found above only serves to
            // locate the file.
            RandomGUID guid = new RandomGUID();
            sMsgID = guid.toString();
            SmimeMessage msg = msgStream != null ? new SmimeMessage(msgStream,
                    getSMTPSession(), sMsgID) : new SmimeMessage(msgUrl,
                    getSMTPSession(), sMsgID);
            // The message is registered before decode runs, so when decoding fails the returned ID
            // still names an entry that the page must release with releaseMessage.
            m_mapMsgs.put(sMsgID, msg);
            // decode decrypts, checks signatures and extracts attachments in one pass. Its boolean
            // result is ignored here; plain unsigned mail leaves FLAG_DECODED unset.
            decode(msg);
        } catch (MalformedURLException exp) {
            AppletLogger.log(exp);
            setError(ERR_READ_ERROR_URL, exp);
        } catch (UnsupportedEncodingException exp) {
            AppletLogger.log(exp);
            setError(ERR_ENCODING_ERROR_IO, exp);
        } catch (IOException exp) {
            AppletLogger.log(exp);
            setError(ERR_READ_ERROR_IO, exp);
        } catch (MessagingException exp) {
            AppletLogger.log(exp);
            setError(ERR_READ_ERROR_MIME, exp);
        } catch (OutOfMemoryError memerror) {
            AppletLogger.log(memerror);
            setError(ERR_READ_MEMORY_ERROR);
            System.gc();
        } catch (Exception exp) {
            AppletLogger.log(exp);
            setError(ERR_DECODE_ERROR, exp);
        }
        AppletLogger.logExit("SMIMEAppletCard.setMessageData");
        return sMsgID;
    }

    /**
     * Returns a delimited list of the attachments added to the current message.
     * This list can be used to access the attachments.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return Delimited list of attachments.
     */
    @Override
    public String getAttachmentList(String strMessageID) {
        AppletLogger.logEntry("SMIMEAppletCard.getAttachmentList");
        resetError();

        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        String sResult = "";
        if (msg != null) {
            sResult = msg.getAttachmentList();
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.getAttachmentList");
        return sResult;
    }

    /**
     * Returns the number of attachments added to the current message.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return Total number of attachments on the message.
     */
    @Override
    public int getAttachmentCount(String strMessageID) {
        AppletLogger.logEntry("SMIMEAppletCard.getAttachmentCount");
        resetError();

        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        int nResult = 0;
        if (msg != null) {
            nResult = msg.getAttachmentCount();
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.getAttachmentCount");
        return nResult;
    }

    /**
     * Returns the attachment URI.
     * 
     * @param messageID
     *            message id.
     * @param fileHashCode
     *            the file hash code to be used to access the attachment.
     * @return the URL to a specric attachment.
     */
    @Override
    public String getAttachmentURI(String messageID, int fileHashCode) {
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(messageID);
        if (msg == null) {
            setError(ERR_INVALID_MSGID);
            return null;
        }
        return msg.getAttachmentURI(fileHashCode);
    }

    /**
     * Returns the current TO recipients list.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return A list of TO recipients.
     */
    @Override
    public String getTo(String strMessageID) {
        return getRecipients(strMessageID, SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);
    }

    /**
     * Returns the current CC recipients list.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return A list of CC recipients.
     */
    @Override
    public String getCc(String strMessageID) {
        return getRecipients(strMessageID, SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC);
    }

    /**
     * Returns the current BCC recipients list.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return A list of BCC recipients.
     */
    @Override
    public String getBcc(String strMessageID) {
        return getRecipients(strMessageID, SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC);
    }

    /**
     * Returns the message sender.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return The sender address, or null if not set.
     */
    @Override
    public String getFrom(String strMessageID) {
        resetError();
        String sAddress = null;
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            if (msg.getFrom() != null) {
                sAddress = msg.getFrom().toString();
            }
        } else {
            setError(ERR_INVALID_MSGID);
        }
        return sAddress;
    }

    /**
     * Returns the message subject.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return The subject of the message.
     */
    @Override
    public String getSubject(String strMessageID) {
        resetError();
        String sSubject = "";
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            sSubject = msg.getSubject();
        } else {
            setError(ERR_INVALID_MSGID);
        }
        return sSubject;
    }

    /**
     * Return header information for the message.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return Message header.
     */
    @Override
    public String getHeader(String strMessageID) {
        resetError();
        String sHeader = "";
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            sHeader = msg.getHeader();
        } else {
            setError(ERR_INVALID_MSGID);
        }
        return sHeader;
    }

    /**
     * Returns the message body text.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return Message body text.
     */
    @Override
    public String getMessageBody(String strMessageID) {
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        String sBody = "";
        if (msg != null) {
            sBody = msg.getMessageBodyText();
        } else {
            setError(ERR_INVALID_MSGID);
        }
        return sBody;
    }

    /**
     * Returns the signing and encryption certificates of a message.
     * 
     * @return JSON string with certificate information
     */
    @Override
    public String getMessageSmimeCerts(String messageId) {
        StringBuffer sb = new StringBuffer();
        String errCode = "0";
        String errMsg = "";
        try {
            // An unknown ID makes msg null and the next line throws. That, like any other
            // Throwable here, is reported as errorCode "-1" with the throwable's message instead
            // of an exception.
            SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(messageId);
            // Both certificates are recorded during decoding, the signing one by verify and the
            // decryption one by decodeEnvoloped. Either may be null and is then written as the
            // string "null".
            X509Certificate signingCert = msg.getSigningCert();
            X509Certificate encryptionCert = msg.getDecryptionCert();

            sb.append("{");

            sb.append("\"signingCert\": ");
            if (signingCert != null) {
                appendCertificate(sb, signingCert);
            } else {
                sb.append("\"null\"");
            }

            sb.append(",");
            sb.append("\"encryptionCert\": ");
            if (encryptionCert != null) {
                appendCertificate(sb, encryptionCert);
            } else {
                sb.append("\"null\"");
            }

            sb.append("}");
        } catch (Throwable t) {
            errCode = "-1";
            errMsg = t.getMessage();
        }

        return packResult(sb.toString(), errCode, errMsg);
    }

    /**
     * Wraps a result into the object the page parses. The two error fields are quoted while result
     * is inserted as raw JSON: packResult("{}", "0", "") gives {"errorCode": "0","errorMessage":
     * "","result": {}}.
     */
    private String packResult(String result, String errCode, String errMsg) {
        StringBuffer r = new StringBuffer();

        r.append("{");
        r.append("\"errorCode\": \"");
        r.append(errCode);
        r.append("\",");

        r.append("\"errorMessage\": \"");
        r.append(errMsg);
        r.append("\",");

        r.append("\"result\": ");
        r.append(result);
        r.append("}");
        return r.toString();
    }

    /**
     * Appends one certificate as a JSON object of string fields. The key identifiers are Base64 of
     * the DER extension octets from getExtensionValue, and "cert" holds Base64 of the to-be-signed
     * part from getTBSCertificate rather than the full encoding.
     */
    private void appendCertificate(StringBuffer sb, X509Certificate cert) {

        sb.append("{");
        sb.append("\"version\": \"");
        sb.append(String.valueOf(cert.getVersion()));
        sb.append("\",");

        sb.append("\"secrialNumber\": \"");
        sb.append(cert.getSerialNumber().toString());
        sb.append("\",");

        sb.append("\"signatureAlgorithm\": \"");
        sb.append(cert.getSigAlgName());
        sb.append("\",");

        sb.append("\"issuer\": \"");
        sb.append(cert.getIssuerDN().toString());
        sb.append("\",");

        sb.append("\"validFrom\": \"");
        sb.append(cert.getNotBefore().toString());
        sb.append("\",");

        sb.append("\"validTo\": \"");
        sb.append(cert.getNotAfter().toString());
        sb.append("\",");

        sb.append("\"subject\": \"");
        sb.append(cert.getSubjectDN().toString());
        sb.append("\",");

        sb.append("\"subjectAlternativeName\": \"");
        try {
            Iterator i = cert.getSubjectAlternativeNames().iterator();
            if (i.hasNext()) {
                // Each entry from getSubjectAlternativeNames is a list of a type code and a value.
                // Index 1 is the value of the first entry; any further names are left out.
                sb.append(((List) i.next()).get(1));
            }
        } catch (CertificateParsingException ex) {
            AppletLogger.log(ex);
            sb.append("\"ERROR\"");
        }
        sb.append("\",");

        // authority key identifier extension
        sb.append("\"authorityKeyIdentifier\": \"");
        sb.append(Base64.encode(cert.getExtensionValue("2.5.29.35")));
        sb.append("\",");

        // subject key identifier extension
        sb.append("\"subjectKeyIdentifier\": \"");
        sb.append(Base64.encode(cert.getExtensionValue("2.5.29.14")));
        sb.append("\",");

        sb.append("\"keyUsage\": \"");
        sb.append(constructKeyUsageString(cert.getKeyUsage()));
        sb.append("\",");

        sb.append("\"cert\": \"");
        try {
            sb.append(Base64.encode(cert.getTBSCertificate()) + "\"");
        } catch (CertificateEncodingException ex) {
            AppletLogger.log("SMIMEAppletCard: " + ex);

        }

        sb.append("}");

    }

    /**
     * Turns the boolean array from getKeyUsage into names joined by ", ", in the fixed order of
     * the checks below and indexed by the Cert constants. A certificate allowing only digital
     * signature and key encipherment yields "digitalSignature, keyEncipherment".
     */
    private String constructKeyUsageString(boolean[] keyUsage) {
        StringBuffer sb = new StringBuffer();
        if (keyUsage[Cert.DIGITAL_SIGNATURE]) {
            appendWithSeparator(sb, ",", "digitalSignature");
        }
        if (keyUsage[Cert.NONREPUDIATION]) {
            appendWithSeparator(sb, ",", "nonRepudiation");
        }
        if (keyUsage[Cert.KEY_ENCIPHERMENT]) {
            appendWithSeparator(sb, ",", "keyEncipherment");
        }
        if (keyUsage[Cert.DATA_ENCIPHERMENT]) {
            appendWithSeparator(sb, ",", "dataEncipherment");
        }
        if (keyUsage[Cert.KEY_AGREEMENT]) {
            appendWithSeparator(sb, ",", "keyAgreement");
        }
        if (keyUsage[Cert.KEY_CERT_SIGN]) {
            appendWithSeparator(sb, ",", "keyCertSign");
        }
        if (keyUsage[Cert.CRL_SIGN]) {
            appendWithSeparator(sb, ",", "cRLSign");
        }
        if (keyUsage[Cert.ENCIPHER_ONLY]) {
            appendWithSeparator(sb, ",", "encipherOnly");
        }
        if (keyUsage[Cert.DECIPHER_ONLY]) {
            appendWithSeparator(sb, ",", "decipherOnly");
        }
        return sb.toString();
    }

    /**
     * Puts the separator and a space before every item but the first; into an empty buffer the
     * item goes in alone.
     */
    private void appendWithSeparator(StringBuffer sb, String separator,
            String toAppend) {
        if (sb.length() > 0) {
            sb.append(separator + " ");
        }
        sb.append(toAppend);
    }

    /**
     * Returns if the current message is PKCS7 signed.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return true if the message is signed.
     */
    @Override
    public boolean isMessageSigned(String strMessageID) {
        AppletLogger.log("Is Message signed " + getMsgFlag(strMessageID, SmimeMessage.FLAG_SIGNED));
        // FLAG_SIGNED is set by decodeSigned only when verifySignature is true for the message, so
        // without that setting this reports false even for signed mail.
        return getMsgFlag(strMessageID, SmimeMessage.FLAG_SIGNED);
    }

    /**
     * Returns if the current message is PKCS7 encrypted.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return true if the message is encrypted.
     */
    @Override
    public boolean isMessageEncrypted(String strMessageID) {
        return getMsgFlag(strMessageID, SmimeMessage.FLAG_ENCRYPTED);
    }

    /**
     * Returns the signature verification status. If a message is not signed
     * then there is no verification to be made so isSignatureVerified will
     * return false.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return true if the message signature is verified.
     */
    @Override
    public boolean isSignatureVerified(String strMessageID) {
        // FLAG_SIGNATUREVERIFIED is set by verify only when every signer's signature checks out.
        return getMsgFlag(strMessageID, SmimeMessage.FLAG_SIGNATUREVERIFIED);
    }

    /**
     * Releases the message memory.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return true if the message released.
     */
    @Override
    public boolean releaseMessage(String strMessageID) {
        AppletLogger.logEntry("SMIMEAppletCard.releaseMessage");
        resetError();
        boolean bRemoved = false;
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            // destroy runs before the entry is removed; afterwards every method treats the ID as
            // unknown.
            msg.destroy();
            m_mapMsgs.remove(strMessageID);
            bRemoved = true;
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.releaseMessage");
        return bRemoved;
    }

    /**
     * Sets the time zone, copy, receipt and priority WMAP parameters of the
     * message.
     */
    @Override
    public void setWMAPParameters(String strMessageID, float tzoffset,
            String copy, String receipt, String priority) {
        AppletLogger.logEntry("SMIMEAppletCard.setWMAPParameters");
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            // These keys are the ones send and saveDraft read back through removeAttrib; TZ is
            // stored boxed as a Float.
            msg.setAttrib("TZ", new Float(tzoffset));
            msg.setAttrib("COPY", copy);
            msg.setAttrib("RECPT", receipt);
            msg.setAttrib("PRI", priority);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.setWMAPParameters");
    }

    /**
     * Adds a WMAP parameter to the message.
     */
    @Override
    public void addWMAPParameter(String strMessageID, String sParam,
            String sValue) {
        AppletLogger.logEntry("SMIMEAppletCard.addWMAPParameter");
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            // Stored as a message attribute; send and saveDraft hand every attribute still present
            // to the gateway through addParameters(getAllAttribs()).
            msg.setAttrib(sParam, sValue);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.addWMAPParameter");
    }

    /**
     * Check the certificates on the signing key and encryption certificate.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return One of the verification constants
     */
    @Override
    public int isCertificateVerified(String strMessageID) {
        AppletLogger.logEntry("SMIMEAppletCard.isCertificateVerified");
        resetError();
        // Unsigned, unencrypted messages need no check and return SUCCESS here. An unknown ID also
        // ends here, because both flag lookups then return false and record ERR_INVALID_MSGID.
        if (!isMessageSigned(strMessageID) && !isMessageEncrypted(strMessageID)) {
            return SMIMEAppletAPI.SUCCESS;
        }
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        int iValue = 0;
        if (msg != null) {
            iValue = msg.getCertVerificationState();
            // Only a pending state runs verifyCertificates, so repeated calls return the stored
            // outcome until setVerificationOptions sets TOBE_VERIFIED again.
            if (iValue == SMIMEAppletAPI.TOBE_VERIFIED) {
                iValue = verifyCertificates(msg);
            }
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.isCertificateVerified");
        return iValue;
    }

    /**
     * Returns a delimited list of email adresses that don't have valid S/MIME
     * certificates.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return A delimited list of email addresses with invalid certificates.
     */
    @Override
    public String getInvalidRecipientList(String strMessageID) {
        AppletLogger.logEntry("SMIMEAppletCard.getInvalidRecipientList");
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        String sInvalid = "";
        if (msg != null) {
            sInvalid = msg.getInvalidRecipientList(false);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.getInvalidRecipientList");
        return sInvalid;
    }

    /**
     * Adds either a single recipient or delimited list of recipients to the
     * message list. Addresses that cannot be added are returned.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param list
     *            A single email address or a delimited list of email addresses.
     * @param type
     *            TO, CC or BCC.
     * @return A delimited list of the email addresses that were not added.
     */
    @Override
    public String addRecipientList(String strMessageID, String list, int type) {
        AppletLogger.logEntry("SMIMEAppletCard.addRecipientList");
        AppletLogger.log("Recipient type 1=TO, 2=CC, 3=BCC: " + Integer.toString(type));
        AppletLogger.log("Recipient list: " + list);
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        String sInvalid = "";
        if (msg != null) {
            // Only ';' separates addresses, and a list without one is passed whole and untrimmed.
            // For "a@x; bad; b@y" each token is trimmed and added, and the result is "bad" if
            // addRecipient rejects it.
            if (list.indexOf(";") >= 0) {
                StringBuffer bufInvalid = new StringBuffer();
                StringTokenizer tokens = new StringTokenizer(list, ";");
                while (tokens.hasMoreTokens()) {
                    String sAddress = tokens.nextToken().trim();
                    if (!msg.addRecipient(sAddress, type)) {
                        if (bufInvalid.length() > 0) {
                            bufInvalid.append(";");
                        }
                        bufInvalid.append(sAddress);
                    }
                }
                sInvalid = bufInvalid.toString();
            } else {
                if (!msg.addRecipient(list, type)) {
                    sInvalid = list;
                }
            }
            if (sInvalid.length() > 0) {
                // One generic error is recorded for the whole list; the returned string names the
                // rejected addresses.
                setError(ERR_INVALID_EMAILADDRESS);
            }
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.addRecipientList");
        return sInvalid;
    }

    /**
     * Removes an attachment from the current message attachment list.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param index
     *            The index of the attachment to be removed, starting from 0.
     * @see #getAttachmentList
     */
    @Override
    public void removeAttachment(String strMessageID, int index) {
        AppletLogger.logEntry("SMIMEAppletCard.removeAttachment");
        resetError();

        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            msg.removeAttachment(index);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.removeAttachment");

    }

    @Override
    public void removeAttachmentN(String messageID, int fileHashCode) {
        AppletLogger.logEntry("SMIMEAppletCard.removeAttachmentN");
        resetError();

        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(messageID);
        if (msg != null) {
            msg.removeAttachmentN(fileHashCode);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.removeAttachmentN");
    }

    /**
     * Adds a MIME header line to the message.
     * 
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param strHeader
     *            header line
     */
    @Override
    public void addMimeHeader(String strMessageID, String strHeader) {
        AppletLogger.logEntry("SMIMEAppletCard.addMimeHeader");
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            msg.addMimeHeader(strHeader);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.addMimeHeader");
    }

    /**
     * Adds a file to the attachment list of the message.
     * 
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param strFilename
     *            Full path to a file.
     * @return An integer code that identifies the attachment added, or 0 if
     *         it could not be added.
     */
    @Override
    public int addAttachment(String strMessageID, String strFilename) {
        AppletLogger.logEntry("SMIMEAppletCard.addAttachment");
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg == null) {
            setError(ERR_INVALID_MSGID);
            return 0;
        }
        try {
            AttachmentEntity entity = msg.addAttachment(strFilename,
                    maxPostSize, maxMessageSize);
            AppletLogger.logExit("SMIMEAppletCard.addAttachment");
            // The entity key is returned as the attachment's identifier; every failure path
            // returns 0 instead.
            return entity.getKey();
        } catch (AttachmentException e) {
            switch (e.getCode()) {
            case AttachmentException.FILE_NOT_EXIST:
                setError(ERR_NONEXISTENT_FILE);
                break;
            case AttachmentException.FILE_CANNOT_READ:
                setError(ERR_CANNOT_READ_FILE);
                break;
            case AttachmentException.FILE_OVER_MAX_POSTSIZE:
                setError(ERR_OVER_MAX_POST_SIZE);
                break;
            case AttachmentException.FILE_OVER_MAX_MSGSIZE:
                setError(ERR_OVER_MAX_MESSAGE_SIZE);
                break;
            case AttachmentException.FILE_ALREADY_ATTACHED:
                setError(ERR_FILE_ALREADY_ATTACHED);
                break;
            default:
                AppletLogger
                        .log("Unprocessed exception from addAttachment");
                AppletLogger.log(e);
                break;
            }
        }
        AppletLogger.logExit("SMIMEAppletCard.addAttachment");
        return 0;
    }

    /**
     * Returns the size of an attachment from the parsed message object.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param strAttachment
     *            Attachment obtained from the getAttachments() call.
     * @return the attachment size, or -1L if the message is not found.
     */
    @Override
    public long getAttachmentSize(String strMessageID, String strAttachment) {
        AppletLogger.logEntry("SMIMEAppletCard.getAttachmentSize");
        resetError();
        long lSize = -1L;
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            lSize = msg.getAttachmentSize(strAttachment);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.getAttachmentSize");
        return lSize;
    }

    /**
     * Returns an attachment type.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param strAttachment
     *            Attachment obtained from the getAttachments() call.
     * @return the attachment type, or an empty string if the message is not
     *         found.
     */
    @Override
    public String getAttachmentType(String strMessageID, String strAttachment) {
        AppletLogger.logEntry("SMIMEAppletCard.getAttachmentType");
        String contentType = "";
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            contentType = msg.getAttachmentType(strAttachment);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.getAttachmentType");
        return contentType;
    }

    /**
     * Removes a single or delimited list of recipients.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param recipientList
     *            A delimited list of email addresses.
     */
    @Override
    public void removeRecipientList(String strMessageID, String recipientList) {
        AppletLogger.logEntry("SMIMEAppletCard.removeRecipientList");
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            // Same splitting as addRecipientList: tokens split on ';' are trimmed, and a single
            // address is passed exactly as given.
            if (recipientList.indexOf(";") >= 0) {
                StringTokenizer tokens = new StringTokenizer(recipientList,
                        ";");
                while (tokens.hasMoreTokens()) {
                    msg.removeRecipient(tokens.nextToken().trim());
                }
            } else {
                msg.removeRecipient(recipientList);
            }
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.removeRecipientList");
    }

    /**
     * Sets the digest algorithim used for signing.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param strAlg
     *            - MD5 or SHA1
     * @return return true if the algorithm was accepted.
     */
    @Override
    public boolean setDigestAlg(String strMessageID, String strAlg) {
        AppletLogger.logEntry("SMIMEAppletCard.setDigestAlg");
        resetError();
        boolean bOK = false;

        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            bOK = msg.setDigestAlg(strAlg);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.setDigestAlg");
        return bOK;
    }

    /**
     * Initialises the configurable settings of the applet from the owner's
     * parameters.
     */
    @Override
    public void init() {
        // When this class runs as the applet itself there is no separate owner, so getOwner must
        // return this for the parameter reads below.
        if (m_owner == null) {
            m_owner = this;
        }
        super.init();
        // A parameter absent from the page comes back null, which setAppletParameter refuses, so
        // the field keeps its current value.
        setAppletParameter("crypt.forsender", getOwner().getParameter(
                "crypt.forsender"));
        setAppletParameter("card.admin", getOwner()
                .getParameter("card.admin"));
        setAppletParameter("card.libpath", getOwner().getParameter(
                "card.libpath"));
        setAppletParameter("card.tokenpath", getOwner().getParameter(
                "card.tokenpath"));
        setAppletParameter("card.htmllogin", getOwner().getParameter(
                "card.htmllogin"));
        // Clears whatever error the parameter calls left, so the page starts with no error
        // recorded.
        resetError();
    }

    /**
     * Sets an applet parameter. Parameters not handled here are passed to the
     * base class.
     *
     * @param sParam
     *            This value can be one of these strings:
     * @code card.admin class name of the CardAdmin delegate
     * @code crypt.forsender set to "true" to also encrypt the message for the
     *       sender
     * @code card.libpath path to the card library
     * @code card.tokenpath path to the token
     * @code card.htmllogin set to "true" to ask for the PIN through the owner
     *       page instead of a dialog
     * 
     * @param sValue
     *            Value assigned to the parameter
     * @return return true is the setting was successfully set
     */
    @Override
    public boolean setAppletParameter(String sParam, String sValue) {
        AppletLogger.logEntry("SMIMEAppletCard.setAppletParameter");
        boolean bOK = false;
        resetError();
        // The WMAP session ID is masked in the log; every other value is logged as given.
        AppletLogger.log("Set Applet param " + sParam + " = "
                + ("wmap.sid".equalsIgnoreCase(sParam) ? "****" : sValue));
        // A null value is refused before any name is checked, so it returns false even for names
        // the base class handles.
        if (sValue != null) {
            if ("card.admin".equalsIgnoreCase(sParam)) {
                m_sCardAdminClass = sValue;
                AppletLogger.log("Card Admin = " + m_sCardAdminClass);
                bOK = true;
            } else if ("crypt.forsender".equalsIgnoreCase(sParam)) {
                // Boolean.valueOf is true only for "true" in any letter case; any other string,
                // such as "yes", turns the option off.
                m_bCryptForSender = Boolean.valueOf(sValue).booleanValue();
                AppletLogger.log("Encrypt for sender = " + m_bCryptForSender);
                bOK = true;
            } else if ("card.libpath".equalsIgnoreCase(sParam)) {
                m_cardLibPath = sValue;
                bOK = true;
            } else if ("card.tokenpath".equalsIgnoreCase(sParam)) {
                m_FedTokenPath = sValue;
                bOK = true;
            } else if ("card.htmllogin".equalsIgnoreCase(sParam)) {
                m_bHTMLlogin = Boolean.valueOf(sValue).booleanValue();
                bOK = true;
            } else {
                // Names not handled here go to the base class, whose answer becomes the result.
                bOK = super.setAppletParameter(sParam, sValue);
            }
        }
        AppletLogger.logExit("SMIMEAppletCard.setAppletParameter");
        return bOK;
    }

    @Override
    protected Applet getOwner() {
        return m_owner;
    }

    @Override
    public void start() {
        resetError();
    }

    @Override
    public void stop() {
        // The token is shut down only if one was opened; a CardException from shutdown is logged
        // and not reported to the page.
        if (fedToken != null) {
            try {
                fedToken.shutdown();
            } catch (CardException e) {
                AppletLogger.log("Error in shuting down crypto token: " + e);
            }
        }
        resetError();
    }

    @Override
    public void destroy() {
        resetError();
    }

    @Override
    public X509CertWrapper[] getSignCertificates(String sEmail) {
        resetError();
        // The list is read from the token once and cached, so the sEmail of the first successful
        // call decides the filtering until m_arrCerts is cleared; later calls with another address
        // get the same array. A CardException leaves the cache null, so the next call tries again.
        if (m_arrCerts == null) {
            try {
                X509Certificate[] arrCerts = getFedToken()
                        .getUserCertificates();
                // Keeps certificates with both digital signature and non-repudiation whose e-mail
                // matches sEmail; a null sEmail keeps every such certificate.
                m_arrCerts = filterSigningCerts(sEmail, arrCerts, null);
            } catch (CardException exp) {
                AppletLogger.log(exp);
                setError(ERR_CARD_ERROR);
            }
        }
        return m_arrCerts;
    }

    /**
     * Unlike getSignCertificates, this reads the token on every call and caches nothing. It
     * returns null after a CardException, otherwise the certificates with key encipherment whose
     * e-mail matches.
     */
    private X509CertWrapper[] getEncryptionCertificates(String email) {
        resetError();

        X509CertWrapper[] encryptionCerts = null;
        try {
            X509Certificate[] x509Certs = getFedToken().getUserCertificates();
            encryptionCerts = filterEncryptionCerts(email, x509Certs, null);
        } catch (CardException exp) {
            AppletLogger.log(exp);
            setError(ERR_CARD_ERROR);
        }

        return encryptionCerts;

    }

    @Override
    public String setSignCertificate(int idxCert, String sEmail) {
        AppletLogger.logEntry("SMIMEAppletCard.setSignCertificate");
        resetError();
        String sCertID = "";
        X509CertWrapper[] arrWrappers = getSignCertificates(sEmail);
        if (arrWrappers != null) {
            // idxCert indexes the cached list from getSignCertificates, so the page must use the
            // order that call returned; only the upper bound is checked.
            if (idxCert < arrWrappers.length) {
                X509Certificate cert = arrWrappers[idxCert].getCert();
                String sIssuer = cert.getIssuerDN().getName();
                BigInteger serial = cert.getSerialNumber();
                // The ID is the issuer DN, '|', and the serial in hex, for example "CN=Test CA|ff"
                // for serial 255; the String overload parses this form back.
                sCertID = toCertID(sIssuer, serial);
                AppletLogger.log("Selected cert " + sCertID + " "
                        + cert.getSubjectDN().getName());
                try {
                    // The issuer string is re-encoded through X500Principal, and getCertificate
                    // later matches that encoded name. The ID string is returned even when the
                    // provider lookup below fails.
                    m_preferredCert = new IssuerAndSerialNumber(X500Name
                            .getInstance(new X500Principal(sIssuer).getEncoded()), serial);
                    m_preferredProvider = getFedToken().getProviderName(cert);
                } catch (CardException exp) {
                    AppletLogger.log(exp);
                    setError(ERR_CARD_ERROR, exp);
                }
            } else {
                setError(ERR_INVALID_CERT_INDEX);
            }
        }
        AppletLogger.logExit("SMIMEAppletCard.setSignCertificate: String");
        return sCertID;
    }

    @Override
    public boolean setSignCertificate(String idCert, String sProvider) {
        AppletLogger.logEntry("SMIMEAppletCard.setSignCertificate");
        resetError();
        X509Certificate certSign = null;
        // fromCertID sits outside the try, so a non-hex serial or an unparsable issuer in idCert
        // reaches the caller as a runtime exception; a string without exactly two '|'-separated
        // parts only records ERR_INVALID_ISSUER_SERIAL.
        IssuerAndSerialNumber certID = fromCertID(idCert);
        if (certID != null) {
            try {
                certSign = getCertificate(certID, getFedToken(), sProvider);
                if (certSign != null) {
                    // The preference changes only when the token holds the certificate; otherwise
                    // the previous choice stays.
                    m_preferredCert = certID;
                    m_preferredProvider = sProvider;
                }
            } catch (CardException exp) {
                AppletLogger.log(exp);
                setError(ERR_CARD_ERROR, exp);
            } catch (IOException exp) {
                AppletLogger.log(exp);
                setError(ERR_INVALID_ISSUER_SERIAL, exp);
            } catch (Exception exp) {
                // Any other exception is only logged and ends in a false result.
                AppletLogger.log(exp);
            }
        } else {
            setError(ERR_INVALID_ISSUER_SERIAL);
        }
        AppletLogger.logExit("SMIMEAppletCard.setSignCertificate: boolean");
        return certSign != null;
    }

    @Override
    public String getCertificateProvider() {
        return m_preferredProvider;
    }

    /**
     * Sets the crypto token configuration and loads the token.
     *
     * @param sConfig
     *            token configuration string
     * @return true if the token was loaded
     */
    @Override
    public boolean setTokenConfiguration(String sConfig) {
        resetError();
        boolean bLoaded = false;
        // A null or empty configuration changes nothing and returns false.
        if (sConfig != null && sConfig.length() > 0) {
            m_sCardCfg = sConfig;
            // Dropping the token and the cached certificates makes getFedToken open a reader for
            // the new configuration right away, so the result tells whether it loads.
            fedToken = null;
            m_arrCerts = null;
            try {
                bLoaded = getFedToken() != null;
            } catch (CardException exp) {
                AppletLogger.log(exp);
                // A CardException whose message mentions a failed DLL load becomes
                // ERR_DLL_LOAD_ERROR; every other one becomes ERR_CARD_ERROR.
                if (exp.getMessage().indexOf("DLL Load failed") >= 0) {
                    setError(ERR_DLL_LOAD_ERROR, exp);
                } else {
                    setError(ERR_CARD_ERROR, exp);
                }
            }
        }
        return bLoaded;
    }

    /**
     * Sets the verification options.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @param iOption
     *            One of the VERIFY options provided; 0 clears all options.
     * @param bSet
     *            Set value of the option.
     */
    @Override
    public void setVerificationOptions(String strMessageID, int iOption,
            boolean bSet) {
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            switch (iOption) {
            // VERIFY_NONE clears all six check flags and ignores bSet.
            case SMIMEAppletAPI.VERIFY_NONE:
                msg.setFlag(SmimeMessage.FLAG_CRL_CHECK_SIGNINGCERT, false);
                msg.setFlag(SmimeMessage.FLAG_CRL_CHECK_RECIPIENTCERT, false);
                msg.setFlag(SmimeMessage.FLAG_CRL_CHECK_DECRYPTIONCERT, false);
                msg.setFlag(SmimeMessage.FLAG_VERIFY_SIGNINGCERT, false);
                msg.setFlag(SmimeMessage.FLAG_VERIFY_RECIPIENTCERT, false);
                msg.setFlag(SmimeMessage.FLAG_VERIFY_DECRYPTIONCERT, false);
                break;
            case SMIMEAppletAPI.CRL_CHECK_SIGNINGCERT:
                msg.setFlag(SmimeMessage.FLAG_CRL_CHECK_SIGNINGCERT, bSet);
                break;
            case SMIMEAppletAPI.CRL_CHECK_RECIPIENTCERT:
                msg.setFlag(SmimeMessage.FLAG_CRL_CHECK_RECIPIENTCERT, bSet);
                break;
            case SMIMEAppletAPI.CRL_CHECK_DECRYPTIONCERT:
                msg.setFlag(SmimeMessage.FLAG_CRL_CHECK_DECRYPTIONCERT, bSet);
                break;
            case SMIMEAppletAPI.VERIFY_SIGNINGCERT:
                msg.setFlag(SmimeMessage.FLAG_VERIFY_SIGNINGCERT, bSet);
                break;
            case SMIMEAppletAPI.VERIFY_RECIPIENTCERT:
                msg.setFlag(SmimeMessage.FLAG_VERIFY_RECIPIENTCERT, bSet);
                break;
            case SMIMEAppletAPI.VERIFY_DECRYPTIONCERT:
                msg.setFlag(SmimeMessage.FLAG_VERIFY_DECRYPTIONCERT, bSet);
                break;
            default:
                setError(ERR_INVALID_VERIFY_OPTION);
                break;
            }
            // Every call, an invalid option included, sets the state back to TOBE_VERIFIED, so the
            // next isCertificateVerified runs the checks again with the new flags.
            msg.setCertVerificationState(SMIMEAppletAPI.TOBE_VERIFIED);
        } else {
            setError(ERR_INVALID_MSGID);
        }
    }

    /**
     * Gets a delimited list of integers representing the certificate validity
     * codes of each recipient.
     *
     * @param strMessageID
     *            ID of the SMIME message returned by initMessage().
     * @return return the list of error integers.
     */
    @Override
    public String getInvalidRecipientListErrors(String strMessageID) {
        AppletLogger.logEntry("SMIMEAppletCard.getInvalidRecipientListErrors");
        resetError();
        String sList = "";
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            sList = msg.getInvalidRecipientList(true);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.getInvalidRecipientListErrors");
        return sList;
    }

    @Override
    public String getUnhandledMimePartsListErrors(String strMessageID) {
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(strMessageID);
        if (msg != null) {
            return msg.getUnhandledMimePartsMessage();
        } else {
            setError(ERR_INVALID_MSGID);
        }
        return null;
    }

    protected void setError(WMAPCommand.WMAPResponse resp) {
        AppletLogger.logEntry("SMIMEAppletCard.setError");
        // Three gateway error codes map to ERR_WMAP_FILE_TOLARGE, ERR_WMAP_SESSIONTIMOUT and
        // ERR_WMAP_MSG_TOLARGE; any other code becomes ERR_WMAP_UNKNOWN with the gateway's error
        // text.
        switch (resp.getErrorCode()) {
        case 27:
            setError(ERR_WMAP_FILE_TOLARGE);
            break;
        case 646858:
            setError(ERR_WMAP_SESSIONTIMOUT);
            break;
        case 646957:
            setError(ERR_WMAP_MSG_TOLARGE);
            break;
        default:
            setError(ERR_WMAP_UNKNOWN, resp.getErrorText());
            break;
        }
        AppletLogger.logExit("SMIMEAppletCard.setError");
    }

    /**
     * Shared lookup behind the is* flag queries: false both when the flag is clear and when the ID
     * is unknown, the latter also recording ERR_INVALID_MSGID.
     */
    private boolean getMsgFlag(String sMsgID, int iFlag) {
        AppletLogger.logEntry("SMIMEAppletCard.getMsgFlag");
        resetError();
        boolean bFlag = false;
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(sMsgID);
        if (msg != null) {
            bFlag = msg.hasFlag(iFlag);
        } else {
            setError(ERR_INVALID_MSGID);
        }
        AppletLogger.logExit("SMIMEAppletCard.getMsgFlag");
        return bFlag;
    }

    /**
     * Returns the addresses of one recipient type as an escaped ';' list built by toString, or ""
     * with ERR_INVALID_MSGID for an unknown ID.
     */
    private String getRecipients(String sMsgID, int iType) {
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(sMsgID);
        String sAddress = "";
        if (msg != null) {
            sAddress = toString(msg.getRecipients(iType));
        } else {
            setError(ERR_INVALID_MSGID);
        }
        return sAddress;
    }

    /**
     * Joins addresses with ';' and decodes RFC 2047 encoded words so display names read as text;
     * an address that cannot be decoded is kept in its raw form. The array must not be null.
     */
    private String toString(Address[] arrAddr) {
        StringBuffer buffer = new StringBuffer();

        for (int idx = 0; idx < arrAddr.length; idx++) {
            if (buffer.length() > 0) {
                buffer.append(";");
            }
            if (arrAddr[idx] instanceof InternetAddress) {
                InternetAddress rfc822Addr = (InternetAddress) arrAddr[idx];
                try {
                    buffer.append(MimeUtility
                            .decodeText(rfc822Addr.toString()));
                } catch (UnsupportedEncodingException e) {
                    AppletLogger.logEntry("Cannot decode recipient "
                            + rfc822Addr.toString() + "Exception: "
                            + e.toString());
                    buffer.append(rfc822Addr.toString());
                }
            } else {
                try {
                    buffer.append(MimeUtility
                            .decodeText(arrAddr[idx].toString()));
                } catch (UnsupportedEncodingException e) {
                    AppletLogger.logEntry("Cannot decode recipient "
                            + arrAddr[idx].toString() + "Exception: "
                            + e.toString());
                    buffer.append(arrAddr[idx].toString());
                }
            }
        }
        // escape XML entities in the address list
        String ret = buffer.toString();
        // '&' is replaced first so the ampersands of the entities added later are not escaped
        // again: "a&b <x@y>" becomes "a&amp;b &lt;x@y&gt;".
        ret = ret.replaceAll("\\&", "&amp;");
        ret = ret.replaceAll("\\<", "&lt;");
        ret = ret.replaceAll("\\>", "&gt;");
        ret = ret.replaceAll("\\\"", "&quot;");
        return ret;
    }

    /**
     * Dispatches on the type chosen with setMessageType. The result is a MimeBodyPart or
     * MimeMultipart, or null when the type is unknown or a builder could not go ahead, with the
     * reason left in the message state or the recorded error.
     */
    private Object generateMessage(SmimeMessage msgToSend) throws Exception {
        Object mimePart = null;

        switch (msgToSend.getMessageType()) {
        case SMIMEAppletAPI.MSG_TYPE_MIMEONLY:
            mimePart = createMessage(msgToSend);
            break;
        case SMIMEAppletAPI.MSG_TYPE_SIGNONLY:
            mimePart = createSignedMessage(msgToSend);
            break;
        case SMIMEAppletAPI.MSG_TYPE_SIGNENCRYPT:
            mimePart = createSignedEncryptedMessage(msgToSend);
            break;
        case SMIMEAppletAPI.MSG_TYPE_ENCRYPTONLY:
            mimePart = createEncryptedMessage(msgToSend);
            break;
        default:
            break;
        }
        return mimePart;
    }

    private int estimateSignedSize(SmimeMessage msgToSend) {
        return 0;
    }

    /**
     * Builds a multipart/signed body whose signature is computed on the token through CardCrypto.
     * Returns null when no single signing certificate is found or the certificate fails
     * verification, leaving the reason in the message state and the error.
     */
    private MimeMultipart createSignedMessage(SmimeMessage msgToSend)
            throws Exception {
        AppletLogger.logEntry("SMIMEAppletCard.createSignedMessage");
        FedToken card = getFedToken();

        X509Certificate certSign = null;
        MimeMultipart mmSigned = null;
        // A certificate chosen with setSignCertificate wins; otherwise the token must hold exactly
        // one signing certificate for the From address. Two matches give SIGNING_CERT_TOOMANY,
        // none gives SIGNING_CERT_NOTFOUND, and in both cases no signature is made.
        if (m_preferredCert != null) {
            certSign = getCertificate(m_preferredCert, card,
                    m_preferredProvider);
        } else {
            X509CertWrapper[] arrCerts = getSignCertificates((msgToSend
                    .getFrom()).toString());
            if (arrCerts != null && arrCerts.length == 1) {
                certSign = arrCerts[0].getCert();
            } else {
                msgToSend.setCertVerificationState(arrCerts != null && arrCerts.length > 1 ? SMIMEAppletAPI.SIGNING_CERT_TOOMANY : SMIMEAppletAPI.SIGNING_CERT_NOTFOUND);
            }
        }
        if (certSign != null) {
            Cert certiaCert = new Cert(certSign);
            Address fromAddress = msgToSend.getFrom();
            String rfc822FromAddress = null;
            Address senderAddress = msgToSend.getSender();
            String rfc822SenderAddress = null;

            // verifyCertificate receives the bare addresses for its e-mail check, whose mismatch
            // result maps to SIGNING_CERT_MISMATCH; Sender is optional and stays null when the
            // message has none.
            if (fromAddress instanceof InternetAddress) {
                rfc822FromAddress = ((InternetAddress) fromAddress)
                        .getAddress();
            } else {
                rfc822FromAddress = fromAddress.toString();
            }

            if (senderAddress != null) {
                if (senderAddress instanceof InternetAddress) {
                    rfc822SenderAddress = ((InternetAddress) senderAddress)
                            .getAddress();
                } else {
                    rfc822SenderAddress = senderAddress.toString();
                }
            }

            // The check uses the current time and the per-message flags from
            // setVerificationOptions.
            int iVerify = verifyCertificate(certiaCert,
                    msgToSend.hasFlag(SmimeMessage.FLAG_VERIFY_SIGNINGCERT),
                    msgToSend.hasFlag(SmimeMessage.FLAG_CRL_CHECK_SIGNINGCERT),
                    rfc822FromAddress, rfc822SenderAddress, Calendar
                            .getInstance().getTime());
            msgToSend.setCertVerificationState(
                    getVerificationState(iVerify, CERT_SIGNER));
            // NOT_VERIFIED, which getVerificationState turns into TOBE_VERIFIED, still allows
            // signing; any other result stops here with ERR_SIGN_CERT_VERIFY.
            if (iVerify == CertVerification.VERIFIED || iVerify == CertVerification.NOT_VERIFIED) {
                ArrayList certList = new ArrayList();
                certList.add(certSign);
                // add encryption cert to the certs collection in order to allow
                // other e-mail clients to validate this certificate.
                X509CertWrapper[] encryptionCerts = getEncryptionCertificates((msgToSend
                        .getFrom()).toString());
                // Only the first encryption certificate for the address is added, and none when
                // the token has none; signing goes ahead either way.
                if (encryptionCerts != null && encryptionCerts.length >= 1) {
                    certList.add(encryptionCerts[0].getCert());
                }
                // The collected certificates are embedded in the signed data through a Bouncy
                // Castle collection store.
                CertStore certsAndcrls = CertStore.getInstance("Collection",
                        new CollectionCertStoreParameters(certList), "BC");
                SMIMECapabilityVector caps = new SMIMECapabilityVector();

                // The capabilities are a signed attribute listing the ciphers this sender accepts,
                // in order of preference.
                caps.addCapability(SMIMECapability.dES_EDE3_CBC);
                caps.addCapability(SMIMECapability.rC2_CBC, 128);
                caps.addCapability(SMIMECapability.dES_CBC);

                ASN1EncodableVector signedAttrs = new ASN1EncodableVector();

                signedAttrs.add(new SMIMECapabilitiesAttribute(caps));
                Principal issuer = certSign.getIssuerDN();
                X500Name issuerName = X500Name.getInstance(new X500Principal(issuer.toString()).getEncoded());
                // The encryption key preference attribute is built from the signing certificate's
                // issuer and serial.
                IssuerAndSerialNumber issAndSer = new IssuerAndSerialNumber(
                        issuerName, certSign.getSerialNumber());
                signedAttrs.add(new SMIMEEncryptionKeyPreferenceAttribute(
                        issAndSer));
                SMIMESignedActionGenerator gen = new SMIMESignedActionGenerator();
                AttributeTable attributeTable = new AttributeTable(signedAttrs);

                // CardCrypto bound to the token performs the private-key operation; the attribute
                // table above is signed with the content, and the digest comes from setDigestAlg.
                gen.addSigner(certSign, msgToSend.getDigestAlg(),
                        attributeTable, null, new CardCrypto(certSign, card));

                gen.addCertificatesAndCRLs(certsAndcrls);

                Object part = createMessage(msgToSend);
                // The generator signs a single body part, so a multipart body is first wrapped in
                // one.
                if (part instanceof MimeMultipart) {
                    MimeBodyPart partWrapper = new MimeBodyPart();
                    partWrapper.setContent((MimeMultipart) part);
                    part = partWrapper;
                }
                mmSigned = gen.generate((MimeBodyPart) part, null);
            } else {
                setError(ERR_SIGN_CERT_VERIFY);
            }
        } else if (m_preferredCert != null || msgToSend.getCertVerificationState() != SMIMEAppletAPI.SIGNING_CERT_TOOMANY) {
            setError(ERR_NO_SIGN_CERT);
            msgToSend.setCertVerificationState(SMIMEAppletAPI.SIGNING_CERT_NOTFOUND);
        }
        AppletLogger.logExit("SMIMEAppletCard.createSignedMessage");
        return mmSigned;
    }

    private int estimateSignedEncryptedSize(SmimeMessage msgToSend) {
        return 0;
    }

    private MimeBodyPart createSignedEncryptedMessage(SmimeMessage msgToSend)
            throws Exception {
        AppletLogger.logEntry("SMIMEAppletCard.createSignedEncryptedMessage");
        MimeBodyPart encryptedBody = null;
        try {
            // Signs first and then envelopes the whole signed multipart, so the signature ends up
            // inside the encryption. A null from signing skips encryption and returns null.
            MimeMultipart signedPart = createSignedMessage(msgToSend);
            if (signedPart != null) {
                SMIMEEnvelopedGeneratorJCE gen = new SMIMEEnvelopedGeneratorJCE();
                if (initEncrypter(msgToSend, gen)) {
                    MimeBodyPart partWrapper = new MimeBodyPart();
                    partWrapper.setContent(signedPart);
                    encryptedBody = gen.generate(partWrapper,
                            "1.2.840.113549.3.7", "BC");
                }
            }
        } catch (Exception exp) {
            AppletLogger.log(exp);
            // Logged and rethrown so that send reports it as ERR_MIME_ERROR.
            throw exp;
        }
        AppletLogger.logExit("SMIMEAppletCard.createSignedEncryptedMessage");
        return encryptedBody;
    }

    private int estimateEncryptedSize(SmimeMessage msgToSend,
            int nUnencryptedSize) throws Exception {
        AppletLogger.logEntry("SMIMEAppletCard.estimateEncryptedSize");
        int nSize = 0;
        SMIMEEnvelopedGeneratorJCE gen = new SMIMEEnvelopedGeneratorJCE();
        if (initEncrypter(msgToSend, gen)) {
            nSize = gen.estimateEncodedSize(nUnencryptedSize,
                    "1.2.840.113549.3.7", "BC");
        }
        AppletLogger.logExit("SMIMEAppletCard.estimateEncryptedSize");
        return nSize;
    }

    private MimeBodyPart createEncryptedMessage(SmimeMessage msgToSend)
            throws Exception {

        AppletLogger.logEntry("SMIMEAppletCard.createEncryptedMessage");
        MimeBodyPart encryptedBody = null;
        SMIMEEnvelopedGeneratorJCE gen = new SMIMEEnvelopedGeneratorJCE();
        // Recipient certificates are collected first; if any is absent or fails its check, nothing
        // is built and null is returned.
        if (initEncrypter(msgToSend, gen)) {
            Object part = createMessage(msgToSend);
            if (part instanceof MimeMultipart) {
                MimeBodyPart partWrapper = new MimeBodyPart();
                partWrapper.setContent((MimeMultipart) part);
                part = partWrapper;
            }

            encryptedBody = gen.generate((MimeBodyPart) part,
                    "1.2.840.113549.3.7", "BC");
        }
        AppletLogger.logExit("SMIMEAppletCard.createEncryptedMessage");
        return encryptedBody;
    }

    /**
     * Adds recipient certificates to gen: the sender's own for drafts or when crypt.forsender is
     * set, and each To, Cc and Bcc address for non-drafts. Each address needs exactly one
     * certificate from lookupCert with key encipherment that passes verifyCertificate; any failure
     * makes it return false, with per-address states recorded on the message.
     */
    private boolean initEncrypter(SmimeMessage msgToSend,
            SMIMEEnvelopedGeneratorJCE gen) throws AddressException,
            CertificateException {
        AppletLogger.logEntry("SMIMEAppletCard.initEncrypter");
        boolean bOK = true;
        int iVerify = 0;
        // get senders domain based on e-mail address
        Address addrfrom = msgToSend.getFrom();
        String senderDomain = null;
        if (addrfrom instanceof InternetAddress) {
            InternetAddress inetAddress = (InternetAddress) addrfrom;
            String senderEmail = inetAddress.getAddress();
            // The From address must contain '@'; element 1 of the split is the text after the
            // first '@'. senderDomain and recipientDomain are only written to the log.
            senderDomain = senderEmail.split("@")[1];
        } else {
            // strip a trailing '>' from the domain
            senderDomain = addrfrom.toString().split("@")[1];
            int domainLength = senderDomain.length();
            if (domainLength > 0
                    && '>' == senderDomain.charAt(domainLength - 1)) {
                senderDomain = senderDomain.substring(0, domainLength - 1);
            }
        }

        // Drafts are always enveloped for the sender; a real send adds the sender only when
        // crypt.forsender is true.
        if (msgToSend.hasFlag(SmimeMessage.FLAG_DRAFT)
                || m_bCryptForSender) {
            AppletLogger.log("Encrypt for sender");
            addrfrom = msgToSend.getFrom();
            X509Certificate[] certs = lookupCert(addrfrom.toString());
            X509CertWrapper[] wrappers = null;
            if (certs != null) {
                // With bKeyEncrypt true, filterCerts keeps certificates whose key usage includes
                // key encipherment and whose e-mail matches; "LDAP" is stored as their provider
                // name.
                wrappers = filterCerts(addrfrom.toString(), certs,
                        false, true, "LDAP");
            }
            // Exactly one certificate is required; zero or several leave the sender out and fail
            // with RECIPIENT_CERT_NOTFOUND or RECIPIENT_CERT_TOOMANY.
            if (wrappers != null && wrappers.length == 1) {
                try {
                    Cert certiaCert = new Cert(wrappers[0].getCert());
                    // don't check from or sender
                    iVerify = verifyCertificate(certiaCert, msgToSend
                            .hasFlag(SmimeMessage.FLAG_VERIFY_RECIPIENTCERT), msgToSend
                            .hasFlag(SmimeMessage.FLAG_CRL_CHECK_RECIPIENTCERT),
                            null, null, Calendar.getInstance().getTime());
                    // Verified or unchecked certificates become key-transport recipients; any
                    // other result records the sender's state and ERR_RECIPIENT_CERT_VERIFY.
                    if (iVerify == CertVerification.VERIFIED || iVerify == CertVerification.NOT_VERIFIED) {
                        gen.addKeyTransRecipient(wrappers[0].getCert());
                    } else {
                        msgToSend
                                .setFromCertState(getVerificationState(iVerify,
                                        CERT_RECIPIENT));
                        setError(ERR_RECIPIENT_CERT_VERIFY);
                        bOK = false;
                    }
                    msgToSend.setCertVerificationState(getVerificationState(
                            iVerify, CERT_RECIPIENT));
                } catch (Exception exp) {
                    AppletLogger.log(exp);
                    setError(-422, "Failed to verify " + exp.getMessage());
                    msgToSend.setCertVerificationState(SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_ERROR);
                    msgToSend.setFromCertState(3);
                    bOK = false;
                }
            } else {
                AppletLogger.log("!!Failed during sender cert find!!"
                        + addrfrom.toString());
                if (wrappers != null && wrappers.length > 1) {
                    AppletLogger.log("!! number of certs found="
                            + wrappers.length);
                    msgToSend
                            .setFromCertState(SMIMEAppletAPI.RECIPIENT_CERT_TOOMANY);
                    msgToSend
                            .setCertVerificationState(SMIMEAppletAPI.RECIPIENT_CERT_TOOMANY);
                } else {
                    msgToSend.setFromCertState(SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND);
                    msgToSend
                            .setCertVerificationState(SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND);
                }
                bOK = false;
            }
        }
        // Recipients are looked up only for a real send and only if the sender step succeeded. The
        // loop does not stop at a failure, so every address gets its own state for
        // getInvalidRecipientList and getInvalidRecipientListErrors.
        if (!(msgToSend.hasFlag(SmimeMessage.FLAG_DRAFT)) && bOK) {
            Address[] arrTo = msgToSend
                    .getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);
            Address[] arrCC = msgToSend
                    .getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC);
            Address[] arrBCC = msgToSend
                    .getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC);

            // idxType + 1 turns the array index into the recipient type 1, 2 or 3 (TO, CC, BCC)
            // passed to setRecipientCertState.
            Address[][] types = { arrTo, arrCC, arrBCC };

            for (int idxType = 0; idxType < types.length; idxType++) {
                for (int idx = 0; idx < types[idxType].length; idx++) {
                    String sEmailAddress = types[idxType][idx].toString();
                    // check to see if recipient's e-mail address contains '+'
                    // ( SharedFolder )
                    int idxPlus = sEmailAddress.indexOf("+");
                    if (idxPlus >= 0) {
                        AppletLogger.log("!!Found shared folder!!"
                                + sEmailAddress);
                        // drop the '+' suffix of the local part
                        int idxAt = sEmailAddress.indexOf("@");
                        String sDomainPart = sEmailAddress.substring(idxAt);
                        sEmailAddress = sEmailAddress.substring(0, idxPlus) + sDomainPart;
                    }
                    String recipientDomain = getDomainFromAddress(sEmailAddress);
                    X509Certificate[] certs = null;
                    AppletLogger.log("Sender Domain: " + senderDomain + "; Recipient Domain: " + recipientDomain);
                    certs = lookupCert(sEmailAddress);

                    X509CertWrapper[] wrappers = null;
                    if (certs != null) {
                        wrappers = filterCerts(sEmailAddress, certs,
                                false, true, "LDAP");
                    }
                    if (wrappers != null && wrappers.length == 1) {
                        AppletLogger.log("!!Found recipient cert!!"
                                + sEmailAddress);
                        X509Certificate cert = wrappers[0]
                                .getCert();
                        try {
                            // The certificate is rebuilt from its DER encoding for the verifier.
                            Cert certiaCert = new Cert(cert.getEncoded());
                            iVerify = verifyCertificate(certiaCert, msgToSend
                                    .hasFlag(SmimeMessage.FLAG_VERIFY_RECIPIENTCERT),
                                    msgToSend.hasFlag(SmimeMessage.FLAG_CRL_CHECK_RECIPIENTCERT), null,
                                    null, Calendar.getInstance().getTime());

                            // The per-address state is recorded for every address that reaches
                            // verification, successful ones included.
                            msgToSend.setRecipientCertState(
                                    types[idxType][idx], idxType + 1,
                                    getVerificationState(iVerify, CERT_RECIPIENT));
                            if (iVerify == CertVerification.VERIFIED
                                    || iVerify == CertVerification.NOT_VERIFIED) {
                                gen.addKeyTransRecipient(cert);
                            } else {

                                msgToSend
                                        .setCertVerificationState(getVerificationState(
                                                iVerify, CERT_RECIPIENT));
                                setError(ERR_RECIPIENT_CERT_VERIFY);
                                bOK = false;
                            }
                        } catch (Exception exp) {
                            AppletLogger.log(exp);
                            setError(-422,
                                    "Failed to verify " + exp.getMessage());
                            msgToSend
                                    .setCertVerificationState(SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_ERROR);
                            msgToSend
                                    .setRecipientCertState(
                                            types[idxType][idx],
                                            idxType + 1,
                                            3);
                            bOK = false;
                        }
                    } else {
                        AppletLogger
                                .log("!!Failed during recipient cert find!!"
                                        + sEmailAddress);
                        if (wrappers != null && wrappers.length > 1) {
                            // multiple certificates found;
                            AppletLogger.log("!! number of certs found="
                                    + wrappers.length);
                            msgToSend.setRecipientCertState(types[idxType][idx],
                                    idxType + 1,
                                    SMIMEAppletAPI.RECIPIENT_CERT_TOOMANY);
                            msgToSend
                                    .setCertVerificationState(SMIMEAppletAPI.RECIPIENT_CERT_TOOMANY);
                        } else {
                            msgToSend.setRecipientCertState(types[idxType][idx],
                                    idxType + 1, SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND);
                            msgToSend
                                    .setCertVerificationState(SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND);
                        }
                        bOK = false;
                    }
                }
            }
        }
        if (bOK) {
            msgToSend.setCertVerificationState(iVerify);
        }
        AppletLogger.logExit("SMIMEAppletCard.initEncrypter");
        return bOK;
    }

    private String getDomainFromAddress(String emailAddress) {
        int beginIndex = emailAddress.indexOf("@");
        if (beginIndex == -1) {
            return null;
        }
        return emailAddress.substring(beginIndex + 1, emailAddress.length());
    }

    /**
     * Returns the message's MIME parts as one object: a MimeMultipart when there are several, the
     * single part otherwise. The list must hold at least one part, since get(0) on an empty list
     * throws.
     */
    private Object createMessage(SmimeMessage msgToSend)
            throws MessagingException, IOException {
        AppletLogger.logEntry("SMIMEAppletCard.createMessage");
        Object part = null;
        List list = msgToSend.getMimeParts();
        if (list.size() > 1) {
            MimeMultipart mpWrap = new MimeMultipart();
            for (int idx = 0; idx < list.size(); idx++) {
                mpWrap.addBodyPart((MimeBodyPart) list.get(idx));
            }
            part = mpWrap;
        } else {
            part = (MimePart) list.get(0);
        }
        AppletLogger.logExit("SMIMEAppletCard.createMessage");
        return part;
    }

    /**
     * Opens the token on first use and caches it; with no configuration set it returns null.
     * registerCardAdmin runs before getToken, so the admin is in place while the token is being
     * opened.
     */
    private FedToken getFedToken() throws CardException {
        if (fedToken == null && m_sCardCfg != null) {
            FedReader reader = new FedReader(m_sCardCfg);
            if (m_sCardAdminClass != null) {
                CardAdmin delegate = getCardAdminDelegate(m_sCardAdminClass);
                m_cardAdmin = new DelegatedCardAdmin(delegate);
            } else {
                m_cardAdmin = new DelegatedCardAdmin();
            }
            reader.registerCardAdmin(m_cardAdmin);
            fedToken = (FedToken) reader.getToken();
            if (fedToken.isValid()) {
                AppletLogger.log("Valid Token present");
            }
        }
        return fedToken;
    }

    /**
     * Loads the class named by card.admin through this class's loader, or through Class.forName
     * when that loader is null, and creates it with its public no-argument constructor; access,
     * lookup and construction failures become CardException.
     */
    private CardAdmin getCardAdminDelegate(String sAdmin) throws CardException {
        try {
            ClassLoader cl = this.getClass().getClassLoader();
            Class clazz;
            if (cl == null) {
                clazz = Class.forName(sAdmin);
            } else {
                clazz = cl.loadClass(sAdmin);
            }
            return (CardAdmin) clazz.newInstance();
        } catch (IllegalAccessException exp) {
            throw new CardException("CardAdmin class not public " + sAdmin, exp);
        } catch (ClassNotFoundException exp) {
            throw new CardException("CardAdmin class not found " + sAdmin, exp);
        } catch (InstantiationException exp) {
            throw new CardException(
                    "CardAdmin class could not be constructed " + sAdmin, exp);
        }
    }

    /**
     * Finds the token certificate with this issuer and serial, restricted to sProvider when it is
     * non-empty. The first match is returned; no match records ERR_NO_SIGN_CERT and returns null.
     */
    private X509Certificate getCertificate(
            IssuerAndSerialNumber issAndSerial, FedToken card, String sProvider)
            throws IOException, CardException {
        X509Certificate found = null;
        X509CertSelector selector = new X509CertSelector();
        // The selector compares the DER-encoded issuer name and the serial value.
        selector.setIssuer(issAndSerial.getName().getEncoded());
        selector.setSerialNumber(issAndSerial.getSerialNumber().getValue());
        X509Certificate[] certs = null;
        if (sProvider != null && sProvider.length() > 0) {
            certs = card.getUserCertificates(selector, sProvider);
        } else {
            certs = card.getUserCertificates(selector);
        }
        if (certs != null && certs.length >= 1) {
            found = certs[0];
        } else {
            setError(ERR_NO_SIGN_CERT);
        }
        return found;
    }

    private String stripQuotedStrings(String s) {
        String result = "";
        boolean instring = false;
        for (int n = 0; n < s.length(); n++) {
            if (s.charAt(n) == '"') {
                instring = !instring;
            }
            else if (!instring) {
                result += s.charAt(n);
            }
        }
        return result;
    }

    private String getProperEmail( String email)
    {
        if( email.indexOf('<') == -1)
            return email;
        return email.substring( email.indexOf('<')+1, email.indexOf('>'));
    }

    private String getOnlyEmail( String email)
    {
        // strip away display name
        email = stripQuotedStrings( email);
        String[] stripDisplayName = email.split( ",");
        String strOnlyEmail = "";
        for ( int n = 0; n < stripDisplayName.length; n++)
        {
            strOnlyEmail += getProperEmail( stripDisplayName[n]) + (n != stripDisplayName.length-1 ? ";" : "");
        }

        return strOnlyEmail;
    }

    /**
     * Matches when the address reduced by getOnlyEmail equals, ignoring case, the certificate's
     * RFC 822 alternative name, or its subject EMAILADDRESS or E value when there is no such name.
     * A list of several addresses is joined with ';' and so never equals one certificate's
     * address.
     */
    private boolean hasEmail(X509Certificate cert, String email)
            throws CertificateParsingException {
        String sMail = X509CertWrapper.getSubjectAltName(cert, X509CertWrapper.ALT_NAME_RFC822NAME);
        if (sMail == null || sMail.length() == 0) {
            sMail = X509CertWrapper.getSubjectDNValue(cert, "EMAILADDRESS|E");
        }
        return getOnlyEmail(email).equalsIgnoreCase(sMail);
    }

    private X509Certificate getCertificate(String email, FedToken card)
            throws CardException, CertificateParsingException {
        AppletLogger.log("Looking for cerdentials for " + email);
        X509Certificate[] certs = card.getUserCertificates();
        X509Certificate found = null;
        for (int idx = 0; idx < certs.length; idx++) {
            X509Certificate cert = certs[idx];

            if (hasEmail(cert, email)) {
                found = cert;
            }
            if (found != null) {
                break;
            }
        }
        return found;
    }

    /**
     * Copies each header of newContent onto message, replacing headers of the same name, after
     * removing Content-Disposition; the caller sets the body itself with setDataHandler or
     * setContent.
     */
    private void replaceMessageContent(MimeMessage message, Part newContent)
            throws Exception {
        AppletLogger.logEntry("SMIMEAppletCard.replaceMessageContent");
        Enumeration headers = newContent.getAllHeaders();
        message.removeHeader("Content-Disposition");
        while (headers.hasMoreElements()) {
            Header header = (Header) headers.nextElement();
            message.setHeader(header.getName(), header.getValue());
        }
        AppletLogger.logExit("SMIMEAppletCard.replaceMessageContent");
    }

    /**
     * Top-level decoding: runs at most once per message because of FLAG_DECODED, marks enveloped
     * messages as encrypted, walks the structure through decode(Part, ...) and, for an enveloped
     * message, swaps in the decrypted headers and body. Returns FLAG_DECODED, which only the
     * signed and enveloped paths set.
     */
    private boolean decode(SmimeMessage msgData) throws Exception {
        AppletLogger.logEntry("SMIMEAppletCard.decode");

        if (msgData.hasFlag(SmimeMessage.FLAG_DECODED)) {
            AppletLogger.logExit("SMIMEAppletCard.decode");
            return true;
        }
        MimeMessage msg = msgData.getMimeMessage();
        AppletLogger.log(msg.getContentType());
        if (isEnvelopedData(msg.getContentType())) {
            msgData.setFlag(SmimeMessage.FLAG_ENCRYPTED);
            AppletLogger.log("Decrypt enveloped message");
        }
        Part decodedPart = decode(msg, msgData);

        // The content type is still the incoming one here, since the headers are replaced only
        // inside this branch.
        if (isEnvelopedData(msg.getContentType())) {
            replaceMessageContent(msg, decodedPart);
            AppletLogger.log("replaceMessageContent called: explicit setDataHandler!!!!!!!!!!!!!!!!");
            // Setting the data handler replaces the encrypted body with the decrypted part's
            // content, under the headers just copied.
            msg.setDataHandler(decodedPart.getDataHandler());
        }

        // saveChanges recomputes the message headers from its new content.
        msg.saveChanges();
        AppletLogger.logExit("SMIMEAppletCard.decode");

        return msgData.hasFlag(SmimeMessage.FLAG_DECODED);
    }

    /**
     * Handles a multipart/signed or opaque signed part: records the signed data for later
     * certificate checks, runs the signed content back through decode and verifies the signatures.
     * The signed level is raised for the whole call so nested decode calls do not rewrite signed
     * parts.
     */
    private void decodeSigned(Part signedContent, SmimeMessage msgData)
            throws MessagingException, IOException, MessagingException,
            NoSuchAlgorithmException, CMSException, CertStoreException,
            SMIMEException, NoSuchProviderException,
            CertificateExpiredException, CertificateNotYetValidException {
        AppletLogger.logEntry("SMIMEAppletCard.decodeSigned");

        msgData.increaseSignedLevel();
        AppletLogger.log("Decode signed part");
        // Both FLAG_SIGNED and the final verify depend on verifySignature for this message.
        if (msgData.verifySignature()) {
            msgData.setFlag(SmimeMessage.FLAG_SIGNED);
        }

        SMIMESigned signed = null;
        InputStream sigIn = null;
        // locate the signature part and build the signed content
        if (signedContent.getContent() instanceof MimeMultipart) {
            MimeMultipart mpart = (MimeMultipart) signedContent.getContent();

            for (int i = 0; i < mpart.getCount(); i++) {
                BodyPart bp = mpart.getBodyPart(i);
                String fullType = bp.getContentType();
                String type = null;
                // Parameters after ';' are dropped so "application/pkcs7-signature;
                // name=smime.p7s" compares as the bare type.
                if (fullType.indexOf(";") > 0)
                    type = fullType.substring(0, fullType.indexOf(";"));
                else
                    type = fullType;
                String disp = bp.getDisposition();

                if (type != null
                        && disp != null
                        && (type.toLowerCase().equals(
                                "application/x-pkcs7-signature") || type
                                .toLowerCase().equals(
                                        "application/pkcs7-signature"))
                        && disp.toLowerCase().equals("attachment")) {
                    // Only a signature part with attachment disposition is taken; without one, the
                    // whole signed part's stream is opened instead. This stream is only closed
                    // below; SMIMESigned reads the signature from the multipart itself.
                    sigIn = bp.getInputStream();
                }
            }
            if (sigIn == null) {
                sigIn = signedContent.getInputStream();
            }

            signed = new SMIMESigned((MimeMultipart) signedContent.getContent());
        } else {
            signed = new SMIMESigned(signedContent);
            sigIn = signedContent.getInputStream();
        }

        if (msgData.verifySignature()) {
            msgData.setSigned(signed);
        }

        // the signed body, which may itself carry mime headers
        MimeBodyPart content = signed.getContent();

        // String content goes straight into the body text; a multipart is decoded part by part
        // while the signed level is still raised.
        Object cont = content.getContent();
        if (cont instanceof String) {
            msgData.addToMessageBodyText((String) cont,
                    content.getContentType());
        } else if (cont instanceof Multipart) {
            Multipart mp = (Multipart) cont;
            int count = mp.getCount();
            for (int i = 0; i < count; i++) {
                decode(mp.getBodyPart(i), msgData);
            }
        } else {
            AppletLogger.log("in signed decode: unprocessed object cont");
        }
        AppletLogger.log("Status:");
        if (sigIn != null) {
            sigIn.close();
            sigIn = null;
        }
        // verify runs after the content was walked and sets FLAG_SIGNATUREVERIFIED only when every
        // signer checks out.
        if (msgData.verifySignature()) {
            verify(signed, msgData);
        }

        // FLAG_DECODED is set and the level drop pairs with increaseSignedLevel at the top,
        // closing the signed scope.
        msgData.setFlag(SmimeMessage.FLAG_DECODED);
        msgData.decreaseSignedLevel();
        AppletLogger.logExit("SMIMEAppletCard.decodeSigned");
    }

    /**
     * Decrypts an enveloped part with a token key: the first recipient entry whose ID matches a
     * token certificate is used, that certificate is recorded as the decryption certificate, and
     * the decrypted body is decoded recursively and returned. With no match the input part is
     * returned, DECRYPTION_CERT_NOTFOUND is set and ERR_DECODE_CERT recorded.
     */
    private Part decodeEnvoloped(Part envelopedPart, SmimeMessage msgData)
            throws MessagingException, IOException, MessagingException,
            NoSuchAlgorithmException, CMSException, CertStoreException,
            SMIMEException, NoSuchProviderException,
            CertificateExpiredException, CertificateNotYetValidException {
        AppletLogger.logEntry("SMIMEAppletCard.decodeEnvoloped");
        Part decryptedPart = envelopedPart;

        AppletLogger.log("Decrypt envoloped part");
        if (!(envelopedPart instanceof MimePart)) {
            throw new MessagingException("Envoloped Part is not MimePart");
        }
        SMIMEEnvelopedCardActor envelopedActor = new SMIMEEnvelopedCardActor(
                (MimePart) envelopedPart);

        RecipientInformationStore recipients = envelopedActor.getRecipientInfos();
        RecipientInformation recipient = null;
        X509Certificate cert = null;
        // A recipient whose lookup throws CardException is skipped, and the loop stops at the
        // first match.
        for (Iterator it = recipients.getRecipients().iterator(); it.hasNext();) {
            RecipientInformation recip = (RecipientInformation) it.next();
            try {
                // find a certificate on the token matching this recipient
                X509Certificate[] matchingCerts = getFedToken()
                        .getUserCertificates(recip.getRID());
                if (matchingCerts != null && matchingCerts.length > 0) {
                    cert = matchingCerts[0];
                    recipient = recip;
                    msgData.setDecryptionCert(cert);
                    break;
                }
            } catch (CardException e) {
                AppletLogger.log("Error getting encryption cert for" + recip + e);
            }
        }

        if (recipient != null) {
            try {
                // The recipient entries from SMIMEEnvelopedCardActor are cast to PrivateKeyActor,
                // and the CardCrypto listener is attached before getContent, which receives a null
                // key.
                CardCrypto listener = new CardCrypto(cert, getFedToken());
                ((PrivateKeyActor) recipient)
                        .addPrivateKeyActionListener(listener);
            } catch (CardException e) {
                AppletLogger.log("Failed to create CardCrypto");
                setError(ERR_DECODE_CERT);
            }

            byte[] arrDecrypted = recipient.getContent(null, "BC");
            // SMIMEUtil.toMimeBodyPart parses the decrypted bytes as a MIME body part, which may
            // itself be signed and is handled by the recursive decode.
            MimeBodyPart mimeBodyPart = SMIMEUtil.toMimeBodyPart(arrDecrypted);
            decryptedPart = decode(mimeBodyPart, msgData);
            msgData.setFlag(SmimeMessage.FLAG_DECODED);
        } else {
            msgData.setCertVerificationState(SMIMEAppletAPI.DECRYPTION_CERT_NOTFOUND);
            AppletLogger.log("Failed to find recipient info for cert");
            setError(ERR_DECODE_CERT);
        }

        AppletLogger.logExit("SMIMEAppletCard.decodeEnvoloped");
        return decryptedPart;
    }

    /**
     * Recursive dispatcher on one part's MIME type: text is appended to the body and may also be
     * saved, containers recurse, signed and enveloped S/MIME parts go to their handlers, attached
     * messages get an HTML header block, and other parts are saved when they have a file name or
     * are reported as unhandled. Returns the part to use in place of the input, which differs only
     * for enveloped content.
     */
    private Part decode(Part part, SmimeMessage msgData)
            throws MessagingException, IOException, MessagingException,
            NoSuchAlgorithmException, CMSException, CertStoreException,
            SMIMEException, NoSuchProviderException,
            CertificateExpiredException, CertificateNotYetValidException {
        AppletLogger.logEntry("SMIMEAppletCard.decode");
        Part decodedPart = part;

        if (part.isMimeType("text/plain") || part.isMimeType("text/html")) {
            String disposition = part.getDisposition();
            // Text with attachment disposition is stored as a file only; inline or undisposed text
            // is shown in the body and also stored when it has a file name.
            if ((disposition != null)
                    && (disposition.equalsIgnoreCase("attachment"))) {
                decodeAttachment(part, msgData);
            } else if ((disposition != null)
                    && (disposition.equalsIgnoreCase("inline"))) {
                String fileName = part.getFileName();
                if (fileName != null) {
                    decodeAttachment(part, msgData);
                }
                // This is handling the display of the text.
                msgData.addToMessageBodyText((String) part.getContent(),
                        part.getContentType());
            } else {
                // body
                String fileName = part.getFileName();
                if (fileName != null) {
                    decodeAttachment(part, msgData);
                }
                msgData.addToMessageBodyText((String) part.getContent(),
                        part.getContentType());
            }
        } else if (part.isMimeType("multipart/mixed")
                || part.isMimeType("multipart/related")
                || part.isMimeType("multipart/alternative")) {
            Multipart mp = (Multipart) part.getContent();
            int count = mp.getCount();
            for (int i = 0; i < count; i++) {
                BodyPart bodyPart = mp.getBodyPart(i);
                Part decoded = decode(bodyPart, msgData);
                // A decoded child replaces its predecessor only when it is a BodyPart and the walk
                // is outside signed content; removing and adding at the same index keeps the
                // order.
                if (decoded != null && decoded instanceof BodyPart
                        && msgData.notInSignedContent()) {
                    mp.removeBodyPart(i);
                    mp.addBodyPart((BodyPart) decoded, i);
                }
            }
            if (msgData.notInSignedContent()) {
                // don't want to write over signed material
                part.setContent(mp);
                // The Content-Type header is rewritten from the multipart so it carries the
                // multipart's current boundary.
                part.setHeader("Content-Type", mp.getContentType());
            }
        } else if (part.isMimeType("multipart/signed")
                || part.isMimeType("application/pkcs7-signature")
                || part.isMimeType("application/x-pkcs7-signature")) {
            decodeSigned(part, msgData);
        } else if (part.isMimeType("application/pkcs7-mime")
                || part.isMimeType("application/x-pkcs7-mime")) {
            // The smime-type parameter decides the handler: signed-data is tested before
            // enveloped-data, then signed-receipt. "application/pkcs7-mime;
            // smime-type=enveloped-data" goes to decodeEnvoloped.
            String content_type = part.getContentType();

            if ((isSignedData(content_type))) {
                decodeSigned(part, msgData);
            } else if (isEnvelopedData(content_type)) {
                decodedPart = decodeEnvoloped(part, msgData);
            } else if (isSignedReceipt(content_type)) {
                decodeSigned(part, msgData);

                // The part must carry To, Subject and Date headers; the first value of each goes
                // into the receipt text.
                String[] to = part.getHeader("To");
                String[] sub = part.getHeader("Subject");
                String[] datesent = part.getHeader("Date");

                String receipt = "Your Secure Receipt:" + lineBreak
                        + lineBreak + "To: " + to[0] + lineBreak + "Subject: "
                        + sub[0] + lineBreak + lineBreak + "was sent "
                        + datesent[0];

                msgData.addToMessageBodyText(receipt, "text/html");
            } else {
                msgData.reportUnhandledMimeParts("Cannot process pkcs7: "
                        + content_type, "application/pkcs7-mine");
            }
        } else if (part.isMimeType("message/rfc822")) {
            if (part.getContent() instanceof MimeMessage) {
                // The nesting level is raised while the inner message is decoded and lowered
                // afterwards; addHeaders runs before the inner decode, so its header block is
                // added ahead of the inner message's text.
                msgData.increaseNestingLevel();
                addHeaders(part, msgData);
                MimeMessage mimeMsg = (MimeMessage) part.getContent();
                Part decoded = decode(mimeMsg, msgData);
                if (decoded != null && msgData.notInSignedContent()) {
                    try {
                        // The inner message takes the decoded part's headers and the attachment is
                        // declared again as an 8bit message/rfc822 attachment; any failure is only
                        // logged.
                        replaceMessageContent(mimeMsg, decoded);
                        part.setContent(mimeMsg, "message/rfc822");
                        part.setHeader("Content-Type", "message/rfc822");
                        part.setHeader("Content-Transfer-Encoding", "8bit");
                        part.setHeader("Content-Disposition", "attachment");
                    } catch (Exception e) {
                        AppletLogger.log("Cannot remove envolope because " + e);
                    }
                }
                msgData.decreaseNestingLevel();
            } else {
                msgData.reportUnhandledMimeParts(
                        "MIME content message/rfc822 is not MimeMessage instance",
                        "message/rfc822");
            }
        } else if (part.isMimeType("image/*")) {
            String msg = "image part found: " + part.getContentType();
            String fileName = part.getFileName();
            if (fileName != null) {
                decodeAttachment(part, msgData);
            }
            AppletLogger.log(msg);
        } else {
            // Other types are saved only with attachment or inline disposition and a file name;
            // the rest is listed for getUnhandledMimePartsListErrors.
            String disposition = part.getDisposition();
            if ((disposition != null)
                    && (disposition.equalsIgnoreCase("attachment") || disposition
                            .equalsIgnoreCase("inline"))) {
                String fileName = part.getFileName();
                if (fileName != null) {
                    decodeAttachment(part, msgData);
                } else {
                    msgData.reportUnhandledMimeParts("Cannot handle disposition:"
                            + disposition, "disposition");
                }
            } else {
                msgData.reportUnhandledMimeParts("Cannot handle "
                        + part.getContentType(), "unknown");
            }
        }
        AppletLogger.logExit("SMIMEAppletCard.decode");
        return decodedPart;
    }

    /**
     * Replaces '?', '/', '\' and ':' with '_' and turns a name of "." or ".." into "_" or "__", so
     * the name stays a single path component. "a/b:c?.txt" becomes "a_b_c_.txt".
     */
    private String clearBadCharacters(String fileName) {
        // replace '?' characters and path separators left in file names
        String result = fileName;
        if (result.indexOf('?') >= 0 || result.indexOf('/') >= 0
                || result.indexOf('\\') >= 0 || result.indexOf(':') >= 0
                || ".".equals(result) || "..".equals(result)) {
            result = result.replace('?', '_').replace('/', '_')
                    .replace('\\', '_').replace(':', '_');
            if (".".equals(result) || "..".equals(result)) {
                result = result.replace('.', '_');
            }
            AppletLogger.log("attachment filename renamed:" + result);
        }
        return result;
    }

    /**
     * Writes the part's decoded data to a temporary file under a path unique to the message and
     * registers it with its content type; any failure is rethrown as an IOException carrying only
     * the message text.
     */
    private void decodeAttachment(Part part, SmimeMessage msgData)
            throws MessagingException, IOException {
        AppletLogger.logEntry("SMIMEAppletCard.decodeAttachment");
        // write the attachment to a temporary file and register it
        final int BUF_SIZE = 8192;
        try {
            File fileAttached = null;
            String fileName;
            try {
                // decodeWord decodes an RFC 2047 encoded word; for a name that is not one it
                // throws, and the raw name is used.
                fileName = MimeUtility.decodeWord(part.getFileName());
            } catch (Exception e) {
                fileName = part.getFileName();
            }

            fileName = clearBadCharacters(fileName);
            fileAttached = new File(
                    msgData.getUniqueTmpPath(fileName), fileName);
            // deleteOnExit marks the file for removal when the JVM exits normally.
            fileAttached.deleteOnExit();
            CryptTempFileOutputStream attachOut = new CryptTempFileOutputStream(
                    fileAttached);
            InputStream attachIn = part.getDataHandler().getInputStream();
            byte[] buf = new byte[BUF_SIZE];
            int numRead = attachIn.read(buf);
            while (numRead >= 0) {
                // A full buffer is written in one call and a shorter read byte by byte; a new
                // buffer is allocated before each read.
                if (numRead == BUF_SIZE) {
                    attachOut.write(buf, 0, numRead);
                } else {
                    for (int k = 0; k < (numRead); k++) {
                        attachOut.write(buf[k]);
                    }
                }
                buf = new byte[BUF_SIZE];
                numRead = attachIn.read(buf);
            }
            attachOut.flush();
            attachOut.close();
            attachIn.close();
            AppletLogger.log("Tmp save attachment " + fileAttached);
            msgData.addAttachment(fileAttached, part.getContentType());
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        AppletLogger.logExit("SMIMEAppletCard.decodeAttachment");
    }

    /**
     * Builds the HTML header block shown above an attached message: a separator, rows for subject,
     * From and Date, and To, CC and BCC rows only when those lists are non-empty. Subject and
     * addresses are entity-escaped, and an absent subject prints as "null". Any exception, such as
     * one from an absent Date, is logged and leaves the rows added so far.
     */
    private void addHeaders(Part message, SmimeMessage msgData) {
        AppletLogger.logEntry("SMIMEAppletCard.addHeaders");
        try {
            MimeMessage mimeMsg = (MimeMessage) message.getContent();
            // add headers for just attached mails
            msgData
                    .addMessageHeader("<br><br><hr class=\"attachmentSeparator\"><br>");
            msgData
                    .addMessageHeader("<div class=\"inlineHeaderPane\">"
                            + "  <table>"
                            + "    <tr class=\"header subject\">"
                            + "      <td class=\"label text\">"
                            + "Subject" + ":"
                            + "</td>"
                            + "      <td>"
                            + "        <div class=\"value text\">"
                                + String.valueOf(mimeMsg.getSubject()).replaceAll("\\&", "&amp;")
                                        .replaceAll("\\<", "&lt;").replaceAll("\\>", "&gt;")
                                        .replaceAll("\\\"", "&quot;")
                            + "</div>"
                            + "      </td>"
                            + "    </tr>"
                            + "    <tr class=\"header from\">"
                            + "      <td class=\"label text\">"
                            + "From" + ":"
                            + "</td>"
                            + "      <td>"
                            + "        <div class=\"value fromvalue address\">"
                                + toString(mimeMsg.getFrom())
                            + "</div>" + "      </td>" + "    </tr>"
                            + "    <tr class=\"header date\">"
                            + "      <td class=\"label text\">"
                            + "Date" + ":"
                            + "</td>"
                            + "      <td class=\"value\">"
                                + mimeMsg.getSentDate().toString() + "</td>"
                            + "    </tr>");

            // TO
            Address[] arrTo = mimeMsg
                    .getRecipients(MimeMessage.RecipientType.TO);

            if (arrTo != null && arrTo.length > 0) {
                msgData
                        .addMessageHeader(
                                "    <tr class=\"header to\">"
                                        + "      <td class=\"label text\">To:</td>"
                                        + "      <td class=\"value address\">"
                                        + toString(arrTo)
                                        + "</td>"
                                        + "    </tr>");

            }

            // CC
            Address[] arrCC = mimeMsg
                    .getRecipients(MimeMessage.RecipientType.CC);

            if (arrCC != null && arrCC.length > 0) {
                msgData
                        .addMessageHeader(
                                "    <tr class=\"header cc\">"
                                        + "      <td class=\"label text\">CC:</td>"
                                        + "      <td class=\"value address\">"
                                        + toString(arrCC)
                                        + "</td>"
                                        + "    </tr>");

            }

            // BCC
            Address[] arrBCC = mimeMsg
                    .getRecipients(MimeMessage.RecipientType.BCC);

            if (arrBCC != null && arrBCC.length > 0) {
                msgData
                        .addMessageHeader(
                                "    <tr class=\"header bcc\">"
                                        + "      <td class=\"label text\">BCC:</td>"
                                        + "      <td class=\"value address\">"
                                        + toString(arrBCC)
                                        + "</td>"
                                        + "    </tr>");

            }

            msgData.addMessageHeader("  </table></div>");
        } catch (Exception e) {
            AppletLogger.log("Error adding mail headers: " + e);
        }
        AppletLogger.logExit("SMIMEAppletCard.addHeaders");
    }

    /**
     * Checks a decoded message's certificates once: each signer's certificate against the From and
     * Sender addresses at the message time, then, if signing did not fail, the decryption
     * certificate when its checks are on. Messages neither signed nor encrypted get NO_CERTS.
     * Returns the stored state, unchanged when it was not pending.
     */
    private int verifyCertificates(SmimeMessage msg) {
        AppletLogger.logEntry("SMIMEAppletCard.verifyCertificates");
        // only verify once, and only for decoded messages
        if (msg.getCertVerificationState() == SMIMEAppletAPI.TOBE_VERIFIED
                && (msg.hasFlag(SmimeMessage.FLAG_DECODED))) {
            // only signed or encrypted messages carry certificates
            if (msg.hasFlag(SmimeMessage.FLAG_SIGNED)
                    || msg.hasFlag(SmimeMessage.FLAG_ENCRYPTED))
            {
                if (msg.hasFlag(SmimeMessage.FLAG_SIGNED)) {
                    try {
                        SMIMESigned signed = msg.getSigned();
                        CertStore certs = signed.getCertificatesAndCRLs(
                                "Collection", "BC");
                        SignerInformationStore signers = signed.getSignerInfos();
                        Collection c = signers.getSigners();
                        Iterator it = c.iterator();
                        int iVerify = 0;
                        while (it.hasNext()) {
                            SignerInformation signer = (SignerInformation) it
                                    .next();
                            Collection certCollection = certs
                                    .getCertificates(signer.getSID());

                            Iterator certIt = certCollection.iterator();
                            // The first certificate matching the signer ID is used; a signer
                            // without one makes next() throw, which the catch turns into
                            // SIGNING_CERT_VERIFY_ERROR.
                            X509Certificate x509Cert = (X509Certificate) certIt
                                    .next();
                            Cert certiaCert = new Cert(x509Cert);
                            Address fromAddress = msg.getFrom();
                            String rfc822FromAddress = null;
                            String rfc822SenderAddress = null;
                            Address senderAddress = msg.getSender();

                            if (fromAddress instanceof InternetAddress) {
                                rfc822FromAddress = ((InternetAddress) fromAddress)
                                        .getAddress();
                            } else {
                                rfc822FromAddress = fromAddress.toString();
                            }

                            if (senderAddress != null) {
                                if (senderAddress instanceof InternetAddress) {
                                    rfc822SenderAddress = ((InternetAddress) senderAddress)
                                            .getAddress();
                                } else {
                                    rfc822SenderAddress = senderAddress
                                            .toString();
                                }
                            }

                            iVerify = verifyCertificate(certiaCert,
                                    msg.hasFlag(SmimeMessage.FLAG_VERIFY_SIGNINGCERT),
                                    msg.hasFlag(SmimeMessage.FLAG_CRL_CHECK_SIGNINGCERT),
                                    rfc822FromAddress, rfc822SenderAddress,
                                    getMessageTime(msg));
                            // The loop stops at the first signer that is not VERIFIED, so the
                            // state reflects that signer.
                            if (iVerify != CertVerification.VERIFIED) {
                                break;
                            }
                        }
                        msg.setCertVerificationState(getVerificationState(
                                iVerify, CERT_SIGNER));
                    } catch (Exception exp) {
                        AppletLogger.log(exp);
                        setError(-422, "Failed to verify " + exp.getMessage());
                        msg.setCertVerificationState(SMIMEAppletAPI.SIGNING_CERT_VERIFY_ERROR);
                    }
                }

                // TOBE_VERIFIED also covers a signer result of NOT_VERIFIED, so the decryption
                // check still runs after an unchecked signer. No addresses are passed, since the
                // e-mail check applies only to signers.
                if ((msg.hasFlag(SmimeMessage.FLAG_VERIFY_DECRYPTIONCERT) || msg
                        .hasFlag(SmimeMessage.FLAG_CRL_CHECK_DECRYPTIONCERT))
                        && msg.hasFlag(SmimeMessage.FLAG_ENCRYPTED)
                        && (msg.getDecryptionCert() != null)
                        && (msg.getCertVerificationState() == SMIMEAppletAPI.TOBE_VERIFIED
                                || msg.getCertVerificationState() == SMIMEAppletAPI.SUCCESS)) {
                    X509Certificate cert;
                    try {
                        cert = msg.getDecryptionCert();
                        Cert certiaCert = new Cert(cert);
                        int iVerify = verifyCertificate(certiaCert,
                                msg.hasFlag(SmimeMessage.FLAG_VERIFY_DECRYPTIONCERT),
                                msg.hasFlag(SmimeMessage.FLAG_CRL_CHECK_DECRYPTIONCERT),
                                null, null, getMessageTime(msg));
                        msg.setCertVerificationState(getVerificationState(
                                iVerify, CERT_DECRYPT));
                    } catch (Exception exp) {
                        AppletLogger.log(exp);
                        setError(-422, "Failed to verify " + exp.getMessage());
                        msg.setCertVerificationState(SMIMEAppletAPI.DECRYPTION_CERT_VERIFY_ERROR);
                    }
                }
            } else {
                msg.setCertVerificationState(SMIMEAppletAPI.NO_CERTS);
            }
        }
        AppletLogger.log("Verify certificates " + msg.getCertVerificationState());
        AppletLogger.logExit("SMIMEAppletCard.verifyCertificates");
        return msg.getCertVerificationState();
    }

    /**
     * Verifies each signer's signature with the first certificate matching its ID and records that
     * certificate as the signing certificate, the last signer's when there are several. It stops
     * at the first bad signature; FLAG_SIGNATUREVERIFIED is set only when every signer passed, and
     * never when there are no signers.
     */
    private void verify(SMIMESigned signed, SmimeMessage msgData)
            throws NoSuchAlgorithmException, CertStoreException,
            NoSuchProviderException, CMSException,
            CertificateExpiredException, CertificateNotYetValidException {

        AppletLogger.logEntry("SMIMEAppletCard.verify");
        CertStore certs = signed.getCertificatesAndCRLs("Collection", "BC");
        SignerInformationStore signers = signed.getSignerInfos();

        Collection c = signers.getSigners();
        Iterator it = c.iterator();
        boolean bVerified = false;

        while (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();
            Collection certCollection = certs.getCertificates(signer.getSID());
            Iterator certIt = certCollection.iterator();
            X509Certificate cert = (X509Certificate) certIt.next();
            msgData.setSigningCert(cert);

            if (!signer.verify(cert, "BC")) {
                bVerified = false;
                AppletLogger.log("Signature NOT verified " + cert.getSubjectDN().getName());
                break;
            }
            bVerified = true;
            AppletLogger.log("Signature verified " + cert.getSubjectDN().getName());
        }

        if (bVerified) {
            msgData.setFlag(SmimeMessage.FLAG_SIGNATUREVERIFIED);
        }
        AppletLogger.logExit("SMIMEAppletCard.verify");
    }

    /**
     * Builds the JavaMail session once: the host falls back to "mailhost" when no server is
     * configured, and SSL is enabled only for SEND_SMTPS. Later changes to these settings do not
     * reach the cached session.
     */
    private Session getSMTPSession() {
        if (m_mailSession == null) {
            Properties props = new Properties();
            props.put("mail.smtp.host", m_strSMTPServer != null ? m_strSMTPServer : "mailhost");
            props.put("mail.smtp.port", String.valueOf(m_nSMTPPort));
            props.put("mail.smtp.ssl.enable", String.valueOf(m_sendMethod == SEND_SMTPS));
            m_mailSession = Session.getInstance(props, null);
        }
        return m_mailSession;
    }

    /**
     * Turns a CertVerification result into the API state for a role: NOT_VERIFIED becomes
     * TOBE_VERIFIED, VERIFIED becomes SUCCESS, and each failure takes its SIGNING_, RECIPIENT_ or
     * DECRYPTION_ variant. REVOKED with CERT_RECIPIENT gives RECIPIENT_CERT_REVOKED; an unlisted
     * result gives 0.
     */
    private int getVerificationState(int iCertVerify, int iType) {
        AppletLogger.logEntry("SMIMEAppletCard.getVerificationState");
        int iResult = 0;

        switch (iCertVerify) {
        case CertVerification.NOT_VERIFIED:
            iResult = SMIMEAppletAPI.TOBE_VERIFIED;
            break;
        case CertVerification.VERIFIED:
            iResult = SMIMEAppletAPI.SUCCESS;
            break;
        case CertVerification.VERIFY_FAILED:
            switch (iType) {
            case CERT_SIGNER:
                iResult = SMIMEAppletAPI.SIGNING_CERT_VERIFY_FAILED;
                break;
            case CERT_RECIPIENT:
                iResult = SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_FAILED;
                break;
            case CERT_DECRYPT:
                iResult = SMIMEAppletAPI.DECRYPTION_CERT_VERIFY_FAILED;
                break;
            default:
                break;
            }
            break;
        case CertVerification.VERIFY_ERROR:
            switch (iType) {
            case CERT_SIGNER:
                iResult = SMIMEAppletAPI.SIGNING_CERT_VERIFY_ERROR;
                break;
            case CERT_RECIPIENT:
                iResult = SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_ERROR;
                break;
            case CERT_DECRYPT:
                iResult = SMIMEAppletAPI.DECRYPTION_CERT_VERIFY_ERROR;
                break;
            default:
                break;
            }
            break;
        case CertVerification.REVOKED:
            switch (iType) {
            case CERT_SIGNER:
                iResult = SMIMEAppletAPI.SIGNING_CERT_REVOKED;
                break;
            case CERT_RECIPIENT:
                iResult = SMIMEAppletAPI.RECIPIENT_CERT_REVOKED;
                break;
            case CERT_DECRYPT:
                iResult = SMIMEAppletAPI.DECRYPTION_CERT_REVOKED;
                break;
            default:
                break;
            }
            break;
        case CertVerification.CRL_ERROR:
            switch (iType) {
            case CERT_SIGNER:
                iResult = SMIMEAppletAPI.SIGNING_CERT_CRL_ERROR;
                break;
            case CERT_RECIPIENT:
                iResult = SMIMEAppletAPI.RECIPIENT_CERT_CRL_ERROR;
                break;
            case CERT_DECRYPT:
                iResult = SMIMEAppletAPI.DECRYPTION_CERT_CRL_ERROR;
                break;
            default:
                break;
            }
            break;
        case CertVerification.CRL_UNKNOWN:
            switch (iType) {
            case CERT_SIGNER:
                iResult = SMIMEAppletAPI.SIGNING_CERT_CRL_UNKNOWN;
                break;
            case CERT_RECIPIENT:
                iResult = SMIMEAppletAPI.RECIPIENT_CERT_CRL_UNKNOWN;
                break;
            case CERT_DECRYPT:
                iResult = SMIMEAppletAPI.DECRYPTION_CERT_CRL_UNKNOWN;
                break;
            default:
                break;
            }
            break;
        case CertVerification.EMAIL_MISMATCH:
            // email check is only valid for signing certificates
            switch (iType) {
            case CERT_SIGNER:
                iResult = SMIMEAppletAPI.SIGNING_CERT_MISMATCH;
                break;
            // Any role other than CERT_SIGNER throws here, which is why recipient and decryption
            // checks pass no addresses to verifyCertificate.
            default:
                throw new RuntimeException(
                        "Invalid use of cert verify, email shoould only be checked for siging certs");
            }
            break;
        default:
            break;
        }
        AppletLogger.logExit("SMIMEAppletCard.getVerificationState");
        return iResult;
    }

    /**
     * Builds the ID as issuer DN, '|', and the serial in lower-case hex: "CN=Test CA" with serial
     * 255 gives "CN=Test CA|ff".
     */
    private String toCertID(String sIssuerDN, BigInteger serial) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(sIssuerDN);
        buffer.append("|");
        buffer.append(serial.toString(16));
        return buffer.toString();
    }

    /**
     * Parses an ID built by toCertID. Anything but exactly two non-empty '|'-separated tokens
     * returns null, so an issuer DN containing '|' cannot round-trip; the serial must be hex, or
     * BigInteger throws NumberFormatException.
     */
    private IssuerAndSerialNumber fromCertID(String idCert) {
        IssuerAndSerialNumber iss = null;
        StringTokenizer tokens = new StringTokenizer(idCert, "|");
        if (tokens.countTokens() == 2) {
            String sIssuer = tokens.nextToken().trim();
            String sSerial = tokens.nextToken().trim();
            BigInteger bigSerial = new BigInteger(sSerial, 16);
            X500Name name = X500Name.getInstance(new X500Principal(sIssuer).getEncoded());
            iss = new IssuerAndSerialNumber(name, bigSerial);
        }
        return iss;
    }

    /**
     * Looks for "signed-data" anywhere from the smime-type parameter to the end of the header,
     * ignoring case; without smime-type the answer is false.
     */
    private boolean isSignedData(String sContentType) {
        boolean bSignedData = false;
        int idxType = sContentType.toLowerCase().indexOf("smime-type");
        if (idxType >= 0) {
            String sMimeType = sContentType.substring(idxType).toLowerCase()
                    .trim();
            bSignedData = sMimeType.indexOf("signed-data") >= 0;
        }
        return bSignedData;
    }

    /**
     * Same search as isSignedData, for "signed-receipt".
     */
    private boolean isSignedReceipt(String sContentType) {
        boolean bSignedReceipt = false;
        int idxType = sContentType.toLowerCase().indexOf("smime-type");
        if (idxType >= 0) {
            String sMimeType = sContentType.substring(idxType).toLowerCase()
                    .trim();
            bSignedReceipt = sMimeType.indexOf("signed-receipt") >= 0;
        }
        return bSignedReceipt;
    }

    /**
     * With an smime-type parameter only enveloped-data counts. Without one, any pkcs7-mime or
     * x-pkcs7-mime type is treated as enveloped, so "application/pkcs7-mime; name=smime.p7m"
     * returns true.
     */
    private boolean isEnvelopedData(String contentType) {
        boolean bEnvelopedData = false;
        int idxType = contentType.toLowerCase().indexOf("smime-type");
        if (idxType >= 0) {
            String sMimeType = contentType.substring(idxType).toLowerCase()
                    .trim();
            bEnvelopedData = (sMimeType.indexOf("enveloped-data") >= 0);
        } else { // without smime-type, pkcs7-mime content is treated as
                 // enveloped
            int idxXPkcs7 = contentType.toLowerCase().indexOf("x-pkcs7-mime");
            int idxPkcs7 = contentType.toLowerCase().indexOf("pkcs7-mime");
            // The match must start past index 0, which any type written as "application/..."
            // satisfies.
            if (idxXPkcs7 > 0 || idxPkcs7 > 0) {
                bEnvelopedData = true;
            }
        }
        return bEnvelopedData;
    }

    /**
     * Filters certificates through a Bouncy Castle collection store with a key-usage selector,
     * then keeps those whose e-mail matches, or all when sEmailAddress is null. The first two
     * selector flags require digital signature and non-repudiation, the third key encipherment;
     * false entries are not required. Each kept certificate is wrapped with its cert ID and
     * sProvider, or the token's provider name when sProvider is null; any exception returns null
     * with ERR_JCE_ERROR.
     */
    private X509CertWrapper[] filterCerts(String sEmailAddress,
            X509Certificate[] arrCerts, boolean bSign, boolean bKeyEncrypt,
            String sProvider) {
        X509CertWrapper[] arrCertWrappers = null;

        X509CertSelector selector = new X509CertSelector();
        boolean[] arrUsage = { bSign, bSign, bKeyEncrypt, //
                false, false, false, false, false, false };
        selector.setKeyUsage(arrUsage);

        List listCerts = Arrays.asList(arrCerts);
        try {
            CertStore certStore = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(listCerts), "BC");
            Collection colSigning = certStore.getCertificates(selector);
            ArrayList listWrappers = new ArrayList();
            Iterator itCerts = colSigning.iterator();
            while (itCerts.hasNext()) {
                X509Certificate cert = (X509Certificate) itCerts.next();
                if (sEmailAddress == null || hasEmail(cert, sEmailAddress)) {
                    String sCertID = toCertID(cert.getIssuerDN().getName(),
                            cert.getSerialNumber());
                    X509CertWrapper wrapper = new X509CertWrapper(cert,
                            (sProvider != null ? sProvider : getFedToken()
                                    .getProviderName(cert)), sCertID);
                    listWrappers.add(wrapper);
                }
            }
            arrCertWrappers = (X509CertWrapper[]) listWrappers.toArray(new X509CertWrapper[listWrappers.size()]);
        } catch (Exception exp) {
            AppletLogger.log(exp);
            setError(ERR_JCE_ERROR, " Loading certs into certstore");
        }

        return arrCertWrappers;
    }

    /**
     * Keeps certificates with key encipherment for the given address.
     */
    private X509CertWrapper[] filterEncryptionCerts(String email,
            X509Certificate[] certs, String provider) {
        return filterCertsBySmimeKeyUsage(email, certs, provider,
                SMIME_KEY_USAGE_ENCRYPT);
    }

    /**
     * Keeps certificates with digital signature and non-repudiation for the given address.
     */
    private X509CertWrapper[] filterSigningCerts(String email,
            X509Certificate[] certs, String provider) {
        return filterCertsBySmimeKeyUsage(email, certs, provider,
                SMIME_KEY_USAGE_SIGN);
    }

    /**
     * Unlike filterCerts, the selector matches every certificate and key usage is checked by hand,
     * so a certificate without a KeyUsage extension never matches. A certificate whose e-mail
     * matches but whose usage does not is skipped with error -110; matching ones are wrapped as in
     * filterCerts.
     */
    private X509CertWrapper[] filterCertsBySmimeKeyUsage(
            String sEmailAddress, X509Certificate[] arrCerts,
            String sProvider, int smimeKeyUsage) {
        X509CertWrapper[] arrCertWrappers = null;

        X509CertSelector selector = new X509CertSelector();
        // Empty selector - key usage is checked manually
        selector.setKeyUsage(null);

        List listCerts = Arrays.asList(arrCerts);
        try {
            CertStore certStore = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(listCerts), "BC");
            Collection colSigning = certStore.getCertificates(selector);
            ArrayList listWrappers = new ArrayList();
            Iterator itCerts = colSigning.iterator();
            while (itCerts.hasNext()) {
                X509Certificate cert = (X509Certificate) itCerts.next();
                boolean[] usages = cert.getKeyUsage();
                boolean usageMatch = false;
                if (usages != null) {
                    switch (smimeKeyUsage) {
                    // A certificate with digital signature but without non-repudiation is not
                    // offered for signing.
                    case SMIME_KEY_USAGE_SIGN: // digital signature and non repudiation
                        usageMatch = usages[Cert.DIGITAL_SIGNATURE] && usages[Cert.NONREPUDIATION];
                        break;
                    case SMIME_KEY_USAGE_ENCRYPT: // just keyEnc
                        usageMatch = usages[Cert.KEY_ENCIPHERMENT];
                        break;
                    case SMIME_KEY_USAGE_BOTH: // all (ie both digi sig and key
                                               // enc)
                        usageMatch = usages[Cert.DIGITAL_SIGNATURE] && usages[Cert.NONREPUDIATION] && usages[Cert.KEY_ENCIPHERMENT];
                        break;
                    default:
                        break;
                    }
                }
                if (sEmailAddress == null || hasEmail(cert, sEmailAddress)) {
                    if (usageMatch) {
                        String sCertID = toCertID(cert.getIssuerDN().getName(),
                                cert.getSerialNumber());
                        X509CertWrapper wrapper = new X509CertWrapper(cert,
                                (sProvider != null ? sProvider : getFedToken()
                                        .getProviderName(cert)), sCertID);
                        listWrappers.add(wrapper);
                    } else {
                        setError(-110, "Required key usage missing");
                    }

                }
            }
            arrCertWrappers = (X509CertWrapper[]) listWrappers.toArray(new X509CertWrapper[listWrappers.size()]);
        } catch (Exception exp) {
            AppletLogger.log(exp);
            setError(ERR_JCE_ERROR, " Loading certs into certstore");
        }

        return arrCertWrappers;
    }

    /**
     * Manual harness: sets logging, WMAP, LDAP, CRL and card parameters, loads a token
     * configuration, then runs the CRL, send and read checks chosen by the local flags below; as
     * written only the read check runs.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("jcealg_map.path",
                "./applet/src/jcealg_map.conf");

        SMIMEAppletSpec applet = new SMIMEAppletCard(null);
        applet.setAppletParameter("logging", "true");
        applet.setAppletParameter("throw", "true");
        applet.setAppletParameter("wmap.sid", System.getProperty("WMAP_SID"));
        applet.setAppletParameter("ldap", "file:///C:/dev/sample-project/smime/Sun1/smimetest/ldap.conf");
        applet.setAppletParameter("crl.request.url", "http://mail.example/smimetest/crl.msc");
        applet.setAppletParameter("card.libpath","./cardapi/CAPI/capibridge");
        applet.setAppletParameter("crypt.forsender","true");

        System.setProperty("sun.net.client.defaultConnectTimeout", "5000");
        applet.setTokenConfiguration("CAPI:library=capibridge.dll;");

        boolean bTestCrl = false;
        boolean bTestSend = false;
        boolean bTestRead = true;
        boolean bSmtp = false;

        if (bSmtp) {
            applet.setAppletParameter("mail.sendurl", "mailhost");
            applet.setAppletParameter("mail.sendmethod", "smtp");
        } else {
            applet.setAppletParameter("mail.sendmethod", "http");
            applet.setAppletParameter("mail.sendurl",
                    "http://mail.example/msg.msc");
        }
        if (bTestCrl && !testCRLs(applet)) {
            System.out
                    .println(" CRL FAILED CRL FAILED CRL FAILED CRL FAILED ");
            return;
        }

        if (bTestSend && !testSend(applet, bSmtp)) {
            System.out
                    .println(" SEND FAILED SEND FAILED SEND FAILED SEND FAILED ");
            System.out.println("Last error = " + applet.getLastErrorMsgText());
            return;
        }

        if (bTestRead && !testRead(applet)) {
            System.out
                    .println(" READ FAILED READ FAILED READ FAILED READ FAILED ");
            System.out.println("Last error = " + applet.getLastErrorMsgText());
        }

    }

    /**
     * Reads each listed message and stops at the first failure; the run passes only when the loop
     * reached the end.
     */
    public static boolean testRead(SMIMEAppletSpec applet) throws Exception {
        System.out.println(" BEGIN READ TESTING ");
        boolean bPassed = false;
        String[] arrTestMessages = {
                "file:///C:/smimedata/SignedByCard.msg",
                };
        int idx = 0;
        for (idx = 0; idx < arrTestMessages.length; idx++) {
            System.out.println("----Reading message-----");
            System.out.println(arrTestMessages[idx]);
            if (!testRead(applet, arrTestMessages[idx], idx)) {
                break;
            }
            System.out.println("----Message Done-----\n\n\n\n");
        }
        bPassed = (idx == arrTestMessages.length);
        System.out.println(" END READ TESTING ");
        return bPassed;
    }

    /**
     * Loads one message, prints its certificate JSON, turns on signing and decryption certificate
     * checks, prints the decoded fields and attachment sizes, and reads attached .eml files
     * recursively. It passes when no error followed loading and the state is SUCCESS, NO_CERTS or
     * TOBE_VERIFIED; the message is released before returning.
     */
    public static boolean testRead(SMIMEAppletSpec applet, String sUrl,
            int idxMsg) throws Exception {
        boolean bPassed = false;
        String sMsgID = applet.setMessageData(sUrl);
        String certs = applet.getMessageSmimeCerts(sMsgID);
        System.out.println(certs);
        if (applet.getLastErrorNumber() == 0) {

            // setVerificationOptions resets the state to TOBE_VERIFIED, so isCertificateVerified
            // below runs the checks.
            applet.setVerificationOptions(sMsgID, SMIMEAppletAPI.VERIFY_SIGNINGCERT, true);
            applet.setVerificationOptions(sMsgID, SMIMEAppletAPI.CRL_CHECK_SIGNINGCERT, true);
            applet.setVerificationOptions(sMsgID, SMIMEAppletAPI.VERIFY_DECRYPTIONCERT, true);
            applet.setVerificationOptions(sMsgID, SMIMEAppletAPI.CRL_CHECK_DECRYPTIONCERT, true);

            int iVerified = applet.isCertificateVerified(sMsgID);
            System.out.println("\n\nMessage data");
            System.out.println("Subject:\n\t" + applet.getSubject(sMsgID));
            System.out.println("Body:\n\t" + applet.getMessageBody(sMsgID));
            System.out.println("Signed:\n\t"
                    + Boolean.toString(applet.isMessageSigned(sMsgID)));
            System.out.println("Encrypted:\n\t"
                    + Boolean.toString(applet.isMessageEncrypted(sMsgID)));
            System.out.println("Verified:\n\t"
                    + Boolean.toString(applet.isSignatureVerified(sMsgID)));
            System.out.println("Cert Verified:\n\t"
                    + SMIMEAppletAPI.toCertVerifyString(iVerified));
            System.out.println("To:\n\t" + applet.getTo(sMsgID));
            System.out.println("From:\n\t" + applet.getFrom(sMsgID));
            System.out.println("CC:\n\t" + applet.getCc(sMsgID));
            Enumeration enumAttached = applet.getAttachments(sMsgID);
            int nAttached = applet.getAttachmentCount(sMsgID);
            if (nAttached > 0) {
                System.out.println("Attachments:");
            }
            boolean bAttachmentsOK = false;
            int idxAttach;
            for (idxAttach = 0; idxAttach < nAttached; idxAttach++) {
                String sAttach = enumAttached.nextElement().toString();
                if (sAttach.endsWith(".eml")) {
                    System.out.println("----Reading attached message-----");
                    if (!testRead(applet, sAttach, idxMsg)) {
                        break;
                    }
                    System.out.println("----Attached message done-----");
                } else {
                    long lLen = applet.getAttachmentSize(sMsgID, sAttach);
                    File filePath = new File("attachments" + File.separator
                            + sAttach + idxMsg);
                    System.out.println("\t" + filePath.getAbsolutePath()
                            + " length = " + lLen);
                }
            }
            bAttachmentsOK = (idxAttach == nAttached);
            applet.releaseMessage(sMsgID);
            if (iVerified == SMIMEAppletAPI.SUCCESS
                    || iVerified == SMIMEAppletAPI.NO_CERTS
                    || iVerified == SMIMEAppletAPI.TOBE_VERIFIED) {
                bPassed = true;
            } else {
                bPassed = false;
            }
        }
        return bPassed;
    }

    /**
     * Sends four messages, encrypted or signed and encrypted, with and without an attachment, and
     * stops at the first failure. Decrementing idx before each break keeps it below
     * arrMsgData.length, so bPassed is true only when all four went out.
     */
    public static boolean testSend(SMIMEAppletSpec applet, boolean bSMTP) {
        System.out.println(" BEGIN SEND TESTING ");
        boolean bPassed = false;
        String[][] arrMsgData = {
                // msg type, description, body text, attachment file
                { Integer.toString(SMIMEAppletAPI.MSG_TYPE_ENCRYPTONLY), "Encrypted",
                        "<b>Body for Encrypted</b>", "" },
                { Integer.toString(SMIMEAppletAPI.MSG_TYPE_ENCRYPTONLY),
                        "EncryptedAttach",
                        "<b>Body for EncryptedAttach</b>",
						"./testdata/testfile.zip" },
						{ Integer.toString(SMIMEAppletAPI.MSG_TYPE_SIGNENCRYPT),
                        "SignEncrypted",
                        "<b>Body for SignEncrypted</b>", "" },
						{ Integer.toString(SMIMEAppletAPI.MSG_TYPE_SIGNENCRYPT),
                        "SignEncryptedAttach",
                        "<b>Body for SignEncryptedAttach</b>",
						"./testdata/testfile.zip" }
                };
        int idx = 0;
        for (idx = 0; idx < arrMsgData.length; idx++) {
            System.out.println("\n\n\n---Sending " + arrMsgData[idx][1]
                    + " --------");
            String sMsgID = applet.initMessage();
            int iMsgType = Integer.valueOf(arrMsgData[idx][0]).intValue();
            applet.setMessageType(sMsgID, iMsgType);
            applet.setFrom(sMsgID, "sender@mail.example");
            applet.addRecipient(sMsgID, "recipient@mail.example", //
                    SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);
            applet.setSubject(sMsgID, arrMsgData[idx][1]);
            applet.setMessageBodyText(sMsgID, arrMsgData[idx][2]);

            applet.setMessageBodyTextType(sMsgID, "text/html");

            applet.setVerificationOptions(sMsgID, SMIMEAppletAPI.VERIFY_SIGNINGCERT, true);
            applet.setVerificationOptions(sMsgID, SMIMEAppletAPI.CRL_CHECK_SIGNINGCERT, true);
            applet.setVerificationOptions(sMsgID, SMIMEAppletAPI.VERIFY_RECIPIENTCERT, true);
            applet.setVerificationOptions(sMsgID, SMIMEAppletAPI.CRL_CHECK_RECIPIENTCERT, true);

            if (arrMsgData[idx][3].length() > 0) {
                applet.addAttachment(sMsgID, arrMsgData[idx][3]);
                if (applet
                        .getAttachmentSize(sMsgID, arrMsgData[idx][3]) < 0L) {
                    System.out.println("Invalid attachment size "
                            + arrMsgData[idx][3]);
                    break;
                }
            }
            applet.setWMAPParameters(sMsgID, 0.0F, "Sent", "0", "normal");
            applet.setDigestAlg(sMsgID, "MD5");
            int iSend = applet.send(sMsgID);
            if (iSend == SMIMEAppletAPI.SUCCESS
                    || iSend == SMIMEAppletAPI.NO_CERTS
                    || iSend == SMIMEAppletAPI.TOBE_VERIFIED) {
                // A state that allowed sending still fails the run when a negative error was
                // recorded, for example by the transport.
                if (applet.getLastErrorNumber() < 0) {
                    idx--;
                    break;
                }
            } else {
                System.out.println("Failed to send " + arrMsgData[idx][1]
                        + " error " + SMIMEAppletAPI.toCertVerifyString(iSend));
                // For recipient certificate failures the rejected addresses and their codes are
                // printed; the codes arrive as a ';' list or a single number.
                if (iSend == SMIMEAppletAPI.RECIPIENT_CERT_CRL_ERROR
                        || iSend == SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND
                        || iSend == SMIMEAppletAPI.RECIPIENT_CERT_REVOKED
                        || iSend == SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_ERROR
                        || iSend == SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_FAILED)
                {
                    System.out.println("Invalid recipients "
                            + applet.getInvalidRecipientList(sMsgID));
                    StringBuffer buff = new StringBuffer();
                    String sErrors = applet.getInvalidRecipientListErrors(sMsgID);
                    if (sErrors.indexOf(";") >= 0) {
                        StringTokenizer tokens = new StringTokenizer(sErrors, ";");
                        while (tokens.hasMoreTokens()) {
                            int iError = Integer.parseInt(tokens.nextToken().trim());
                            buff.append(SMIMEAppletAPI.toCertVerifyString(iError));
                            buff.append(", ");
                        }
                    } else {
                        int iError = Integer.parseInt(sErrors.trim());
                        buff.append(SMIMEAppletAPI.toCertVerifyString(iError));
                    }
                    System.out.println("Errors " + buff.toString());
                }
                idx--; // drop last message
                break;
            }
            applet.releaseMessage(sMsgID);
            System.out.println("---Done " + arrMsgData[idx][1]
                    + " --------\n\n\n");
        }
        bPassed = (idx == arrMsgData.length);
        System.out.println(" END SEND TESTING ");
        return bPassed;
    }

    /**
     * Lists CRL distribution points for each signing certificate on the token; the null e-mail
     * makes getSignCertificates keep all of them. The run fails when a certificate has
     * distribution points but no URLs come back.
     */
    public static boolean testCRLs(SMIMEAppletSpec applet) throws Exception {
        System.out.println(" BEGIN CRL TESTING ");
        boolean bPassed = true;
        X509CertWrapper[] arrWrappers = applet.getSignCertificates(null);
        for (int idx = 0; idx < arrWrappers.length; idx++) {
            Cert certiaCert = new Cert(arrWrappers[idx].getCert());
            System.out.println("Dist points for " + certiaCert.getSubjectName()
                    + ", " + arrWrappers[idx].getProvider());

            if (certiaCert.hasDistributionPoints()) {
                List list = certiaCert.getDistributionPointURLs(null);
                if (list.size() <= 0) {
                    System.out.println("\tFaield");
                    bPassed = false;
                }
                else {
                    for (int idxDist = 0; idxDist < list.size(); idxDist++) {
                        System.out.println("\t"
                                + list.get(idxDist).toString());
                    }
                }

            } else {
                System.out.println("\tNone");
            }
        }
        System.out.println(" END CRL TESTING ");

        return bPassed;
    }

    /**
     * Token callback object: each method forwards to the delegate loaded from card.admin when
     * there is one, and otherwise uses this applet's fields or the owner applet, which must
     * implement SMIMEAppletAPI for the casts below.
     */
    public class DelegatedCardAdmin implements CardAdmin {
        protected CardAdmin m_delegatedAdmin;

        public DelegatedCardAdmin() {
            m_delegatedAdmin = null;
        }

        public DelegatedCardAdmin(CardAdmin delegate) {
            m_delegatedAdmin = delegate;
        }

        @Override
        public void reportProviderError(String providerId, String message) {
            if (m_delegatedAdmin != null) {
                m_delegatedAdmin.reportProviderError(providerId, message);
            } else {
                ((SMIMEAppletAPI) getOwner()).reportProviderError(providerId,
                        message);
            }
        }

        @Override
        public String getLogin(String providerId, String prompt) {
            String sPass = null;
            if (m_delegatedAdmin != null) {
                sPass = m_delegatedAdmin.getLogin(providerId, prompt);
            } else {
                // With card.htmllogin the PIN request goes to the owner page; otherwise a
                // TokenPinDialog on a new Frame supplies it and the frame is hidden afterwards.
                if (m_bHTMLlogin) {
                    sPass = ((SMIMEAppletAPI) getOwner()).getLogin(providerId,
                            prompt);
                } else {
                    Frame frm = new Frame();
                    TokenPinDialog dlg = new TokenPinDialog(frm, providerId,
                            prompt);
                    sPass = dlg.getPassword();
                    frm.setVisible(false);
                }
            }
            return sPass;
        }

        @Override
        public String getDllPath(String providerId) {
            if (m_delegatedAdmin != null) {
                return m_delegatedAdmin.getDllPath(providerId);
            }
            // Without a delegate, the card.libpath parameter is the library path for every
            // provider.
            return m_cardLibPath;
        }

        @Override
        public void reportKeystoreChange() {
            if (m_delegatedAdmin != null) {
                m_delegatedAdmin.reportKeystoreChange();
            } else {
                // Clearing the cache makes the next getSignCertificates read the token again; with
                // a delegate the cache is left as it is.
                m_arrCerts = null;
            }
        }

        @Override
        public String getTokenPath(String providerId) {
            if (m_delegatedAdmin != null) {
                return m_delegatedAdmin.getTokenPath(providerId);
            }
            return m_FedTokenPath;
        }

        @Override
        public void reportTokenStatus(boolean tokenAvailable, String message) {
            if (m_delegatedAdmin != null) {
                m_delegatedAdmin.reportTokenStatus(tokenAvailable, message);
            } else {
                // The cached certificate list is dropped before the owner is told, so a page
                // reacting to the report reads the certificates afresh.
                m_arrCerts = null;
                ((SMIMEAppletAPI) getOwner()).reportTokenStatus(
                        tokenAvailable, message);
            }
        }
    }

    /**
     * Unlike the package-private overload, an unknown ID here records ERR_INVALID_MSGID; an
     * IOException from saving becomes ERR_ATTACH_SAVE_ERROR.
     */
    @Override
    public void saveAttachment(String messageID, int fileHashCode,
            String fileName) {
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(messageID);
        if (msg != null) {
            try {
                msg.saveAttachment(fileHashCode, fileName);
            } catch (IOException exp) {
                setError(ERR_ATTACH_SAVE_ERROR, exp);
                AppletLogger.log(exp);
            }
        } else {
            setError(ERR_INVALID_MSGID);
        }
    }

    /**
     * An unknown ID leaves msg null; the exception that follows is caught and reported as
     * ERR_ATTACH_SAVE_ERROR with a false result.
     */
    boolean saveAttachment(String messageID, int fileHashCode) {
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(messageID);
        try {
            msg.saveAttachment(fileHashCode);
            return true;
        } catch (Exception e) {
            AppletLogger.log(e);
            setError(ERR_ATTACH_SAVE_ERROR);
        }
        return false;
    }

    /**
     * Returns 0 for an unknown ID and records ERR_ATTACH_GET_HASHCODE_ERROR rather than
     * ERR_INVALID_MSGID.
     */
    public int getAttachmentHashCode(String messageID, int index) {
        resetError();
        SmimeMessage msg = (SmimeMessage) m_mapMsgs.get(messageID);
        int hashCode = 0;
        if (msg != null) {
            hashCode = msg.getAttachmentHashCode(index);
        } else {
            setError(ERR_ATTACH_GET_HASHCODE_ERROR);
        }
        return hashCode;
    }
}
