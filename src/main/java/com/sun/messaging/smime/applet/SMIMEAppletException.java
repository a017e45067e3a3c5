/*
 * A checked exception that can carry an applet error number, error text and method name alongside
 * the usual message and cause.
 */
package com.sun.messaging.smime.applet;

/**
 * This is an exception thrown by SMIME Java applet
 *
 *
 */
public class SMIMEAppletException extends Exception  {
    /**
     * Only the four-argument constructor sets these three fields. The other constructors keep -1
     * and empty strings, and -1 is also NULL_SMTP_SRVR and INV_MSG_ID37 in AppletErrors.
     */
    int m_iErrorNumber = -1;
    String m_sErrorText = "";
    String m_sMethod = "";
    public int getAppletErrorNum() {
        return m_iErrorNumber;
    }
    
    public String getAppletErrorText() {
         return m_sErrorText;
    }
    
    public String getAppletMethod() {
         return m_sMethod;
    }
 
    
    public SMIMEAppletException(){
    }
    
    public SMIMEAppletException(String sMessage, String sErrorText, int iErrorNum, String sMethod) {
        super(sMessage);
        m_iErrorNumber = iErrorNum;
        m_sErrorText = sErrorText;
        m_sMethod = sMethod;
    }
    
    public SMIMEAppletException(String message) {
        super(message);
    }
        
    public SMIMEAppletException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public SMIMEAppletException(Throwable cause) {
        super(cause);
    }


    
}
