package com.sun.messaging.smime.applet.message;

/**
 * Exception raised during attachment.
 *  
 */

public class AttachmentException extends Exception
{

    /**
     * File does not exists
     */     
    public static final int FILE_NOT_EXIST = 1;
    
    /**
     * File cannot be read from.
     */     
    public static final int FILE_CANNOT_READ = 2;
    
    /**
     * File exceeds maximum post size
     */     
    public static final int FILE_OVER_MAX_POSTSIZE = 3;
    
    /**
     * File exceeds maximum message size
     */     
    public static final int FILE_OVER_MAX_MSGSIZE = 4;
    
    /**
     * File is already attached
     */
    public static final int FILE_ALREADY_ATTACHED = 5;
    
    /* Attachment error code */
    private int code;
    
    /**
     * Attachment exception with a code.
     */
    AttachmentException(int code) {
        // The code is stored as given and not checked against the FILE_ constants, so any int can
        // reach getCode. The constructor is package-private, so only classes in this package can
        // raise the exception.
        this.code = code;
    }

    /**
     * Return the attachment error code.
     * An error code with one of the following values:
     * 
     * AttachmentException.FILE_NOT_EXIST
     * AttachmentException.FILE_CANNOT_READ
     * AttachmentException.FILE_OVER_MAX_POSTSIZE
     * AttachmentException.FILE_OVER_MAX_MSGSIZE
     * AttachmentException.FILE_ALREADY_ATTACHED
     * 
     */    
    public int getCode() {
        return code;
    }      
}
