package com.sun.messaging.smime.applet;

import java.net.MalformedURLException;
import java.util.Enumeration;

/**
 * Most calls take the message id as their first argument, so one implementation can hold several
 * messages at once. The lifecycle methods at the end match an applet's init, start, stop and
 * destroy. Only setMessageData declares a checked exception; other failures are read through
 * getLastErrorNumber and getLastErrorMsgText.
 */
public interface  SMIMEAppletSpec  {
    
        public String initMessage();
        public void setMessageType(String sMsgID, int type);
        public void setMessageBodyText(String sMsgID, String sText); 
        public void setMessageBodyTextType(String sMsgID, String texttype);
        public  String getMessageBodyTextType(String sMsgID);
        public void setMessageBodyCharset(String sMsgID, String charset) ;
        public void setSubject(String sMsgID, String value); 
        public void setAttachments(String sMsgID, String attachURLs);
        public void setFrom(String sMsgID, String value); 
        public boolean addRecipient(String sMsgID, String value, int rcptype);
        public void removeAllRecipients(String sMsgID); 
        /**
         * attachmentsToCopy is an array, so a forward can copy several attachments of the
         * referenced message.
         */
        public void setForwardMessageID(String sMsgID, String value, boolean bDecrypted, String attachmentsToCopy[]); 
        public Enumeration getAttachments(String sMsgID); 
        public  int send(String sMsgID) ;
        public String setMessageData(String sEmailMessageURL)throws MalformedURLException;
        public  String getAttachmentList(String sMsgID);
        public int getAttachmentCount(String sMsgID); 
        /**
         * Attachments are addressed by the int that addAttachment returns, not by their position
         * in the list.
         */
        public void saveAttachment(String sMsgID, int fileHashCode, String filename);    
        public String getTo(String sMsgID);    
        public String getCc(String sMsgID);
        public String getBcc(String sMsgID);
        public String getFrom(String sMsgID);
        public String getSubject(String sMsgID);
        public String getHeader(String sMsgID);
        public String getMessageBody(String sMsgID);
        public String getMessageSmimeCerts(String sMsgID);
        public boolean isMessageSigned(String sMsgID);
        public  boolean isMessageEncrypted(String sMsgID);
        public  boolean isSignatureVerified(String sMsgID);
        /**
         * Once a message is released, its id should not be passed to the other calls again.
         */
        public boolean releaseMessage(String sMsgID);
        public  int getLastErrorNumber() ;
        public String getLastErrorMsgText(); 
        /**
         * The error number and text stay set until this is called, so a success can still report
         * an earlier failure.
         */
        public void resetError(); 
        public int getLastUID(); 
        /**
         * The time zone offset is a float, so offsets of a fractional hour can be passed.
         */
        public  void setWMAPParameters(
            String sMsgID,
            float fTZOffset, 
            String sCopy,
            String sReceipt,
            String sPriority);
        public void addWMAPParameter(String sMsgID, 
            String sParam, 
            String sValue); 
        
    public int isCertificateVerified(String sMsgID); 
    /**
     * This returns the list of recipients; getInvalidRecipientListErrors returns the matching
     * error text.
     */
    public String getInvalidRecipientList(String sMsgID);
    
    /** Add a list of email recipients separated by comma  */
    public String addRecipientList(String sMsgID, String sValue, int iRecipientType) ;  
  
    /** remove a file from a list of files that should be sent with email
     * @param index the index of the file in the original set
     */
    public void removeAttachment(String sMsgID, int index);
    
    /**
     * Unlike removeAttachment, which takes a position in the original set, this takes the int key
     * from addAttachment. The two must not be mixed.
     */
    public void removeAttachmentN(String sMsgID, int fileHashCode);
   
    public void addMimeHeader(String sMsgID, String sHeader);
    
    public int addAttachment( String sMsgID, String fileURI);
    public String getAttachmentURI(String sMsgID, int fileHashCode);
    
    public boolean setAppletParameter(String sName, String sValue);

    public boolean validateAppletParams();  
    
    /**
     * Size and type are looked up by URI, while removal and retrieval use the int key.
     */
    public long getAttachmentSize(String sMsgID, String uri) ;
    public String getAttachmentType(String sMsgID, String uri) ;

    public void removeRecipientList(String sMsgID, String value) ;

    public int saveDraft(String sMsgID);
    
      /** 
     * Get a list of certificates from a local client to select for 
     * digitally signing a message.
     * The index of the cert can then be used to select the signing certificate.
     * 
     * @return an array of X509CertWrapper
     *   @see  setSignCertificate
     */
    public X509CertWrapper[] getSignCertificates(String sEmail);
    
    /** Select the certificate to sign a message
     * @param index the index of the certificate to sign with
     * @return A human readable string representing the certificate set to sign the current 
     * message.
     * @see getSignCertificates(String sEmail);
     */
    public String setSignCertificate(int index, String sEmail);
    
     /** Select the certificate to use to sign a message on a smart card 
     *@param certPEM The X509 Certificate in PEM form
     *@return true if the cert could be found as an available certificate on 
     *the smart card, false otherwise
      * @see  setSignCertificate 
     */
    public  boolean setSignCertificate(String sCertID, String certPEM);
    
     /** returns the security provider to load
     * @return the name of the provider class
     */
    public String getCertificateProvider();
    
     /**
     * tells the applet if it should verify the cert chain, and check if a cert is revoked
     */
     public void setVerificationOptions(String sMsgID, int iOption, boolean bSet);
     
     public String getInvalidRecipientListErrors(String sMsgID);
     // get the unhandled mime parts
     public String getUnhandledMimePartsListErrors(String sMsgID);
          
     /**
      * Sets the configuration of the PKCS11 crypto token (smart card)
    */
    public boolean setTokenConfiguration(String sConfig);
    
   /**
    * A false return means the algorithm was not applied to the message.
    */
   public boolean setDigestAlg(String sMsgID, String sAlg);
  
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
