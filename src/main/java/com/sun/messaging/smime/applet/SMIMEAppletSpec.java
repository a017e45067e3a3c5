package com.sun.messaging.smime.applet;

import java.net.MalformedURLException;
import java.util.Enumeration;

public interface  SMIMEAppletSpec  {
    
        public String initMessage();
        public void setMessageType(String m_sMsgID, int type);
        public void setMessageBodyText(String m_sMsgID, String sText); 
        public void setMessageBodyTextType(String m_sMsgID, String texttype);
        public  String getMessageBodyTextType(String m_sMsgID);
        public void setMessageBodyCharset(String m_sMsgID, String charset) ;
        public void setSubject(String m_sMsgID, String value); 
        public void setAttachments(String m_sMsgID, String attachURLs);
        public void setFrom(String m_sMsgID, String value); 
        public boolean addRecipient(String m_sMsgID, String value, int rcptype);
        public void removeAllRecipients(String m_sMsgID); 
        public void setForwardMessageID(String m_sMsgID, String value, boolean bDecrypted, String attachmentsToCopy[]); 
        public Enumeration getAttachments(String m_sMsgID); 
        public  int send(String m_sMsgID) ;
        public String setMessageData(String sEmailMessageURL)throws MalformedURLException;
        public  String getAttachmentList(String m_sMsgID);
        public int getAttachmentCount(String m_sMsgID); 
        public void saveAttachment(String m_sMsgID, int index, String filename);    
        public String getTo(String m_sMsgID);    
        public String getCc(String m_sMsgID);
        public String getBcc(String m_sMsgID);
        public String getFrom(String m_sMsgID);
        public String getSubject(String m_sMsgID);
        public String getHeader(String m_sMsgID);
        public String getMessageBody(String m_sMsgID);
        public String getMessageSmimeCerts(String m_sMsgID);
        public boolean isMessageSigned(String m_sMsgID);
        public  boolean isMessageEncrypted(String m_sMsgID);
        public  boolean isSignatureVerified(String m_sMsgID);
        public boolean releaseMessage(String m_sMsgID);
        public  int getLastErrorNumber() ;
        public String getLastErrorMsgText(); 
        public void resetError(); 
        public int getLastUID(); 
        public  void setWMAPParameters(
            String p_sWMAPURL,
            float p_sWMAPProtocol, 
            String p_sWMAPDisplayInfo_1,
            String p_sWMAPDisplayInfo_2,
            String p_sWMAPDisplayInfo_3);
        public void addWMAPParameter(String p_sName, 
            String p_sDisplayName, 
            String p_sDisplayValue); 
        
    public int isCertificateVerified(String m_sMsgID); 
    public String getInvalidRecipientList(String m_sMsgID);
    
    /** Add a list of email recipients separated by comma  */
    public String addRecipientList(String m_sMsgID, String sValue, int i_RecipientType) ;  
  
    /** remove a file from a list of files that should be sent with email
     * @param index the index of the file in the original set
     */
    public void removeAttachment(String m_sMsgID, int index);
    
    public void removeAttachmentN(String m_sMsgID, int index);
   
    public void addMimeHeader(String m_sMsgID, String sHeader);
    
    public int addAttachment( String m_sMsgID, String fileURI);
    public String getAttachmentURI(String m_sMsgID, int index);
    
    public boolean setAppletParameter(String sName, String sValue);

    public boolean validateAppletParams();  
    
    public long getAttachmentSize(String m_sMsgID, String uri) ;
    public String getAttachmentType(String m_sMsgID, String uri) ;

    public void removeRecipientList(String m_sMsgID, String value) ;

    public int saveDraft(String m_sMsgID);
    
      /** 
     * Get a list of certificates from a local client to select for 
     * digitally signing a message.
     * The index of the cert can then be used to select the signing certificate.
     * 
     * @return an array of X509CertWrapper
     *   @see  setSignCertificate
     */
    public X509CertWrapper[] getSignCertificates(String m_sMsgID);
    
    /** Select the certificate to sign a message
     * @param index the index of the certificate to sign with
     * @return A human readable string representing the certificate set to sign the current 
     * message.
     * @see getSignCertificates(String m_sMsgID);
     */
    public String setSignCertificate(int index, String dummy);
    
     /** Select the certificate to use to sign a message on a smart card 
     *@param certPEM The X509 Certificate in PEM form
     *@return true if the cert could be found as an available certificate on 
     *the smart card, false otherwise
      * @see  setSignCertificate 
     */
    public  boolean setSignCertificate(String dummy, String certPEM);
    
     /** returns the security provider to load
     * @return the name of the provider class
     */
    public String getCertificateProvider();
    
     /**
     * tells the applet if it should verify the cert chain, and check if a cert is revoked
     */
     public void setVerificationOptions(String dum, int iFlag, boolean bVal);
     
     public String getInvalidRecipientListErrors(String m_sMsgID);
     // get the unhandled mime parts
     public String getUnhandledMimePartsListErrors(String m_sMsgID);
          
     /**
      * Sets the configuration of the PKCS11 crypto token (smart card)
    */
    public boolean setTokenConfiguration(String sConfig);
    
   public boolean setDigestAlg(String m_sMsgID, String sAlg);
  
    // methods matching the applet life cycle
    public  void init();
    
    /**
    * Called to start the applet.*/
    public void start();
   
    /**
    * Called to stop the applet.
     */
    public void stop();
   
    /**
    *Called to destroy the applet.
     */
    public void destroy();    
    
}
