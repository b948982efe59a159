/*
 * Turns strings into Base64 text with Triple DES in CFB8 mode and no padding, using fixed key and
 * IV constants, and reverses that; it also computes MD5 hex digests. The key and cipher are built
 * afresh on every call, and encrypt and decrypt must share the same key, IV and transformation to
 * round-trip.
 */
package net.zalrodex.util;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NTHTripleDes {
	private final static String keyString = "REPLACE_WITH_24_BYTE_KEY";
	private final static String ivString = "Dkvrjdfy";

    @SuppressLint("TrulyRandom") 
    public static String encrypt(String value) throws Exception {

        // Empty or null input gives null here, whereas decrypt gives "" for the same input.
        if( value == null || value.equals("") ) return null;
        
        // DESedeKeySpec needs at least 24 bytes and uses the first 24; getBytes uses the platform
        // default charset.
        KeySpec keySpec = new DESedeKeySpec(keyString.getBytes());
        SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
  
        IvParameterSpec iv = new IvParameterSpec(ivString.getBytes());
        
        // CFB8 output is as long as the input, so no padding is needed, e.g. 5 UTF-8 bytes give 5
        // cipher bytes, 8 Base64 characters plus the newline DEFAULT appends.
        Cipher ecipher = Cipher.getInstance("DESede/CFB8/NoPadding");
        ecipher.init(Cipher.ENCRYPT_MODE, key, iv);

        byte[] valeur = value.getBytes("UTF-8");
        byte[] enc = ecipher.doFinal(valeur);
        
        return new String(Base64.encode(enc, Base64.DEFAULT), "UTF-8");
    }
	
	
    public static String decrypt(String value) throws Exception {
    	
        if( value == null || value.equals("")) return "";
        
        KeySpec keySpec = new DESedeKeySpec(keyString.getBytes());
        SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
            
        IvParameterSpec iv = new IvParameterSpec(ivString.getBytes());
        
        Cipher dcipher = Cipher.getInstance("DESede/CFB8/NoPadding");
        dcipher.init(Cipher.DECRYPT_MODE, key, iv);
        
        // Base64.decode ignores that trailing newline.
        byte[] dt = Base64.decode(value.getBytes("UTF-8"), Base64.DEFAULT);
        
        return new String(dcipher.doFinal(dt), "UTF-8");        
    }
    
    public static String md5(String text){

        MessageDigest m;
        
		try {
			
			m = MessageDigest.getInstance("MD5");
			byte[] bytes = text.getBytes();
			m.update(bytes, 0, bytes.length);
			
	        // Signum 1 keeps the digest positive and %032x pads leading zeros, so the result is
	        // always 32 hex digits.
	        return String.format("%032x", new BigInteger(1, m.digest()));
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// Reached only when the platform lacks MD5.
		return null;
    }
}
