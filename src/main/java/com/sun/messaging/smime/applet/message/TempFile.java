package com.sun.messaging.smime.applet.message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Utility class used in temporary file creation. Its functionality is similar to
 * <br/><code>File.createTempFile()</code> except that it creates the files in a
 * <br/> predefined tmp folder.
 */
public class TempFile {
    private static String tempDir;
    private static String prefix = "csm";
    private static String suffix = ".tmp";

    static
    {
      // The concatenation is never null, so the fallback below never applies.
      tempDir = System.getProperty("java.io.tmpdir") + File.separator + "mail";
      if(tempDir == null)
        tempDir = "." + File.separator + "mail";
        
      File tdir = new File(tempDir);
      // A mkdirs failure is ignored here and only shows up later when a file is created.
      if (!tdir.exists())
          tdir.mkdirs();

      tdir = null;
    }

    /**
     * A fixed directory under the system temp dir. It is separate from tempDir and is only used by
     * eraseTempDir.
     */
    public final static String TEMP_DIR_NAME =
     System.getProperty("java.io.tmpdir") + File.separator +
        "JES_WEBMAIL_1A0A83C7_4393_4dd6_B11E_1E66F4B86618" +
         File.separator;


    public static void setTempDir(String dir)
    {
       tempDir = dir;
    }

    public static String getTempDir()
    {
        return tempDir;
    }

    /**
     * Returns false when the name is already taken, so the caller tries another name. The file is
     * created at once and kept, so the name stays the caller's.
     */
    private static boolean checkAndCreate(String filename)
      throws IOException
    {
      if( filename == null )
        throw new IOException( "Filename is null!");

      File f = new File(filename);

      if( f == null )
        throw new IOException( "Failed to create file '" +filename + "'.");

      try
      {
        if( !f.createNewFile() )
          return false;
      }
      catch(IOException e)
      {
        throw new IOException( "Cannot open file '" + filename + "' for writing.");
      }
      return true;
    }


    private static final Object tmpFileLock = new Object();

    /**
     * Creates a temporary file in the specified directory, using the given
     * prefix and suffix to generate its name.
     * @param prefix The prefix of the file
     * @param suffix The suffix of the file
     * @param directory The directory where this file will be created
     * @throws IOException Cannot read/write or invalid file
     * @return The temporary file
     */
    public static File createTempFile(String prefix, String suffix,
                File directory)
        throws IOException
    {
       if (prefix == null)
          throw new NullPointerException();
       if(prefix.length() < 3)
          throw new IllegalArgumentException("Prefix string too short");

       String s = (suffix == null) ? ".tmp" : suffix;
       File f;
       // Name generation and the existence check share one lock, so two threads in this class
       // cannot pick the same name.
       synchronized(tmpFileLock) {
         if(directory == null) {
          directory = new File(TempFile.getTempDir());
         }
         do {
          // Repeats with the next counter value until an unused, writable name is found.
          f = generateFile(prefix, s, directory);
         }
         while (!checkAndCreate(f.getPath()));
       }
       return f;
    }

    public static File createTempFile(String prefix, String suffix)
        throws IOException
    {
       return createTempFile(prefix, suffix, null);
    }

    public static File createTempFile()
       throws IOException
    {
      return createTempFile(prefix, suffix, null);
    }

    private static int counter = -1;

    private static File generateFile(String prefix, String suffix, File dir)
        throws IOException
    {
      if(counter == -1)
        counter = (new Random()).nextInt() & 0xffff;
      counter++;

      return new File(dir, prefix + Integer.toString(counter) + suffix);
    }


    /************************************************************
     *
     *   Remove security related files from disk
     *
     */
    private static final int WBUF_SIZE  = 8*1024;

    /**
     * Securely delete a file. A triple overwrite is applied: random data,
     * its complement, then random data again.
     * @param filePath The full path of the file to be deleted
     * @throws IOException if the given file does not exist or it cannot be
     * read/written
     */
    public static void erase(String filePath) throws IOException {
        erase(new File(filePath));
    }

    private static long cRemoved = 0;

    /**
     * Securely delete a file. A triple overwrite is applied: random data,
     * its complement, then random data again.
     * @param f The file to be deleted
     * @throws IOException if the given file does not exist or it cannot be
     * read/written
     */
    public static void erase(File f) throws IOException {
        if( !f.exists() )
          throw new IOException( "Cannot erase tmp file " + f.getAbsolutePath() +
            ": file does not exist.");
        if( f.isDirectory() ) {
          eraseDir(f);
          f.delete();
        }
        else {
          if( !f.canWrite() )
            throw new IOException("Cannot erase tmp file " + f.getAbsolutePath() +
                                ": no write access.");

          FileOutputStream fos = null;
          try {
            byte[] ch = new byte[1];
            long cbFile  = f.length();
            // The buffer is no larger than the file, up to 8 KB. For example, a 20 000 byte file
            // is written in chunks of 8192, 8192 and 3616 bytes.
            int cbBuf = cbFile < WBUF_SIZE ? (int)cbFile : WBUF_SIZE;
            byte[] wBuf = new byte[cbBuf];

            // Each pass reopens the file with truncation and rewrites the original length.
            for( int ii = 0; ii < 3; ii++ ) {
              fos = new FileOutputStream(f);

              // Pass1 and pass3 write pseudo-random data
              //
              if( (ii == 0) || (ii == 2) ) {
                  (new Random()).nextBytes(ch);
              }
              // Pass2 writes the complement of the pass1 value
              else if( ii == 1 ) {
                  // Pass 2 writes the bitwise complement of the pass-1 byte. Pass 3 draws a fresh
                  // random byte.
                  ch[0] ^= 0xff;
              }

              // Fill buffer with this value
              //
              for( int jj = 0; jj < cbBuf; jj++ )
                 wBuf[jj] = ch[0];

              // Then write data to the file
              //
              int cbLeft  = (int)cbFile;
              int cbWrite;
              while( cbLeft > 0 ) {
                cbWrite = cbLeft < cbBuf ? cbLeft : cbBuf;
                fos.write(wBuf, 0, cbWrite);
                cbLeft -= cbWrite;
              }
              fos.flush();
              fos.close();
            }
            // Last step is to delete the file
            //
            f.delete();
            cRemoved++;
        }
        catch(IOException e) {
            if( fos != null )
              fos.close();
            // Any write failure is reported with this generic message, and the original cause is
            // dropped.
            throw new IOException( "Cannot erase file " + f.getAbsolutePath() +
                                ": error writing random data.");
        }
      }
    }

    private static void eraseDir( File fDir )
       throws IOException
    {
      File[] f = fDir.listFiles();
      // The directory contents are erased recursively before the caller removes the directory
      // itself. listFiles returns null if the directory cannot be listed.
      for( int ii = 0; ii < f.length; ii++ )
        erase(f[ii]);
    }

    public static void eraseTempDir()
       throws IOException
    {
       // Throws if the directory does not exist.
       erase(TempFile.TEMP_DIR_NAME);
    }
}
