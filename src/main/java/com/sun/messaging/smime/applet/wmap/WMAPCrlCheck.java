/*
 * Checks a certificate's revocation status by asking the WMAP server about each supported CRL
 * distribution point of the certificate in turn. One WMAPCommand is reused, so each crlCheck call
 * overwrites the previous point's fields in its map. The first REVOKED or NOTREVOKED answer ends
 * the loop; UNDETERMINED from every point, or no points at all, leaves UNDETERMINED.
 */
package com.sun.messaging.smime.applet.wmap;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.applet.exception.CertiaException;
import com.sun.messaging.smime.security.Cert;
import com.sun.messaging.smime.security.cert.CertCRLCheck;
import com.sun.messaging.smime.security.cert.CertVerify;
import com.sun.messaging.smime.security.ssl.AppletSSLException;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * CRL check through the WMAP server.
 */
public class  WMAPCrlCheck implements CertCRLCheck {
    private String m_sSid;
    private String m_sURL;

    public WMAPCrlCheck(String sUrl, String sSid) {
        m_sSid=sSid;
        m_sURL=sUrl;
    }

    @Override
    public int validateCertAgainstCRL(CertVerify certVerify,
				      Cert cert,
	  			      Date dateCRL) 
	throws CertiaException, AppletSSLException {

	AppletLogger.logEntry("WMAPCrlCheck.validateCertAgainstCRL");
    	AppletLogger.log("Crl check "+cert.getSubjectName());

	WMAPCommand command = new WMAPCommand(m_sURL, m_sSid);
        AppletLogger.log("CRL URL: "+m_sURL);

       	// only send supported URI schemes
       	List listSupported = new ArrayList();
       	// Only distribution points with these schemes are requested from the certificate.
       	listSupported.add("http");
       	listSupported.add("https");
       	listSupported.add("ldap");

        // Issuer name in the RFC 2253 form returned by X500Principal.getName().
        String issuerDN = 
	  cert.getX509Certificate().getIssuerX500Principal().getName();

        List listDist = cert.getDistributionPointURLs(listSupported);
	BigInteger bigSerial = cert.getSerialNumber();

	int nResult = UNDETERMINED;

	// loop till we have an answer: 0 or 1 stops, 2 tries the next distribution point
	try
	{
	    Iterator itDist= listDist.iterator();

	    while ( itDist.hasNext() )
	    {
		// An UNDETERMINED answer falls through to the next point.
		int nVal = command.crlCheck( (String)itDist.next(), bigSerial,
					     dateCRL, issuerDN );
                if ( nVal == REVOKED )
		{
		    nResult = REVOKED;
		    break;
		}

		if ( nVal == NOTREVOKED )
		{
		    nResult = NOTREVOKED;
		    break;
		}
	    }
	}
	catch ( MalformedURLException exp )
	{
            // URL and I/O failures at any point abort the whole check as a CertiaException instead
            // of moving on to the next point.
            throw new CertiaException( "Bad CRL WMAP cmd ", exp );
	}
	catch ( IOException exp )
	{
            throw new CertiaException( "CRL check error ", exp );
	}

	AppletLogger.logExit("WMAPCrlCheck.validateCertAgainstCRL");
	return nResult;
    }

}
