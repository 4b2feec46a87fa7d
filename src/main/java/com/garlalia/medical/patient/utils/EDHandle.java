/*
 * Encrypts a JSON object to a Base64 string and decrypts such strings back to text, using an AES
 * key derived from the current NetAccess.skey.
 */
package com.garlalia.medical.patient.utils;

import android.util.Base64;

import com.garlalia.medical.patient.net.NetAccess;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 加密解密：密钥为 NetAccess.skey 的 MD5，AES/ECB/PKCS5Padding，密文为不换行的 Base64
 */
public class EDHandle {

    /**
     * A fresh Cipher is built on each call, so the key always follows the current skey. The
     * 16-byte MD5 digest gives an AES-128 key.
     */
    private static Cipher cipher(int mode) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(NetAccess.skey.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    public static String encryption(JSONObject json) throws Exception {
        byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(json.toString().getBytes("UTF-8"));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decrypt(String text) throws Exception {
        // Bad Base64, a different key or broken padding makes this throw, and the exception goes
        // to the caller.
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
    }
}
