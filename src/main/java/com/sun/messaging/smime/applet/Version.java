package com.sun.messaging.smime.applet;

/**
 * Static definitions of the version ID strings and creation timestamps for
 * the S/MIME applet i.e. SMIMEApplet.jar
 */
public class Version
{
    /**
     * Version and build strings are written to the log with the LOG_MSG prefix.
     */
    public static String VERSION         = "6.2";
    public static String BUILD_TIMESTAMP = "20110705-1559";
    public static String LOG_MSG         = "SMIMEApplet.jar:";
}
