/*
 * Pairs an X509 certificate with a provider string and an ID, and formats them as a one-line,
 * colon-separated description. The email in that description comes from two static helpers. The
 * first looks up the certificate's subject alternative names by type, and the DN parser is used
 * only when that gives null or an empty string. Both helpers log or swallow their failures and
 * return null when nothing matches.
 */
package com.sun.messaging.smime.applet;

import java.security.Principal;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class X509CertWrapper {
    /**
     * Tag 1 is the rfc822Name (email) entry in the lists returned by
     * X509Certificate.getSubjectAlternativeNames.
     */
    public static final int ALT_NAME_RFC822NAME = 1;
    /**
     * Pipe-separated alternatives, any one of which getSubjectDNValue accepts as an attribute
     * name, compared case-insensitively.
     */
    public static final String SUBJECT_DN_EMAIL = "EMAILADDRESS|E";
    private X509Certificate m_cert;
    private String m_sProvider;
    private String m_sID;

    public X509CertWrapper( X509Certificate cert, String sProvider, String sID )
    {
        m_cert      = cert;
        m_sProvider = sProvider;
        m_sID       = sID;
    }

    /************************************************************************/
    /*                                                                      */
    /* PACKAGE METHODS                                                      */
    /*                                                                      */
    /************************************************************************/
    X509Certificate getCert()
    {
        return m_cert;
    }

    String getProvider()
    {
        return m_sProvider;
    }

    String getID()
    {
        return m_sID;
    }

    /**
     * Appends to the caller's buffer and returns that buffer's whole contents, including any text
     * it held before the call.
     */
    public String toString( StringBuffer buffer )
    {
        buffer.append( getCert().getSubjectDN().getName() );

        buffer.append(":");
        buffer.append(" Provider=");
        buffer.append( getProvider() );

        buffer.append(":");
        buffer.append(" ID=");
        buffer.append( getID() );

        // The alternative-name email is preferred; if both lookups find nothing, the Email segment
        // is left empty.
        String sEmail = getSubjectAltName( getCert(), ALT_NAME_RFC822NAME );
        if ( sEmail == null || sEmail.length() == 0 ) {
            sEmail = getSubjectDNValue( getCert(), SUBJECT_DN_EMAIL );
        }
        buffer.append(":");
        buffer.append(" Email=");
        buffer.append( sEmail != null ? sEmail : "" );

        buffer.append(":");
        buffer.append(" Serial No=");
        // BigInteger.toString gives the serial in decimal.
        buffer.append(getCert().getSerialNumber().toString());

        buffer.append(":");
        Date d = getCert().getNotAfter();
        // When there is no expiry date, only the "Expires On" part is left out; the ":" separator
        // before it is still appended.
        if ( d != null ) {
            buffer.append(" Expires On=");
            // Uses the deprecated Date getters, which work in the local time zone: getMonth is
            // zero-based, so it gets +1, and getYear counts from 1900, so it gets +1900.
            buffer.append(Integer.toString(d.getMonth() + 1));
            buffer.append( "/" );
            buffer.append(Integer.toString(d.getDate()));
            buffer.append( "/" );
            buffer.append(Integer.toString(d.getYear() + 1900));
        }

        return buffer.toString();
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        return toString( buffer );
    }

    /************************************************************************/
    /*                                                                      */
    /* STATIC FUNCTIONS                                                     */
    /*                                                                      */
    /************************************************************************/
    public static String getSubjectAltName(X509Certificate cert, int iType)
    {
        String sName = null;

        try
        {
            // Returns null when the certificate has no such extension. Each element is a List
            // whose first item is the Integer type and whose second item is the value.
            Collection colAltNames = cert.getSubjectAlternativeNames();
            if ( colAltNames != null )
            {
                Iterator    it = colAltNames.iterator();
                while ( it.hasNext() ) {
                    List                        list    = (List) it.next();
                    Integer                     intType = (Integer) list.get(0);
                    // The first entry with the requested type wins, and later entries of that type
                    // are ignored.
                    if ( intType != null && intType.intValue() == iType ) {
                        // The cast assumes a String value, as the JDK supplies for rfc822Name and
                        // the other string-valued name types.
                        sName = (String) list.get(1);
                        break;
                    }
                }
            }
        }
        catch( CertificateParsingException exp )
        {
            // A parse failure is only logged, and the method returns null.
            AppletLogger.log( exp );
        }
        return sName;
    }

    /**
     * Splits the subject DN on commas and each part on "=", then returns the value of the first
     * attribute whose name matches a wanted name. For example, DN "CN=Test, O=Org" with sWanted
     * "o" gives "Org". A value that itself contains "=" is cut off at that sign.
     */
    public static String getSubjectDNValue( X509Certificate cert, String sWanted ) {
        String          sDNVal = null;

        Principal pri = cert.getSubjectDN();
        String sSubjectDN = pri.toString();

        StringTokenizer tokens  = new StringTokenizer(sSubjectDN, ",");
        String[]        arrWanted = new String[] { sWanted };
        // "EMAILADDRESS|E" becomes the trimmed names {"EMAILADDRESS", "E"}. A name without a pipe
        // is used as given, untrimmed.
        if ( sWanted.indexOf( "|" ) >= 0 ) {
            ArrayList       listWant = new ArrayList();
            StringTokenizer tokWant  = new StringTokenizer( sWanted, "|" );
            while ( tokWant.hasMoreTokens() ) {
                listWant.add( tokWant.nextToken().trim() );
            }
            arrWanted = (String[]) listWant.toArray(new String[listWant.size()]);
        }
        while (tokens.hasMoreTokens())
        {
            String          sField       = tokens.nextToken();
            StringTokenizer tokensField = new StringTokenizer( sField, "=" );
            String          sName       = null;
            String          sValue      = null;
            // A part with no "=" yields a name but a null value, so a match on it returns null.
            if  ( tokensField.hasMoreTokens() ) {
                    sName  = tokensField.nextToken().trim();
            }
            if  ( tokensField.hasMoreTokens() ) {
                    sValue = tokensField.nextToken().trim();
            }
            if  ( sName != null )
            {
                for ( int idx = 0; idx < arrWanted.length; idx++ )
                {
                // Matching ignores case and returns at once, so earlier DN attributes take
                // priority over later ones.
                if ( sName.equalsIgnoreCase( arrWanted[idx] ) )
                    {
                        sDNVal = sValue;
                        return sDNVal;
                    }
                }
            }
        }
        // Null when no attribute name matches.
        return sDNVal;
    }
}
