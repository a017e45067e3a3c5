/*
 * Writes log, trace and error lines to standard output, switched by two static flags shared by
 * every caller. The log methods print only while logging is on, logEntry and logExit only while
 * tracing is on, and error always prints. Logging a Throwable prints its class, message and stack
 * trace, then recurses down the cause chain.
 */
package com.sun.messaging.smime.applet;

import org.bouncycastle.cms.CMSException;

public class AppletLogger  {
    
    /**
     * Both flags start on, so output appears until a setter turns it off.
     */
    private static boolean g_bEnable = true;
    private static boolean g_bTraceEnable = true;
    
    public AppletLogger()  {
    }    
    
    /**
     * Switches tracing together with logging. To trace without logging, call setTracing after
     * this, because a later setLogging overwrites the trace flag.
     */
    public static void setLogging(boolean bEnable) {
        g_bEnable = bEnable;
        g_bTraceEnable = bEnable;
    }
    
    public static void setTracing(boolean bEnable) {
        g_bTraceEnable = bEnable;
    }
    
    public static void log(String sMsg, Throwable thrown) {
        // The prefix and the exception go through two separate calls, and each one checks the
        // logging flag on its own.
        log("Exception : " + sMsg + " cause: ");
        log(thrown);
    }
    
    public static void log(Throwable thrown) {
        if (g_bEnable) {
            StringBuffer buffer = new StringBuffer("Exception ");
            buffer.append(thrown.getClass().getName());
            buffer.append(" msg = ");
            buffer.append(thrown.getMessage());
            System.out.println(buffer.toString());
            thrown.printStackTrace();
            
            // the cause is either set through the constructor or taken from
            // getUnderlyingException(); the casts are tried in turn and a
            // ClassCastException just means that kind of cause is not available
            Throwable cause = null;
            
            try {
                cause = ((Exception) thrown).getCause();
            }catch (ClassCastException exp) {
                
            }
            
            if (cause == null) {
                try {
                    cause = ((CMSException) thrown).getUnderlyingException();
                } catch (ClassCastException exp) {
                    
                }
            }
            if (cause != null) {
                System.out.println("Cause:");
                // Each further cause prints under its own "Cause:" line, until a level yields no
                // cause.
                log(cause); 
            }
        } // if
    } 
    
    public static void log(String sText) {
        if (g_bEnable) {
            System.out.println(sText);
        }
    }
    
    public static void logEntry(String sText) {
        if (g_bTraceEnable) {
            System.out.println("ENTER: " + sText);
        }
    }

    public static void logExit(String sText) {
        if (g_bTraceEnable) {
            System.out.println("EXIT: " + sText);
        }
    }
    
    public static void error(String sText) {
        System.out.println(sText);
    }
    
    
}
