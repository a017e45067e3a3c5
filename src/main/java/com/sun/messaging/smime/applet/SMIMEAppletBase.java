/*
 * Abstract applet base that holds the S/MIME applet's configuration, its last-error state and its
 * certificate services. Configuration arrives through setAppletParameter, which init calls with
 * the hosting applet's parameters. Setting "applet.final.init" freezes the configuration and, in
 * LDAP mode, runs readLdapIni to load directory URLs, credentials and time formats from a remote
 * smime.conf. lookupCert fetches recipient certificates through a per-instance cache, then either
 * an LDAP directory or a WMAP server request. verifyCertificate checks a signer certificate's
 * address, chain and revocation with a CertVerify that is kept between calls. Many methods report
 * failures by writing a code and text into the shared last-error fields instead of throwing.
 */
package com.sun.messaging.smime.applet;

import com.sun.messaging.smime.applet.ldap.LDAPApplet;
import com.sun.messaging.smime.applet.message.SmimeMessage;
import com.sun.messaging.smime.applet.util.Base64;
import com.sun.messaging.smime.applet.wmap.WMAPCommand;
import com.sun.messaging.smime.applet.wmap.WMAPCrlCheck;
import com.sun.messaging.smime.security.Cert;
import com.sun.messaging.smime.security.cert.CertCRL;
import com.sun.messaging.smime.security.cert.CertCRLCheck;
import com.sun.messaging.smime.security.cert.CertRetrieval;
import com.sun.messaging.smime.security.cert.CertVerification;
import com.sun.messaging.smime.security.cert.CertVerify;
import com.sun.messaging.smime.security.cert.LdapCertRetrieval;
import com.sun.messaging.smime.security.ssl.AppletSSLContext;
import com.sun.messaging.smime.security.ssl.AppletSSLException;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public abstract class SMIMEAppletBase extends Applet {

    /**
     * Last error code, where 0 means no error; setError writes it, the LDAP and WMAP lookups copy
     * theirs into it, and resetError sets it back to 0.
     */
    protected int m_nLastErrorNumber = 0;
    /**
     * Last error text; resetError sets it to null rather than to an empty string, so
     * getLastErrorMsgText can return either.
     */
    protected String m_strLastErrorMsgText = "";

    public int getLastErrorNumber() {
        return m_nLastErrorNumber;
    }

    public String getLastErrorMsgText() {
        return m_strLastErrorMsgText;
    }

    /**
     * URL of smime.conf, taken from the "ldap" parameter; readLdapIni needs it and
     * validateAppletParams reports it as missing when it is null or empty.
     */
    protected String m_strLDAP = null;
    /**
     * Directory URLs for trusted root certificates, one per "trustedurl" line; the vector is
     * created lazily, so it stays null until readLdapIni meets such a line.
     */
    protected Vector m_vTrustedLdapServer = null;
    /**
     * Directory URLs from "certurl" lines, handed to LDAPApplet for encryption certificate
     * lookups; null until the first such line is read.
     */
    protected Vector m_vCertLdapServer = null;
    protected String userCertFilter;
    /**
     * Bind DN and decrypted password used for every LDAP connection made by this class; both stay
     * empty strings unless smime.conf sets them.
     */
    protected String m_logindn = "";
    protected String m_loginpw = "";
    protected boolean m_bLogging = false;
    protected Image m_image = null;
    /**
     * Seconds of allowed skew that getMessageTime subtracts from the received time; 0 turns the
     * comparison off so the received time is always used.
     */
    protected int m_iTSDelta = 0;

    /**
     * Reads the smime.conf configuration from the URL given by the "ldap" parameter.
     */
    protected boolean readLdapIni() {
        // Clears the previous error first; each later setError overwrites the last one, so after
        // this call only the last problem found is reported.
        resetError();
        boolean bOK = true;
        AppletLogger.log("Begin readLdapIni");
        // With no URL nothing is read, but the checks after the try block still run and add their
        // own missing-URL messages.
        if (m_strLDAP == null || m_strLDAP.length() == 0) {
            setError(AppletConstants.ERR_LDAP_CFG);
            bOK = false;
        } else {
            try {
                // Patterns from "timeformat" lines are gathered in file order and only merged into
                // g_DateFormats after the whole file has been read.
                List listTimeFormats = new ArrayList();

                URL smimeConfURL = new URL(m_strLDAP);
                URLConnection urlConn = null;
                if (smimeConfURL.getProtocol().equalsIgnoreCase("https")) {
                    int port = AppletParameters.getInstance().getWmapSSLPort();
                    URL sslURL = new URL("https", smimeConfURL.getHost(), port, smimeConfURL.getFile());
                    SSLSocketFactory factory = AppletSSLContext.getInstance().getWmapSSLSocketFactory(smimeConfURL.getHost());
                    HttpsURLConnection sslConn = (HttpsURLConnection) sslURL.openConnection();
                    sslConn.setSSLSocketFactory(factory);
                    urlConn = sslConn;
                } else {
                    urlConn = smimeConfURL.openConnection();
                }
                // The reader decodes with the platform default charset because no charset is
                // given.
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

                String strLine = in.readLine();
                while (strLine != null) {
                    strLine = strLine.trim();
                    if (strLine.length() <= 0) {
                        strLine = in.readLine();
                        continue;
                    }

                    // Lines are trimmed before this test, so indented comment lines are skipped as
                    // well.
                    if (strLine.charAt(0) == '#') { // Ignore comments
                        strLine = in.readLine();
                        continue;
                    }

                    // Find line call 'certurl' this is use to retrieve 
                    // encryption certificate from public directory
                    int index = strLine.indexOf("==");
                    // A non-blank, non-comment line without "==" stops parsing: the loop breaks,
                    // the later lines are never read, and the reader is still closed below.
                    if (index == -1) {
                        setError(AppletConstants.ERR_LDAP_CFG_LINE, strLine);
                        bOK = false;
                        break;
                    }

                    String identifier = strLine.substring(0, index).trim();
                    String strValue = strLine.substring(index + 2, strLine.length()).trim();

                    AppletLogger.log("Evaluating Tokens [" + identifier + "][" + strValue + "]");

                    // Identifiers match case-insensitively; repeated certurl or trustedurl lines
                    // append to their lists, while repeated scalar keys such as logindn replace
                    // the earlier value.
                    if (identifier.equalsIgnoreCase("certurl")) {
                        String strLdap = strValue;
                        AppletLogger.log("readLdapIni: Adding LDAP Server string: " + strLdap);
                        if (m_vCertLdapServer == null) {
                            m_vCertLdapServer = new Vector();
                        }
                        m_vCertLdapServer.addElement(strLdap);
                    } else if (identifier.equalsIgnoreCase("trustedurl")) {
                        // Each trustedurl line names a directory holding trusted root certificates.
                        if (m_vTrustedLdapServer == null) {
                            m_vTrustedLdapServer = new Vector();
                        }
                        m_vTrustedLdapServer.addElement(strValue);
                    } else if (identifier.equalsIgnoreCase("logindn")) {
                        m_logindn = strValue;
                    } else if (identifier.equalsIgnoreCase("loginpw")) {
                        try {
                            // The file stores the password encrypted; if decryption fails the
                            // result becomes false, but the remaining lines are still parsed.
                            LDAPPasswordCrypto pwCrypto = new LDAPPasswordCrypto();
                            m_loginpw = pwCrypto.decrypt(strValue);
                        } catch (Exception exp) {
                            setError(AppletConstants.ERR_LDAP_CFG_PW);
                            bOK = false;
                        }
                    } else if (identifier.equalsIgnoreCase("usercertfilter")) {
                        userCertFilter = strValue;
                    } else if (identifier.equalsIgnoreCase("timestampdelta")) {
                        try {
                            // A value that is not an integer resets the delta to 0 and records an
                            // error, but parsing continues.
                            m_iTSDelta = Integer.parseInt(strValue);
                        } catch (NumberFormatException exp) {
                            setError(AppletConstants.ERR_LDAP_CFG_TSDELTA);
                            m_iTSDelta = 0;
                            bOK = false;
                        }
                    } else if (identifier.equalsIgnoreCase("timeformat")) {
                        try {
                            // SimpleDateFormat throws IllegalArgumentException for a bad pattern;
                            // that pattern is dropped, the error recorded, and later lines still
                            // read.
                            SimpleDateFormat sdf = new SimpleDateFormat(strValue);
                            listTimeFormats.add(sdf);
                        } catch (IllegalArgumentException exp) {
                            // formatter undefined
                            setError(AppletConstants.ERR_LDAP_CFG_TIME);
                            bOK = false;
                        }
                    } else {
                        // Identifier undefined
                        AppletLogger.log("readLdapIni: Unrecognized line in smime.conf");
                    }
                    // Set for next iteration
                    strLine = in.readLine();
                }
                in.close();

                // Configured formats go ahead of the existing entries, and the static array is
                // replaced for every instance; e.g. two timeformat lines plus the one default give
                // an array of three with the configured two first.
                if (listTimeFormats.size() > 0) {
                    listTimeFormats.addAll(Arrays.asList(g_DateFormats));
                    g_DateFormats = (SimpleDateFormat[])listTimeFormats.toArray(new SimpleDateFormat[listTimeFormats.size()]);
                }

            } catch (AppletSSLException e) {
                // Failures while setting up the SSL socket factory are reported with the same code
                // as plain I/O failures.
                setError(AppletConstants.ERR_LDAP_CFG_IO, e.getMessage());
                AppletLogger.log(e);
                bOK = false;
            } catch (IOException ioe) {
                // Also catches a malformed "ldap" URL, because MalformedURLException is a subclass
                // of IOException.
                setError(AppletConstants.ERR_LDAP_CFG_IO, ioe.getMessage());
                AppletLogger.log(ioe);
                bOK = false;
            }
        }
        // These checks run even after an earlier failure, and because each one overwrites the
        // previous error, the combined message below is the one left when both lists are empty.
        if (m_vTrustedLdapServer == null || m_vTrustedLdapServer.size() == 0) {
            setError(AppletConstants.ERR_LDAP_CFG_IO, "No trusted cert URL");
            bOK = false;
        }
        if (m_vCertLdapServer == null || m_vCertLdapServer.size() == 0) {
            setError(AppletConstants.ERR_LDAP_CFG_IO, "No LDAP URL for encryption cert retrieval");
            bOK = false;
        }
        if ((m_vTrustedLdapServer == null || m_vTrustedLdapServer.size() == 0) &&
                (m_vCertLdapServer == null || m_vCertLdapServer.size() == 0)) {
            setError(AppletConstants.ERR_LDAP_CFG_IO, "No trusted cert URL; No LDAP URL for encryption cert retrieval");
            bOK = false;
        }

        return bOK;
    }

    /**
     * Cache keyed by the exact address string given to lookupCert; it lives as long as this
     * instance, and no method here removes entries.
     */
    private Hashtable cachedCerts = new Hashtable();

    /**
     * Returns null when the address has not been cached.
     */
    protected X509Certificate[] getCachedCerts(String sEmail) {
        return (X509Certificate[]) cachedCerts.get(sEmail);
    }

    /**
     * Null results are not stored, so an address whose lookup found nothing is looked up again on
     * the next call.
     */
    protected void addtoCache(String sEmail, X509Certificate[] arrCerts) {
        if (arrCerts == null) {
            AppletLogger.log("addtoCache: caching no Certificates for " + sEmail);
        } else {
            AppletLogger.log("addtoCache: caching " + arrCerts.length + " Certificates for " + sEmail);
            cachedCerts.put(sEmail, arrCerts);
        }
    }

    /**
     * Looks up the certificates for an address, using the cache first.
     */
    protected X509Certificate[] lookupCert(String sEmail) throws AddressException, CertificateException {
        X509Certificate[] arrCerts = null;
        arrCerts = getCachedCerts(sEmail);
        // On a cache miss the source follows m_bUseLDAP: an LDAP directory when it is true, a WMAP
        // request otherwise.
        if (arrCerts == null) {
            if (m_bUseLDAP) {
                arrCerts = lookupCertLDAP(sEmail);
            } else {
                arrCerts = lookupCertWMAP(sEmail);
            }
            // Cached only when certificates were found; addtoCache ignores a null result.
            addtoCache(sEmail, arrCerts);
        } else {
            AppletLogger.log("lookupCert: using Cached Certificates for " + sEmail);
        }

        return arrCerts;
    }

    /**
     * Fetches the verifying certificate of the recipient from the local
	 * address book.
	 */
    
    protected X509Certificate fetchFromAddressBook(String senderEmail, String recipientEmail) {
    	X509Certificate cert = null;
    	try {
    		// Certificates come from a file named "<recipient>.cer" in a fixed local directory.
    		File baseDir = new File("C:/smimedata");
    		File certFile = new File(baseDir, recipientEmail + ".cer");
    		String basePath = baseDir.getCanonicalPath() + File.separator;
    		// Compares canonical paths so that a recipient value resolving outside the base
    		// directory, e.g. one containing "../", returns null before any file is opened.
    		if (!certFile.getCanonicalPath().startsWith(basePath)) {
    			AppletLogger.log("fetchFromAddressBook: invalid recipient address " + recipientEmail);
    			return null;
    		}
    		URL certUrl = certFile.toURI().toURL();
    		// A missing file raises an IOException here, which is logged below, so the method
    		// returns null.
    		InputStream certStream = certUrl.openStream();
    		CertificateFactory cf = CertificateFactory.getInstance("X.509");
    		// An empty stream leaves cert null; every failure in this method is logged and also
    		// ends in null instead of an exception.
    		if (certStream.available() > 0) {
    			cert = (X509Certificate) cf.generateCertificate(certStream);
    		}
    	} catch (MalformedURLException ex) {
    		AppletLogger.log(ex);
    	} catch (IOException ex) {
    		AppletLogger.log(ex);
    	} catch (CertificateException ex) {
    		AppletLogger.log(ex);
    	}
    	return cert;
    }    

    /**
     * Lookup certificate for recipients that are LDAP entries.
     */
    protected X509Certificate[] lookupCertLDAP(String sEmail)
            throws AddressException, CertificateException {
        // lookup per LDAP

        LDAPApplet ldap = new LDAPApplet(true, true, m_logindn, m_loginpw);
        // Uses the URLs and filter loaded by readLdapIni; CRL checking and chain verification are
        // turned off for retrieval and left to verifyCertificate.
        ldap.setCertLdapServer(m_vCertLdapServer);
        ldap.setTrustedLdapServer(m_vTrustedLdapServer);
        ldap.setCheckCRL(null);
        ldap.setVerifyChain(false);
        ldap.setUserCertFilter(userCertFilter);
        InternetAddress inetAddress = new InternetAddress(sEmail);
        List listCerts = ldap.getCertificateFromLDAP(inetAddress.getAddress(), m_crlRequestURL);

        X509Certificate[] arrCerts = null;
        // No certificates gives a null result with the LDAP helper's error copied into this
        // object's error fields.
        if (listCerts == null || listCerts.size() == 0) {
            m_nLastErrorNumber = ldap.getLastErrorNumber();
            m_strLastErrorMsgText = ldap.getLastErrorMsgText();
        } else {
            arrCerts = new X509Certificate[listCerts.size()];
            for (int idx = 0; idx < listCerts.size(); idx++) {
                Cert cert = (Cert) listCerts.get(idx);
                // Unwraps each Cert the helper returned into its X509Certificate, keeping the
                // helper's order.
                arrCerts[idx] = cert.getX509Certificate();
            }
        }
        // A nonzero LDAP error is copied even when certificates were found, so a non-null result
        // can come back with an error set.
        if (ldap.getLastErrorNumber() != 0) {
            m_nLastErrorNumber = ldap.getLastErrorNumber();
            m_strLastErrorMsgText = ldap.getLastErrorMsgText();

        }

        return arrCerts;
    }

    /**
     * Lookup certificate for recipients that are WMAP entries. It used WMAPCommand.
     */
    protected X509Certificate[] lookupCertWMAP(String sEmail) 
			throws AddressException,
            CertificateException {
        // The request uses the "cert.request.url" endpoint and the WMAP session id, so both must
        // already be set by setAppletParameter.
        WMAPCommand wmap = new WMAPCommand(m_certRequestURL, m_wmapSid);
        InternetAddress inetAddress = new InternetAddress(sEmail);
        List listCerts = null;
        WMAPCommand.WMAPResponse wmapResponse = null;
        X509Certificate[] arrCerts = null;
        //connect to remote server, up to three attempts
		int i = 0;
        // Tries at most three times with a one-second pause after each failure; the first success
        // breaks out, and three failures leave wmapResponse null.
        while (i < 3) {
            try {
                wmapResponse = wmap.requestCertificates(inetAddress.getAddress(), "certUsage");
            } catch (Exception exp) {
                AppletLogger.log("Cert request attempt:" + i);
                AppletLogger.log("Failed to get response from server:" + exp);
                try {
                    Thread.currentThread();
                    Thread.sleep(1000);
                } catch (InterruptedException exp1) {
                    AppletLogger.log("in lookupCertWMAP:" + exp1);
                }
                i++;
                continue;
            }
            break;
        }
        try {
            if (wmapResponse == null) {
                // After three failures one more request is made outside the loop; if it throws
                // too, the catch below logs it and null is returned.
                wmapResponse = wmap.requestCertificates(inetAddress.getAddress(), "certUsage");
            }
            //listCerts is returned as base64 encoded String
            listCerts = wmapResponse.getCertList();

            // -1 means success
            if (wmapResponse.getErrorCode() != -1) {
                // A WMAP error code is recorded, but any certificates in the same response are
                // still decoded below.
                m_nLastErrorNumber = wmapResponse.getErrorCode();
                m_strLastErrorMsgText = wmapResponse.getErrorText();
                AppletLogger.log("WMAP error in lookupCertWMAP for " + sEmail + " :  " + m_strLastErrorMsgText);
            }

            // An empty or missing list returns null without setting an error unless the server
            // reported one.
            if (listCerts != null && listCerts.size() > 0) {
                arrCerts = new X509Certificate[listCerts.size()];
                for (int idx = 0; idx < listCerts.size(); idx++) {
                    String cstr = (String) listCerts.get(idx);
                    // Each entry is Base64 text of a certificate; if decoding fails at some index,
                    // the catch below ends the loop and the array is returned with that slot and
                    // all later slots null.
                    byte[] bits = Base64.decode(cstr);
                    Cert cert = new Cert(bits);
                    arrCerts[idx] = cert.getX509Certificate();
                }
            }
            
        } catch (Exception exp) {
            AppletLogger.log(exp);
        }
        return arrCerts;
    }

    /**
     * Send method code, one of the SEND_ constants below; it starts as SMTP and is changed by the
     * "mail.sendmethod" parameter.
     */
    protected int m_sendMethod = SEND_SMTP;
    protected String m_strSendURL = null;
    protected String m_strSMTPServer = null;
    /**
     * Port taken from "mail.sendurl"; it stays 25 when that value names no port.
     */
    protected int m_nSMTPPort = 25;
    protected boolean m_bDoSmtpsAuth = false;
    /**
     * WMAP session id; setAppletParameter also hands it to AppletSSLContext, and
     * validateAppletParams requires it for the HTTP and HTTPS send methods.
     */
    protected String m_wmapSid = null;
    protected String m_smtpLoginStr = "";
    /**
     * Domains listed in "smtp.nonauth"; each time that parameter is set the list is cleared and
     * rebuilt.
     */
    protected Vector m_vNonAuthDomains = new Vector();

    /**
     * Sets one applet parameter; ignored once the final initialization is done.
     */
    public boolean setAppletParameter(String sParam, String sValue) {
        boolean bOK = false;
        // Values of the session id and cookie are masked as "****" in the log; other values are
        // logged as given.
        boolean bSecret = "wmap.sid".equalsIgnoreCase(sParam) || "wmap.cookie".equalsIgnoreCase(sParam);
        AppletLogger.log("Set Applet param " + sParam + " = " + (bSecret ? "****" : sValue));
        // Once "applet.final.init" has been handled, every later call returns false and changes
        // nothing, including a repeated final init.
        if (m_bFinalInitializationDone == true) {
            AppletLogger.log("Set Applet param called after Final Initialization: cmd ignored");
            return bOK;
        }
        // A null value returns false; init passes null for absent parameters, so those leave the
        // defaults in place. Unknown names also fall through and return false.
        if (sValue != null) {
            if ("wmap.sid".equalsIgnoreCase(sParam)) {
                m_wmapSid = sValue;
                AppletSSLContext.getInstance().setWmapSID(sValue);
                bOK = true;
            } else if ("mail.sendmethod".equalsIgnoreCase(sParam)) {
                if (sValue != null) {
                    // Values match case-insensitively; any other value throws NullPointerException
                    // to the caller instead of returning false.
                    if (sValue.equalsIgnoreCase("smtp")) {
                        m_sendMethod = SEND_SMTP;
                        AppletLogger.log("Send method smtp");
                    } else if (sValue.equalsIgnoreCase("smtps")) {
                        m_sendMethod = SEND_SMTPS;
                        AppletLogger.log("Send method smtps");
                    } else if (sValue.equalsIgnoreCase("http")) {
                        m_sendMethod = SEND_HTTP;
                        AppletLogger.log("Send method http");
                    } else if (sValue.equalsIgnoreCase("https")) {
                        m_sendMethod = SEND_HTTPS;
                        AppletLogger.log("Send method https");
                    } else {
                        AppletLogger.log("Unknown send method");
                        throw new NullPointerException("No mail.sendmethod parameter defined.");
                    }
                }
                bOK = true;
            } else if ("mail.sendurl".equalsIgnoreCase(sParam)) {
                m_strSendURL = sValue;
                bOK = true;
                try {
                    // Splits "host:port" at the first colon, e.g. "mail.example.com:465" gives
                    // server "mail.example.com" and port 465; if the port does not parse, the
                    // server keeps its previous value.
                    if (m_strSendURL.indexOf(':') >= 0) {
                        int colon = m_strSendURL.indexOf(':');
                        String strSMTPPort = m_strSendURL.substring(colon + 1);
                        AppletLogger.log("init: SMTP Port is " + strSMTPPort);
                        m_nSMTPPort = Integer.parseInt(strSMTPPort);
                        m_strSMTPServer = m_strSendURL.substring(0, colon);
                        AppletLogger.log("init: SMTP Server is " + m_strSendURL);
                    } else {
                        m_nSMTPPort = 25;
                        m_strSMTPServer = m_strSendURL;
                    }
                } catch (Exception exp) {
                    // A parse failure only makes the result false for SMTP or SMTPS, so
                    // "mail.sendmethod" must be set before "mail.sendurl"; init calls them in that
                    // order.
                    if (m_sendMethod == SEND_SMTPS || m_sendMethod == SEND_SMTP) {
                        AppletLogger.log(exp);
                        bOK = false;
                    }
                }
            } else if ("smtpauth".equalsIgnoreCase(sParam)) {
                // Boolean.valueOf gives true only for "true" in any case; every other value turns
                // authentication off.
                m_bDoSmtpsAuth = Boolean.valueOf(sValue).booleanValue();
                if (m_bDoSmtpsAuth) {
                    m_smtpLoginStr = new String("");
                }
                bOK = true;
            } else if ("smtp.nonauth".equalsIgnoreCase(sParam)) {
                // "none" leaves the list empty, meaning authentication for all domains; comma
                // lists are trimmed and blanks skipped, e.g. "a.com, ,b.com" gives [a.com, b.com],
                // while a single value is stored untrimmed.
                m_vNonAuthDomains.clear();
                if (sValue == null || sValue.equalsIgnoreCase("none")) {
                    AppletLogger.log("init: SMTP auth for all domains");
                } else if (sValue.indexOf(",") >= 0) {
                    StringTokenizer tokens = new StringTokenizer(sValue, ",");
                    while (tokens.hasMoreTokens()) {
                        String sToken = tokens.nextToken().trim();
                        if (sToken.length() > 0) {
                            AppletLogger.log("init: SMTP No auth for  " + sToken);
                            m_vNonAuthDomains.add(sToken);
                        }
                    }
                } else if (sValue.trim().length() > 0) {
                    AppletLogger.log("init: SMTP No auth for  " + sValue);
                    m_vNonAuthDomains.add(sValue);
                }
                bOK = true;
            } else if ("ldap".equalsIgnoreCase(sParam)) {
                m_strLDAP = sValue;
                bOK = true;
            } else if ("logging".equalsIgnoreCase(sParam)) {
                // Sets logging in AppletLogger as well, so the messages logged by later parameters
                // follow this setting.
                m_bLogging = Boolean.valueOf(sValue).booleanValue();
                AppletLogger.setLogging(m_bLogging);
                System.out.println("logging = " + m_bLogging);
                bOK = true;
            } else if ("crl.request.url".equalsIgnoreCase(sParam)) {
                m_crlRequestURL = sValue;
                AppletSSLContext.getInstance().setCrlProxyUrl(sValue);
                bOK = true;
            } else if ("cert.request.url".equalsIgnoreCase(sParam)) {
                m_certRequestURL = sValue;
                AppletSSLContext.getInstance().setCertProxyUrl(sValue);
                bOK = true;
            } else if ("ocsp.request.url".equalsIgnoreCase(sParam)) {
                m_OCSPRequestURL = sValue;
                AppletSSLContext.getInstance().setOCSPProxyUrl(sValue);
                bOK = true;
            } else if ("service.http.maxpostsize".equalsIgnoreCase(sParam)) {
                // Long.parseLong throws NumberFormatException to the caller for non-numeric text;
                // the same applies to the two parameters that follow.
                maxPostSize = Long.parseLong(sValue);
                bOK = true;
            } else if ("service.http.maxmessagesize".equalsIgnoreCase(sParam)) {
                maxMessageSize = Long.parseLong(sValue);
                bOK = true;
            } else if ("service.http.sslport".equalsIgnoreCase(sParam)) {
                AppletParameters.getInstance().setWmapSSLPort(Integer.parseInt(sValue));
                bOK = true;
            } else if ("local.webmail.smime.crl.checkoverssl".equalsIgnoreCase(sParam)) {
                // Only "0" or "false" turn SSL off for CRL checks; any other value turns it on.
                if (sValue.equals("0") || sValue.equalsIgnoreCase("false")) {
                    AppletParameters.getInstance().setCrlCheckOverSSL(false);
                } else {
                    AppletParameters.getInstance().setCrlCheckOverSSL(true);
                }
                bOK = true;
            } else if ("applet.login.prompt".equalsIgnoreCase(sParam)) {
                // These prompt texts are static fields of PINDialog, so setting them affects every
                // applet instance.
                SMIMEAppletAPI.PINDialog.loginPrompt = sValue;
                bOK = true;
            } else if ("applet.login.accept".equalsIgnoreCase(sParam)) {
                SMIMEAppletAPI.PINDialog.loginAccept = sValue;
                bOK = true;
            } else if ("applet.login.cancel".equalsIgnoreCase(sParam)) {
                SMIMEAppletAPI.PINDialog.loginCancel = sValue;
                bOK = true;
            } else if ("applet.trust.ssl.rootca".equalsIgnoreCase(sParam)) {
                // The value is a list of Base64 certificates separated by ";"; the array is sized
                // by token count, a certificate that fails to parse leaves a null slot and a false
                // result, and the array is installed anyway.
                if (sValue != null && sValue.length() > 0) {
                    StringTokenizer tokens = new StringTokenizer(sValue, ";");
                    X509Certificate cacerts[] = new X509Certificate[tokens.countTokens()];
                    int certIndex = 0;
                    bOK = true;
                    while (tokens.hasMoreTokens()) {
                        String certStr = (String) tokens.nextElement();
                        byte bits[] = Base64.decode(certStr);
                        ByteArrayInputStream in = new ByteArrayInputStream(bits);
                        BufferedInputStream inStream = new BufferedInputStream(in);
                        X509Certificate cert = null;
                        try {
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            cert = (X509Certificate) cf.generateCertificate(inStream);
                        } catch (Exception e) {
                            AppletLogger.log("SSL Root Certs: Cannot read root cert[" + certIndex + "] " + e);
                            bOK = false;
                        }
                        cacerts[certIndex++] = cert;
                    }
                    AppletSSLContext.getInstance().setCacerts(cacerts);
                    AppletLogger.log("SSL Root Certs: " + certIndex + " SSL certificates detected");
                }
            } else if ("applet.trust.chain.rootca".equalsIgnoreCase(sParam)) {
                if (sValue != null && sValue.length() > 0) {
                    StringTokenizer tokens = new StringTokenizer(sValue, ";");
                    // Works like the SSL roots above, but installs the certificates into the
                    // shared trusted LdapCertRetrieval that verifyCertificate uses when LDAP is
                    // off.
                    Cert cacerts[] = new Cert[tokens.countTokens()];
                    int certIndex = 0;
                    bOK = true;
                    while (tokens.hasMoreTokens()) {
                        String certStr = (String) tokens.nextElement();
                        byte bits[] = Base64.decode(certStr);

                        Cert cert = null;
                        try {
                            cert = new Cert(bits);
                        } catch (Exception e) {
                            AppletLogger.log("TrustedCerts: Failed to create cert[" + certIndex + "] " + e);
                            bOK = false;
                        }
                        cacerts[certIndex++] = cert;
                    }
                    LdapCertRetrieval.getTrustedInstance().setTrustedCerts(cacerts);
                    AppletLogger.log("TrustedCerts: " + certIndex + " trusted certificates detected");
                }
            } else if ("applet.timestamp".equalsIgnoreCase(sParam)) {
                try {
                    // Sets the same delta as the "timestampdelta" line of smime.conf; because
                    // readLdapIni runs at final init, a value in the file replaces this one.
                    m_iTSDelta = Integer.parseInt(sValue);
                    bOK = true;
                } catch (NumberFormatException exp) {
                    setError(AppletConstants.ERR_LDAP_CFG_TSDELTA);
                    m_iTSDelta = 0;
                    bOK = false;
                }
            } else if ("wmap.cookie".equalsIgnoreCase(sParam)) {
                AppletLogger.log("Setting Cookie");
                this.m_cookie = sValue;
                AppletSSLContext.getInstance().setCookie(sValue);
                bOK = true;
            } else if ("applet.final.init".equalsIgnoreCase(sParam)) {
                // The flag is set before readLdapIni runs, so the parameters are frozen even when
                // the configuration read fails.
                m_bFinalInitializationDone = true;
                if (m_bUseLDAP) {
                    bOK = readLdapIni();
                } else {
                    bOK = true;
                }
            } 
        }

        return bOK;
    }

    protected boolean m_bFinalInitializationDone = false;

    /**
     * Initialization. Get the needed parameters: Image to display, background
     * color Location of the LDAP parameters
     */
    public void init() {
        // The color parameter is required; when it is absent a NullPointerException is thrown, and
        // Color.decode accepts forms such as "#FFFFFF" or "0xFFFFFF", throwing
        // NumberFormatException for others.
        String color = getOwner().getParameter("color");
        if (color == null) {
            throw new NullPointerException("No color parameter defined.");
        }
        setBackground(Color.decode(color));

        // Open up the image. Not very portable code.
        String image = getOwner().getParameter("image");
        if (image != null) {
            try {
                // The image is read as a system class-path resource sized by available(); any
                // failure, including a missing resource, is swallowed and leaves no image.
                InputStream in = ClassLoader.getSystemResourceAsStream(image);
                byte b[] = new byte[in.available()];
                in.read(b);
                in.close();
                setImage(Toolkit.getDefaultToolkit().createImage(b));
            } catch (Exception e) {
                // The image is optional; failures are ignored.
            }
        }

        // Logging is set first so that later parameters are logged; "color", "image" and "throw"
        // match no branch and return false. Final init is not sent, so callers can still set
        // parameters afterwards.
        setAppletParameter("logging", getOwner().getParameter("logging"));
        setAppletParameter("color", getOwner().getParameter("color"));
        setAppletParameter("image", getOwner().getParameter("image"));
        setAppletParameter("wmap.sid", getOwner().getParameter("wmap.sid"));
        setAppletParameter("mail.sendmethod", getOwner().getParameter("mail.sendmethod"));
        setAppletParameter("mail.sendurl", getOwner().getParameter("mail.sendurl"));
        setAppletParameter("smtpauth", getOwner().getParameter("smtpauth"));
        setAppletParameter("smtp.nonauth", getOwner().getParameter("smtp.nonauth"));
        setAppletParameter("ldap", getOwner().getParameter("ldap"));
        setAppletParameter("throw", getOwner().getParameter("throw"));
        setAppletParameter("crl.request.url", getOwner().getParameter("crl.request.url"));
        // Records that init ran, which only happens when the applet is hosted.
        m_bInBrowser = true;
    }

    /**
     * Parameters validation.
     */
    public boolean validateAppletParams() {
        boolean bValid = false;
        // Clears the error fields directly instead of calling resetError, so the text becomes ""
        // rather than null.
        m_nLastErrorNumber = 0;
        m_strLastErrorMsgText = "";
        StringBuffer bufMissing = new StringBuffer();
        // All problems are collected into one message, so a single call reports every missing
        // parameter together.
        if (m_strSendURL == null || m_strSendURL.length() == 0) {
            bufMissing.append("SMIMEAppletAPI.PARAM_SENDURL param is required ");
        }
        switch (m_sendMethod) {
            case SEND_SMTP:
            case SEND_SMTPS:
                // Params set that wont be use
                if (m_wmapSid != null && m_wmapSid.length() > 0) {
                    AppletLogger.log("SMIMEAppletAPI.PARAM_WMAPSID will be ignored SMTP(S) send method");
                }
                break;
            case SEND_HTTP:
            case SEND_HTTPS:
                if (m_wmapSid == null || m_wmapSid.length() == 0) {
                    bufMissing.append("\n SMIMEAppletAPI.PARAM_WMAPSID is required for HTTP(S) send method");
                }
                // Params set that wont be use
                if (m_bDoSmtpsAuth) {
                    AppletLogger.log("SMIMEAppletAPI.PARAM_SMTPAUTH will be ignored HTTP(S) send method");
                }
                if (m_vNonAuthDomains.size() > 0) {
                    AppletLogger.log("SMIMEAppletAPI.PARAM_SMTPNOAUTH will be ignored HTTP(S) send method");
                }
                break;
            default:
                // Reached only when m_sendMethod holds a value outside the four SEND_ constants.
                bufMissing.append("\n SMIMEAppletAPI.PARAM_SENDMETHOD param is required ");
                break;
        }

        // The "ldap" URL is required whatever m_bUseLDAP is set to.
        if (m_strLDAP == null || m_strLDAP.length() == 0) {
            bufMissing.append("\n SMIMEAppletAPI.PARAM_LDAP param is required ");
        }
        if (bufMissing.length() > 0) {
            setError(AppletConstants.ERR_CFG_ERROR, bufMissing.toString());
        } else {
            bValid = true;
        }
        return bValid;
    }

    // Protected instance - used for repeated calls.
    protected CertVerification m_certVerify = null;
    /**
     * Source of trusted root certificates for chain checks; it is created once, on the first
     * verification, and reused after that.
     */
    protected CertRetrieval m_ldapTrusted = null;

    /**
     * Verifies certificate toVerify, compare the sender with certificate email,
     * validates time when message was sent, verify certificate and check the
     * CRL List.
     *
     * @param toVerify certificate
     * @param bVerify - verify chain
     * @param bCRLCheck - check CRL list
     * @param fEmail - "From" address
     * @param sEmail - sender email address
     * @param dateMsg - time when message was received
     * @return 0 - ok verification>0 - error, verification code (see
     * CertVerify.java for definitions)
     */
    public int verifyCertificate(Cert toVerify, boolean bVerify, boolean bCRLCheck,String fEmail, String sEmail, Date dateMsg) 
    {
        int iVerified = 0;
        try {
            // Check for "From" and Subject Or Alt Name.
            if (sEmail != null || fEmail != null) {
                boolean mailCheck = false;
                String sCertAddr = X509CertWrapper.getSubjectAltName(toVerify.getX509Certificate(), X509CertWrapper.ALT_NAME_RFC822NAME);
                if (sCertAddr == null || sCertAddr.length() == 0) {
                    sCertAddr = X509CertWrapper.getSubjectDNValue(toVerify.getX509Certificate(), "EMAILADDRESS|E");
                }
                if (sEmail != null && sEmail.equalsIgnoreCase(sCertAddr)) {
                    mailCheck = true;
                } else if (fEmail != null && fEmail.equalsIgnoreCase(sCertAddr)) {
                    mailCheck = true;
                }
                if (!mailCheck) {
                    AppletLogger.log("Email mismatch error : sCertAddr : " + sCertAddr);
                    if (sEmail != null) {
                        AppletLogger.log("sEmail : " + sEmail);
                    }
                    if (fEmail != null) {
                        AppletLogger.log("From : " + fEmail);
                    }
                    // email mismatch
                    iVerified = CertVerification.EMAIL_MISMATCH;
                }
            }
            // Chain and CRL checks run only after the address check passes; when both flags are
            // false the method returns 0 without further checks.
            if (iVerified == 0) {
                if (bVerify || bCRLCheck) {
                	// The first call builds the verifier and adds the trusted root once; later
                	// calls only update the chain flag and the CRL checker.
                	if (m_certVerify == null) 
					{
						m_certVerify = new CertVerify();
						m_certVerify.setVerifyChainFlag(bVerify);
						if (bCRLCheck) {
							m_certVerify.setCheckCRL(getCRLChecker());
						}
						// Set certificates to verify chain with
						if (m_ldapTrusted == null) {
							// In LDAP mode each trustedurl replaces the previous retrieval, so the
							// last configured URL is the one used; it relies on readLdapIni having
							// filled m_vTrustedLdapServer.
							if (m_bUseLDAP) {
								Enumeration e = m_vTrustedLdapServer.elements();
								while (e.hasMoreElements()) {
									String strTrusted = (String) e.nextElement();
									m_ldapTrusted = new LdapCertRetrieval(strTrusted, m_logindn, m_loginpw);
								}
							}
							else 
							{
								m_ldapTrusted = LdapCertRetrieval.getTrustedInstance();
							}
						}
						m_certVerify.addTrustedRoot(m_ldapTrusted);
					} 
					else
					{
						m_certVerify.setVerifyChainFlag(bVerify);
						if (bCRLCheck) {
                        m_certVerify.setCheckCRL(getCRLChecker());
						}
						else {
                        // Clears the CRL checker that an earlier call may have set on the reused
                        // verifier, so CRL checks are skipped this time.
                        m_certVerify.setCheckCRL(null);
						}
					}
					// Validate dates if possible
					AppletLogger.log("isCertificateVerified: extracting info");
					// The message date comes from the caller; getMessageTime can supply null when
					// either time is missing.
					iVerified = m_certVerify.verifyCert(toVerify, dateMsg);
				}
			}
		} catch (Exception exp) {
			// Error in code or certificate.
			AppletLogger.log(exp);
			AppletLogger.log("verifyCertificate: caught exception: verify cert failed: " + fEmail + " message: " + exp.getMessage());
			// Any exception, including one from an unset trusted-server list, is recorded and
			// turned into VERIFY_ERROR instead of being thrown.
			setError(AppletConstants.ERR_CERT_VERIFY, exp.getMessage());
			iVerified = CertVerification.VERIFY_ERROR;
		}
		return iVerified;
	}
              
    
    protected void setError(AppletConstants.ErrorValue error) {
        // Records the error's code together with its default text.
        setError(error.m_iCode, error.m_sError);
    }

    protected void setError(AppletConstants.ErrorValue error, Throwable cause) {
        // Adds the cause's message after the default text.
        setError(error.m_iCode, error.m_sError + " Exception : " + cause.getMessage());
    }

    protected void setError(AppletConstants.ErrorValue error, String sDetail) {
        // The detail text replaces the default text while the error's code is kept.
        setError(error.m_iCode, sDetail);
    }

    protected void setError(int nError, String sError) {
        // Every overload ends here: the text is logged and both last-error fields are overwritten.
        AppletLogger.log(sError);
        m_nLastErrorNumber = nError;
        m_strLastErrorMsgText = sError;
    }

    public void resetError() {
        m_nLastErrorNumber = 0;
        m_strLastErrorMsgText = null;
    }

    /**
     * Subclasses return the applet whose getParameter values init reads.
     */
    protected abstract Applet getOwner();

    protected void setImage(Image newImage) {
        m_image = newImage;
    }
    
    protected String m_crlRequestURL = null;
    protected String m_certRequestURL = null;
    protected String m_OCSPRequestURL = null;

    /**
     * Paths ending in "crl.msc" or "crlcheck.jsp" get a WMAP checker carrying the session id; any
     * other URL, or a malformed one, falls back to CertCRL.
     */
    protected CertCRLCheck getCRLChecker() {
        try {
            URL url = new URL(m_crlRequestURL);
            String path = url.getPath();
            if (path.endsWith("crl.msc") || 
                    path.endsWith("crlcheck.jsp")) {
                return new WMAPCrlCheck(m_crlRequestURL, m_wmapSid);
            }
        } catch (MalformedURLException ex) {
            AppletLogger.log("CRL URL Error: " + ex);
        }
        return new CertCRL(m_crlRequestURL);
    }

    /**
     * Static and shared by all instances; readLdapIni can put configured patterns ahead of this
     * RFC 822 pattern.
     */
    public static SimpleDateFormat[] g_DateFormats = {
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z"), // RFC 822 style date
    };
    /**
     * Get the time to check the message's certificate against: the received
     * time, or the sent time if the received time minus the timestamp delta
     * is before it.
     *
     * @return the message time, or null if sent or received time is missing
     */
    protected Date getMessageTime(SmimeMessage msg) {
        Date dateMsg = null;

        Date dateSent = msg.getSent();
        Date dateReceived = msg.getReceived();
        if (dateSent != null && dateReceived != null) {
            // With a delta of 0 the received time is used whenever both times exist.
            if (m_iTSDelta == 0) {
                dateMsg = dateReceived ;
            } else {
                // Check time difference between 
                // if message contains both dates
                Date dateDiff = new Date(dateReceived.getTime() - m_iTSDelta * 1000);
                // E.g. with a delta of 300, received at 10:05:00 and sent at 10:02:00, 10:00:00 is
                // before the sent time, so the sent time is used; if it was sent at 09:58:00, the
                // received time is used.
                if (dateDiff.before(dateSent)) {
                    dateMsg = dateSent;
                }else {
                    dateMsg = dateReceived;
                }
            }
        }

        return dateMsg;
    }
    
    /**
     * Set to true only by init.
     */
    protected boolean m_bInBrowser;

    protected Image getImage() {
        return m_image;
    }

    /**
     * Both limits start at 2000000 and are replaced by the "service.http.maxpostsize" and
     * "service.http.maxmessagesize" parameters.
     */
    protected long maxPostSize = 2000000L;
    protected long maxMessageSize = 2000000L;
    /*
     * Keep track of the UID of the message being returned. default is -1
     */
    protected int m_nlastUID = -1;

    protected void setLastUID(int nUID) {
        m_nlastUID = nUID;
    }

    public int getLastUID() {
        return m_nlastUID;
    }

    /**
     * Send method codes stored in m_sendMethod and switched on by validateAppletParams.
     */
    protected static final int SEND_SMTP = 0;
    protected static final int SEND_SMTPS = 1;
    protected static final int SEND_HTTP = 2;
    protected static final int SEND_HTTPS = 3;
    /**
     * WMAP cookie from the "wmap.cookie" parameter; it is also handed to AppletSSLContext.
     */
    protected String m_cookie = null;
    /**
     * When false, its initial value, lookups use WMAP, trusted roots come from the shared trusted
     * instance, and final init skips readLdapIni.
     */
    protected boolean m_bUseLDAP = false;
}
