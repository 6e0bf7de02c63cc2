/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters, or null if the algorithm or encoding is unavailable.
 */
package com.galsazo.anxinsao.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static String md5(String str){
        String result = null;
        byte[] md5;
        try {
            md5 = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder(md5.length * 2);
            for(byte b : md5){
                // toHexString drops leading zeros, so byte 0x0a would give "a"; the added "0"
                // keeps every byte at two characters.
                if((b&0xFF) < 0x10) sb.append("0");
                sb.append(Integer.toHexString(b&0xFF));
            }
            result = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
