/*
 * A command-line tool that encrypts a text argument with DES and prints the result Base64-encoded.
 * decrypt reverses this for code in the same package. Both build a fresh key on each call by
 * spreading the seven raw bytes over eight with addParity. Both also use the provider's default
 * DES mode and padding, so output from one can only be read by the other with the same raw bytes.
 */
package com.sun.messaging.smime.applet;

import com.sun.messaging.smime.applet.util.Base64;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class LDAPPasswordCrypto  {
     
    private static String ENCRYPT = "-encrypt";
    // 7 bytes of key material, expanded to an 8 byte DES key by addParity
    private byte[] raw = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        
    /**
     * Reads the 56 input bits from the low bit of in[6] upward, so in needs at least seven bytes.
     * It writes them seven per output byte into bits 1 to 7, filling result[7] first. It then sets
     * bit 0 when a group has an even number of ones, so every byte ends with odd parity. For
     * example, in[6]=0x03 gives result[7]=0x06, which has two ones, so the parity bit makes it
     * 0x07.
     */
    private static byte[] addParity(byte[] in) {
        byte[] result = new byte[8];
        //Keeps track of the bit position in the result
        int resultIx = 1;
        //Used to keep track of the number of 1 bits
        int bitCount = 0;
        for (int i = 0; i < 56; i++) {
            //(in[6-i/8]&(1<<(i%8)) finds the correct bit
            boolean bit = ( (in[6-i/8]&(1<<(i%8))) > 0 );
            if (bit) {
                result[7-resultIx/8] |= (((1<<(resultIx%8) )&0xFF));
                bitCount++;
            }
            if ( ((i+1)%7) == 0 ) {
                if ( (bitCount%2) == 0 ) { 
                    result[7-resultIx/8] |= 1;//Set the parity bit
                }
                resultIx++;
                bitCount = 0;
            }
            resultIx++;
        }
        return result;
    }
    
    private SecretKey getKey() throws InvalidKeyException {
        byte[] keyBytes = addParity(raw);
        return new SecretKeySpec(keyBytes, "DES");
    }
        
    private String encrypt(String sText)  throws Exception {
        Cipher crypto = Cipher.getInstance("DES"); 
        SecretKey key = getKey();
        crypto.init(Cipher.ENCRYPT_MODE, key); 
        
        byte[] utf8Text = sText.getBytes("UTF8"); 
         byte[] encBytes =crypto.doFinal(utf8Text);
         return Base64.encode(encBytes);
    } 
    
    String decrypt(String sText)  throws Exception {
        Cipher crypto = Cipher.getInstance("DES"); 
        SecretKey key = getKey();
        crypto.init(Cipher.DECRYPT_MODE, key); 
        
        byte[] encBytes = Base64.decode(sText);
        byte[] utf8Bytes =crypto.doFinal(encBytes);
        return new String(utf8Bytes,"UTF8");
    } 
    
    public static void main(String[] args) throws Exception {
        
        // With fewer than two arguments, usage is printed and the process exits with status 0.
        if (args.length < 2) {
            usage();
            System.exit(0);
        }
        
        LDAPPasswordCrypto crypto = new LDAPPasswordCrypto();
        String sResult = null;
        
        if (args[0].equals(ENCRYPT)) {
            sResult = crypto.encrypt(args[1]); 
        } else {
            // Any other first argument leaves sResult null, so the usage line is followed by the
            // Failed banner.
            usage();
        }
        
        if (sResult != null){
            System.out.println("*************Success************");
            System.out.println(sResult);
        }else {
            System.out.println("*************Failed************");
        }
        
 
    }
    
    public static void usage() {
        System.out.println("LDAPPasswordCrypto " + ENCRYPT + " texttoencrypt");
        
    }
}
