package com.sun.messaging.smime.security;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.applet.exception.CertiaException;
import com.sun.messaging.smime.applet.exception.CertiaSecurityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * The Cert class represents a X509 certificate
 */
public class Cert
	implements Serializable
{
    // the offsets of the bits into the key usage array
    public static final int DIGITAL_SIGNATURE			= 0;
    /**
     * These values index both the array from getKeyUsage and keyUsageStrings, so their order must
     * match the key usage bit positions 0 to 8.
     */
    public static final int NONREPUDIATION				= 1;
    public static final int KEY_ENCIPHERMENT			= 2;
    public static final int DATA_ENCIPHERMENT			= 3;
    public static final int KEY_AGREEMENT				= 4;
    public static final int KEY_CERT_SIGN				= 5;
    public static final int CRL_SIGN					= 6;
    public static final int ENCIPHER_ONLY				= 7;
    public static final int DECIPHER_ONLY				= 8;

    /**
     * Human readable key usage text 
     */
	public static final String[] keyUsageStrings = {
		"Digital Signature",
		"Non-Repudiation",
		"Key Encipherment",
		"Data Encipherment",
		"Key Agreement",
		"Certificate Signing",
		"Crl Signing",
		"Encipher Only",
		"Decipher Only"
	};

	/**
	 * Null when no certificate is set; otherwise it holds the encoded certificate that m_x509 was
	 * built from.
	 */
	private byte[] m_Cert = null;
	/**
	 * Holds the CRL distribution points extension value once found. It stays null while the
	 * extension is absent, so those lookups are repeated on each call.
	 */
	private byte[] m_bytesDistPoints = null;

	X509Certificate m_x509 = null;

	/**
	 * a plain cert as there is no data here
	 */
	public Cert() {
		m_Cert = null;			
	} 	
	
	/**
	 * Class constructor taking the DER encoding of the certificate as input
	 * @param data binary representation of the certificate
	 * @throws com.sun.messaging.smime.applet.exception.CertiaException
	 * thrown if the data passed to generate the certificate was erroneous
	 */
	public Cert(byte[] data) 
		throws CertiaException
	{
		setCert(data);			
	}
	
	/**
	 * Class constructor from a X509Certificate
	 * @param cert the X509 certificate
	 * @throws CertiaException invalid certificate 
	 */
	public Cert(X509Certificate cert) 
		throws CertiaException
	{
		// The certificate object is kept as given and only its encoding is copied out, so nothing
		// is parsed again.
		m_x509 = cert;
		try {
			m_Cert = cert.getEncoded();
		} catch (Exception exp) {
			throw new CertiaException("Invalid certificate",exp);
		}
	}	
	
	/**
	 * set the binary encoding of the certificate
	 * @param data the binary representation of the certificate
	 * @throws com.sun.messaging.smime.applet.exception.CertiaException invalid certificate data passed
	 */
	public void setCert(byte[] data) 
		throws CertiaException
	{
		if (data==null) {
			m_Cert = null;			
			m_x509 = null;			
		} else {
			// A private copy, so later changes to the caller's array do not alter the stored
			// encoding.
			m_Cert  = new byte[data.length];
			System.arraycopy(data,0,m_Cert,0,data.length);
			// parse the certificate
			try {			
				ByteArrayInputStream bIn = new ByteArrayInputStream(data);
				CertificateFactory cFactory = CertificateFactory.getInstance( "X.509" );
				m_x509 = (X509Certificate)cFactory.generateCertificate(bIn);
			} catch (Exception e) {
				// Both fields are cleared on a parse failure, so the object never holds bytes
				// without a matching parsed certificate.
				m_Cert = null;			
				m_x509 = null;			
				throw new CertiaException("Cert.setCert:  Invalid BER encoded certificate!");
			}
		}
	}
	
	/**
	 * get the binary representation of the certificate
	 * @return the binary encoding of the certificate. Null if no certificate was set
	 */
	public byte[] getCert() {
		return m_Cert;
	}

	/**
	 * grab the X509Certificate if already loaded
	 * @return X509Certificate or null
	 */
	public X509Certificate getX509Certificate() {
		return this.m_x509;
	}
	
	/**
	 * get the length of the contained binary x.509 certificate
	 * @return the length of the binary representation
	 */
	public int getCertLength() {
		// Requires a certificate to be set; with m_Cert null this throws NullPointerException.
		return m_Cert.length;
	}

	/**
	 * get the public key, logging any failure to decode it
	 * @return PublicKey or null
	 */
	public PublicKey getPublicKey()
	{
		try {
			if(m_x509 == null)
				return null;
			else	
				return m_x509.getPublicKey(); 
		}catch(Exception e) {
			handleException(e); 
			return null;
		}
		
	}
	
	/**
	 * Extract the name of the certificate issuer
	 * @return name of the certificate issuer
	 */
	public String getIssuerName() 
	{
		if(m_x509 == null) 
			return null;
		return m_x509.getIssuerX500Principal().getName();
	}

	/**
	 * check if this is the certificate for a match of the
	 * Serialnumber and Issuer name
	 * @param issuerSerial issuer name and serial number in DER
	 * @return true if match false if no match
	 */
	public boolean compareIssuerAndSerialNumber(byte[] issuerSerial) 
	{
		if(m_x509 == null) 
			return false;
		// This is a byte-for-byte comparison, so the argument must be encoded exactly as
		// getIssuerAndSerialNumber encodes it. If encoding fails, null is compared, and that
		// matches a null argument.
		byte[] compare = getIssuerAndSerialNumber();
		return Arrays.equals(compare, issuerSerial);
	}

	/**
	 * check the validity of the certificate against a test date
	 * @param date check if the cert is valid for this date
	 * @return true if valid for specified date
	 */
	public boolean checkValidity(Date date)
	{
		if(m_x509 == null)
			return false;
		try {
			m_x509.checkValidity(date);
			return true;
		} catch (java.security.cert.CertificateExpiredException e) {
			return false;
		} catch (java.security.cert.CertificateNotYetValidException e) {
			return false;
		}
	}
	
	/**
	 * check the validity of the certificate against the current system date
	 * @return true if valid for current system date
	 */
	public boolean checkValidity()
	{
		if(m_x509 == null)
			return false;
		try {
			m_x509.checkValidity();
			return true;
		} catch (java.security.cert.CertificateExpiredException e) {
			return false;
		} catch (java.security.cert.CertificateNotYetValidException e) {
			return false;
		}
	}
	
	/**
	 * extract the DER encoding of the issuer name and serial number
	 * @return DER encoding of the issuer name and serial number
	 */
	public byte[] getIssuerAndSerialNumber() 
	{
		if(m_x509 == null)
			return null;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		
		X500Name issuerName = X500Name.getInstance(m_x509.getIssuerX500Principal().getEncoded());
		IssuerAndSerialNumber encoder = new IssuerAndSerialNumber(
			issuerName, 
			m_x509.getSerialNumber()
		);
		DEROutputStream derOut = new DEROutputStream(byteOut);
		try {
			derOut.writeObject(encoder);
		} catch (IOException e) { 
			handleException(e); 
			return null;
		}

		// The returned bytes are only what was written to derOut above.
		return byteOut.toByteArray();
	}
	
	/**
	 * Extract the name of the certificate subject
	 * @return name of the certificate subject
	 */
	public String getSubjectName() 
	{
		if(m_x509 == null)
			return null;
		return m_x509.getSubjectDN().toString();
	}

	/**
	 * get the serial number of the certificate
	 * @return serial number of the certificate
	 */
	public BigInteger getSerialNumber()
	{
		if(m_x509 == null)
			return null;
		return m_x509.getSerialNumber();
	}	
	
	/**
	 * performs a plain compare with the contained certificate
	 * @param o the object to compare with
	 * @return true if equal
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o == null) 
			return false;
		// Class names are compared, so a subclass instance never equals a plain Cert. Two Certs
		// with no data compare equal, since both encodings are null.
		if(!o.getClass().toString().equals(this.getClass().toString()))
			return false;
		return Arrays.equals(this.getCert(), ((Cert)o).getCert());
	}
	
	/**
	 * extract the key usage where the int indices are values from Cert KeyUsage
	 * @return array of bool values with Cert's DIGITAL_SIGNATURE == 0 etc
	 * @throws com.sun.messaging.smime.applet.exception.CertiaSecurityException 
	 */
	public boolean[] getKeyUsage() 
		throws CertiaSecurityException 
	{

		if(m_x509 == null)
			return null;
		return m_x509.getKeyUsage();
	}
	
	/**
	 * extract the key usage as list of named strings
	 * @return human readable array of strings
	 * @throws com.sun.messaging.smime.applet.exception.CertiaSecurityException
	 */
	public String[] getKeyUsageStrings()
		throws CertiaSecurityException 
	{
		// Entry i of the usage array maps to keyUsageStrings[i], which has nine entries. For
		// example, usage {true,false,true} gives "Digital Signature" and "Key Encipherment".
		ArrayList usageStrings = new ArrayList();
		// get the bool array
		boolean[] usage = getKeyUsage();
		if(usage == null)
			return null;
		// do the mapping
		for(int index=0; index<usage.length; index++ ) {
			if(usage[index] == true)
				usageStrings.add(keyUsageStrings[index]);
		}
			
		return (String[])usageStrings.toArray(new String[usageStrings.size()]);
	}
    
	// encapsulate the logging
	private void handleException(Exception e) {
		AppletLogger.log(e);
	}	


	/** 
	 * see if cert has CRL dist points
	 * @return true if has printable distribution points, otherwise false
	 */
	public boolean hasDistributionPoints() {
		
		// Requires a certificate to be set, because getDistributionPoints reads m_x509 without a
		// null check.
		return (getDistributionPoints() != null);

	}
	
	/**
	 * get dist URLS for forms such as http://, https:// or such as
	 * @param listProtocols protocols to check for. Ignore other dist points
	 * @return list of URL strings  
	 */
	public List getDistributionPointURLs(List listProtocols){
	
		ArrayList dpURLs = new ArrayList();		
		try{
			// Each element of a top-level sequence is one distribution point. Any parse error is
			// logged, and the URLs collected before it are still returned.
			byte[] arrExtValue = getDistributionPoints();				
			if(arrExtValue != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(arrExtValue);
				ASN1InputStream asi = new ASN1InputStream(bais);
				DERObject object = asi.readObject();
				while(object != null) {
					// Now extract the CDP extension sequences 									
					ASN1Sequence sequence = ASN1Sequence.getInstance(object);					
					for (int index=0; index!=sequence.size(); index++) {					
						ASN1Sequence sequ = ASN1Sequence.getInstance(sequence.getObjectAt(index));						
						getFromSequence(sequ, listProtocols, dpURLs);						
					}
					object = asi.readObject();
				}
			}
		} catch (Exception exp) { 
			AppletLogger.log(exp);
			AppletLogger.log("Failure during reading of distribution point sequence");
		}
							
		return dpURLs;
	}
									
	// find the CRL distribution points, caching the extension value once found
	private byte[] getDistributionPoints() {
		
		if(m_bytesDistPoints==null){
			// The value arrives wrapped in an OCTET STRING, so it is unwrapped once below to reach
			// the distribution points sequence.
			byte[] arrExtValue = m_x509.getExtensionValue(X509Extension.cRLDistributionPoints.getId());
			
			if(arrExtValue!=null){
	
				ByteArrayInputStream byteIn = new ByteArrayInputStream(arrExtValue);
				ASN1InputStream aIn = new ASN1InputStream(byteIn);
								
				try {
					DERObject derobj = aIn.readObject();			
					DEROctetString oct = (DEROctetString)derobj;
				
					m_bytesDistPoints = oct.getOctets();
				}catch(IOException exp){
					AppletLogger.log(exp);
				}
						
			}else {
				// fall back to parsing the raw certificate for the extension
				
		        // This path decodes the stored encoding directly with the ASN.1 certificate
		        // structure, instead of the provider's extension lookup.
		        ByteArrayInputStream bIn = new ByteArrayInputStream(m_Cert);
				ASN1InputStream dIn = new ASN1InputStream(bIn);
				X509Extension x509Ext = null;
				try {
					DERObject derobj = dIn.readObject();
					ASN1Sequence seq = (ASN1Sequence)derobj;
					X509CertificateStructure certStructure = new X509CertificateStructure(seq);
					X509Extensions x509Exts = certStructure.getTBSCertificate().getExtensions();
					if(x509Exts != null)
						x509Ext = x509Exts.getExtension(X509Extension.cRLDistributionPoints);
				}catch(IOException exp){
					AppletLogger.log(exp);
				}
				
				if(x509Ext != null) {
					ASN1OctetString asn1Oct = x509Ext.getValue();
					m_bytesDistPoints = asn1Oct.getOctets();
				}
				
			}
		}	
					
		return m_bytesDistPoints;		
	}
	
	// drill down into a distribution point
	private void getFromSequence(ASN1Sequence sequence, List listProtocols, List dpURLs) throws MalformedURLException
	{
			// Every element is expected to be a tagged object; empty ones are skipped.
			for (int index=0; index!=sequence.size(); index++) {			
				DERTaggedObject tag1 = ((DERTaggedObject) sequence.getObjectAt(index));				
					
				if (tag1.isEmpty()) {
					continue;
				}
				
				Object objtag1 = tag1.getObject();
				if( !(objtag1 instanceof DERTaggedObject)) {
					AppletLogger.log("in getFromSequence: index="+index+" tag1 is not a DERTaggedObject: skipping it");
					continue;
				}				
				
				// The inner tagged object holds either a list of names or a single name. Each case
				// is handled separately below.
				DERTaggedObject tag2 = ((DERTaggedObject) tag1.getObject());
				if (tag2.isEmpty()) {					
					continue;
				}	
				
				// finally, we have the real URI; the encoding varies,
				// so we check for object type and handle each case
				Object objCDP = tag2.getObject();
				if(objCDP instanceof ASN1Sequence)
				{
					// we've got some multiple distribution point entries
					// get the list of URIs
					ASN1Sequence seq2 = (ASN1Sequence) objCDP;
					for (Enumeration e = seq2.getObjects(); e.hasMoreElements();) {
						Object objDist = e.nextElement();
						if (objDist instanceof DERTaggedObject)
						{
							String sURL = this.StringFromTaggedObject((DERTaggedObject) objDist);
							addDistributionPoint(listProtocols, sURL, dpURLs);
						}
					}
				}
				else if (objCDP instanceof DERTaggedObject)
				{
					// this cert has only a single distribution point
					String sURL = this.StringFromTaggedObject((DERTaggedObject) objCDP);
					addDistributionPoint(listProtocols, sURL, dpURLs);
				}
				else
				{
					// we do not know what kind of objects these are
					throw new RuntimeException("Failed to parse ASN1 CDP object "+ objCDP.getClass().getName());
				}				
			}			
	}

	// extract the String from in DERTaggedObject
	private String StringFromTaggedObject(DERTaggedObject tagObj)
	{		
		
		DEROctetString oct = (DEROctetString)tagObj.getObject();
        byte[] octets = oct.getOctets();
        // The bytes are decoded with the platform default charset.
        return new String(octets);
	}
	
	// add URI to list and do protocol filtering
	private void addDistributionPoint(List listProtocols, String sDist, List dpURLs)
	{
		// A null protocol list disables filtering, so every distribution point is added.
		if(listProtocols != null) 
		{
			AppletLogger.log("Found dist point " + sDist);
			
			// find the protocol in the string
			String sProtocol = "";
			if( sDist.indexOf(":") > 0)
				sProtocol = sDist.substring(0,sDist.indexOf(":"));
			
			// check if match 
			for(Iterator it = listProtocols.iterator(); it.hasNext(); )
			{
				// Matching ignores case, and the point is added at most once even if the protocol
				// is listed twice.
				if(sProtocol.equalsIgnoreCase(it.next().toString())) 
				{
					dpURLs.add(sDist);
					return;
				}
			}			
		}
		else{
			// no protocols, so get everything
			dpURLs.add(sDist);
		}
	}
	
}
