/*
 * Copies a named class-path resource into a file in a given directory, creating the directory
 * first. An existing file of that name is deleted first. If it cannot be deleted, it is left in
 * place and the method still reports success. Failures are logged through AppletLogger and
 * returned as false.
 */
package com.sun.messaging.smime.applet.util;

import com.sun.messaging.smime.applet.AppletLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class dllHandler {


    public dllHandler() {
    }


    public boolean loadLibraryFileFromCAB(String sDir, String sDllName){
        try{

            //create dir.
            File dirDll = new File(sDir);
            dirDll.mkdirs();
            File f = new File(dirDll, sDllName);

            //write the DLL into the new dir unless an existing one cannot be replaced
            boolean bWriteDll = true;
            if (f.exists()){ //delete it if exist.
                boolean bDelete = false;
                try{
                     AppletLogger.log("Deleting existing DLL");
                     bDelete = f.delete();
                }catch (SecurityException exp){
                    AppletLogger.log("Security error deleting existing");
                    AppletLogger.log(exp);
                }
                if (!bDelete){
                    AppletLogger.log("Failed to delete existing dll, probably already loaded");
                    bWriteDll = false;
                }
            }


            if (bWriteDll){
                // The resource is looked up by the bare file name, relative to the class loader's
                // root.
                try (InputStream in = getClass().getClassLoader().getResourceAsStream(sDllName)) {
                    if(in == null){AppletLogger.log("No Input");return false;}

                    // When available() returns 0 the input is treated as empty, so the copy is
                    // skipped and false is returned.
                    if(in.available() == 0){AppletLogger.log("Empty Input");return false;}

                    try (FileOutputStream out = new FileOutputStream(f)) {

                        byte [] b= new byte[2048];
                        int count = 0;
                        // read returns -1 at end of stream, which ends the loop. Only positive
                        // counts are written.
                        while(count != -1){
                            count = in.read(b);
                            if(count>0) out.write(b, 0, count);
                        }

                        out.flush();
                    }
                }
            }
            return true;

        }catch(Exception e){
            AppletLogger.log(e);
            return false;
        }
    }

    public boolean loadLibraryFileFromCAB (File fileTemp){
        // For a path with no parent, getParent returns null and the File constructor throws
        // NullPointerException, which the catch turns into false.
        return loadLibraryFileFromCAB(fileTemp.getParent(), fileTemp.getName());
    }


}
