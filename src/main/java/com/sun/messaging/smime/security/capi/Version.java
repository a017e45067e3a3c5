/*
 * Holds the module's version, build timestamp and log-prefix strings.
 */
package com.sun.messaging.smime.security.capi;

public class Version {
    public static String VERSION = "6.2"; 
    public static String BUILD_TIMESTAMP = "20110705-1559"; 
    public static String LOG_MSG = "token-win32.jar:";
}
