package com.sun.messaging.smime.security;

import com.sun.messaging.smime.applet.AppletLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Properties;

/**
 * This class is concerningly simple-minded. It can only work with absolutely vanilla mappings, 
 * such as one to one
 * Mostly it is currently targeted at removing dependencies to some JCE impls (BCJCE) 
 * when we need to use different providers.
 * It is unlikely this module will keep up with all OID lookup requests from the outside unless re-programmed
 */
public class JCEAlgorithmMap 
{
	/**
	 * This resource is loaded from the class path unless the system property jcealg_map.path names
	 * a file.
	 */
	private static String ALGORITHM_MAP = "jcealg_map.conf";
	private static Properties g_map = null;
	private static JCEAlgorithmMap g_instance = null;

	private JCEAlgorithmMap() throws GeneralSecurityException
	{
		InputStream in = null;
		// see if user program has passed the path of the map file in JVM properties
		if( System.getProperty("jcealg_map.path") != null){
			try{
				in = new FileInputStream(System.getProperty("jcealg_map.path"));
			}catch(FileNotFoundException exp){
				throw new GeneralSecurityException("Failed to load OID to JCE algorith map " + exp.getMessage());
			}
		}else{
			in = this.getClass().getClassLoader().getResourceAsStream(ALGORITHM_MAP);				
		}
		
		// Load it in a property map
		g_map = new Properties();
		try (InputStream mapIn = in) {
			g_map.load(mapIn);
		}catch(IOException exp){
			throw new GeneralSecurityException("Failed to load OID to JCE algorith map " + exp.getMessage());			
		}		
	}
	
	/**
	 * convert an OID to the JCE algorithm name
	 * @param sOID the OID to map
	 * @return JCE algorithm name
	 * @throws GeneralSecurityException
	 */
	public static String oidToAlgorithm(String sOID) throws GeneralSecurityException{
		// The key is trimmed before lookup. An unmapped OID, or one mapped to an empty value, is
		// returned unchanged as the algorithm name.
		String sAlg = getProperties().getProperty(sOID.trim());

		if( sAlg != null && sAlg.length()>0)
			AppletLogger.log("Mapped " + sOID + " to JCE " + sAlg);
		else
			sAlg = sOID;
		
		return sAlg;
	}
	
	/**
	 * The map is loaded on the first call. If loading throws, g_instance stays null and the next
	 * call tries again.
	 */
	private static JCEAlgorithmMap getInstance() throws GeneralSecurityException{
		// construct it if first call
		if(g_instance == null)
			g_instance = new JCEAlgorithmMap();
		return g_instance;
	}
	
	private static Properties getProperties() throws GeneralSecurityException{
		// load it if first call 
		getInstance();
		return g_map;
	}

}
