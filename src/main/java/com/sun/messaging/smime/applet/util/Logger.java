/*
 * Writes timestamped lines and hex dumps to a log file, or timestamped lines to standard output.
 * Each instance keeps a file path and reopens that file in append mode on every call, closing it
 * before returning, so no handle is held between calls. The in-browser flag is stored but not read
 * here. An IOException is printed to standard output rather than thrown.
 */
package com.sun.messaging.smime.applet.util;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class Logger {
  private String strLogFile = null;
  private boolean  bInBrowser = false;

  public Logger(String sFile, boolean bInBrowser) {
    this.strLogFile = sFile;
    this.bInBrowser = bInBrowser;
  }

  public void logString(String strOut) {
    // Append mode (true) keeps earlier entries, and try-with-resources closes the file even when a
    // write fails.
    try (FileWriter logFile = new FileWriter(strLogFile, true)) {

      // "HH" is the 24-hour clock, so 01:00 and 13:00 print apart.
      SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
      String strForDate = "[" + sf.format(new java.util.Date()) + "] ";

      strOut = strForDate + strOut + "\r\n";
      logFile.write(strOut);

      logFile.flush();
    }
    catch (IOException e) {
      System.out.println(e.getMessage());
      System.out.flush();
    }
  }

  /**
   * Static and never touches the file: the line goes to standard output, where println adds a
   * further line break after the CRLF.
   */
  public static void log(String strOut) {
    SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    String strForDate = "[" + sf.format(new java.util.Date()) + "] ";

    strOut = strForDate + strOut + "\r\n";
    System.out.println(strOut);
    System.out.flush();
  }

  /**
   * Writes a timestamp line, then a hex dump of 16 bytes per row, each row followed by its
   * printable ASCII form in brackets.
   */
  public void logByteArray(byte[] data) {
    try (FileWriter logFile = new FileWriter(strLogFile, true)) {

      SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
      String strForDate = "[" + sf.format(new java.util.Date()) + "] ";

      String strOut = strForDate + "\r\n";
      logFile.write(strOut);

      if (data != null) {
        logFile.write("\r\n");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
          // Masking gives the unsigned value, so bytes 0x80 and above compare as 128 to 255 and
          // print as '.'.
          int iVal = data[i] & 255;
          if (iVal >= 0x20 && iVal <= 0x7e) {
            sb.append((char)data[i]);
          }
          else {
            sb.append('.');
          }

          logFile.write(hex(data[i]));
          if ( (((i + 1) % 16) == 0) && (i != 0)) {
            logFile.write("     [" + sb.toString() + "]\r\n");
            sb = new StringBuffer();
          }
          else {
            if ((i == (data.length - 1))) {
              int iNumBytes = ( (i + 1) % 16);
              int iNumSpaces = 0;
              if (iNumBytes != 0) {
                // Pads a short last row to the 62-character width of a full one so that its
                // bracket lines up. For 5 bytes the hex part is 5*2 + 4*2 = 18 characters, and 63
                // - (20 - 1) = 44 spaces bring it to 62.
                iNumSpaces = 63 - ( (4 * iNumBytes) - 1);
              }
              for (int j = 0; j < iNumSpaces; j++) {
                logFile.write(" ");
              }
              logFile.write("     [" + sb.toString() + "]\r\n");
              sb = new StringBuffer();
            }
            else {
              logFile.write(", ");
            }
          }
        }
        logFile.write("\r\n");
      }
      else {
        logFile.write("[null]\r\n");
      }

      logFile.flush();
    }
    catch (IOException e) {
      System.out.println(e.getMessage());
      System.out.flush();
    }
  }

  private String hex(byte b) {
    // Splits the byte into its high and low four-bit halves. The shift carries sign bits, and the
    // 0xf mask drops them.
    byte msn = (byte) ( (b >> 4) & 0xf);
    byte lsn = (byte) (b & 0xf);
    return new String(hexChar(msn) + hexChar(lsn));
  }

  private String hexChar(byte b) {
    byte lsn = (byte) (b & 0xf);
    switch (lsn) {
      case 0:
        return "0";

      case 1:
        return "1";

      case 2:
        return "2";

      case 3:
        return "3";

      case 4:
        return "4";

      case 5:
        return "5";

      case 6:
        return "6";

      case 7:
        return "7";

      case 8:
        return "8";

      case 9:
        return "9";

      case 10:
        return "a";

      case 11:
        return "b";

      case 12:
        return "c";

      case 13:
        return "d";

      case 14:
        return "e";

      case 15:
        return "f";
    }
    return "?";
  }
}
