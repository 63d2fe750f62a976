package com.xd.ads.common.utils;

import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密解密工具.
 */
public class DecodeUtil {

    /* 128-bit(16-byte) initialization vector */
    private final static IvParameterSpec DEFAULT_IV = new IvParameterSpec(new byte[]{
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00});
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private Key key;
    private IvParameterSpec iv;
    /**
     * Each instance has one Cipher that every call re-initialises, so calls on the same instance
     * must not overlap across threads.
     */
    private Cipher cipher;

    /**
     * 实例化(使用MD5)
     *
     * @param password the password to seed
     */
    public DecodeUtil(String password) {
        this(password, 128);
    }

    /**
     * 实例化并设置key长度
     *
     * @param password the password to seed
     * @param keySize  length of the key (128|256)
     */
    public DecodeUtil(String password, int keySize) {
        this(password, keySize, null);
    }

    /**
     * 实例化并设置IV (IV使用MD5)
     *
     * @param password the password to seed
     * @param keySize  length of the key (128|256)
     * @param ivString iv to use
     */
    public DecodeUtil(String password, int keySize, String ivString) {
        // The key length follows the digest size. MD5 gives 16 bytes (AES-128) and SHA-256 gives
        // 32 bytes (AES-256). Any keySize other than 256, even an invalid one, falls back to MD5.
        if (keySize == 256) {
            this.key = new SecretKeySpec(getHash("SHA-256", password), ALGORITHM);
        } else {
            this.key = new SecretKeySpec(getHash("MD5", password), ALGORITHM);
        }
        // MD5 output is 16 bytes, which matches the AES block size that CBC needs for its IV.
        if (ivString != null) {
            this.iv = new IvParameterSpec(getHash("MD5", ivString));
        } else {
            this.iv = DEFAULT_IV;
        }
        this.init();
    }

    /**
     * Generic get hash function
     *
     * @param type     MD5 or SHA-256
     * @param password password to hash
     * @return hashed password
     */
    private static byte[] getHash(String type, String password) {
        // Any failure, including a null password, becomes a RuntimeException that keeps only the
        // message and drops the original cause.
        try {
            return getHash(type, password.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Generic get hash function
     *
     * @param type     MD5 or SHA-256
     * @param password password to hash
     * @return hashed password
     */
    private static byte[] getHash(String type, byte[] password) {
        // An unknown digest name turns into a RuntimeException here, not a checked exception.
        try {
            MessageDigest digest = MessageDigest.getInstance(type);
            digest.update(password);
            return digest.digest();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 初始化
     */
    private void init() {
        try {
            this.cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 加密字符串 调用doFinal
     *
     * @param clearText 明文
     * @return 密文 Base64格式
     */
    public String encrypt(String clearText) {
        try {
            return this.encrypt(clearText.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 加密字符串 调用doFinal
     *
     * @param clearBytes 明文
     * @return 密文 Base64格式
     */
    public String encrypt(byte[] clearBytes) {
        try {
            // Re-initialising first resets the shared cipher to this key and IV. PKCS5 padding
            // rounds the output up to the next 16 bytes. For example, 5 bytes give 16 and 16 bytes
            // give 32, which Base64 turns into 24 and 44 characters.
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);
            // NO_WRAP keeps the result on one line. The DEFAULT decoding in decrypt accepts it.
            return new String(Base64.encode(this.cipher.doFinal(clearBytes), Base64.NO_WRAP),
                    "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 解密 Base64格式 调用doFinal
     *
     * @param cipherText 密文 Base64格式
     * @return 明文
     */

    public String decrypt(String cipherText) {
        try {
            return this.decrypt(Base64.decode(cipherText, Base64.DEFAULT));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 解密 调用doFinal
     *
     * @param cipherBytes 密文
     * @return 明文
     */
    public String decrypt(byte[] cipherBytes) {
        AdsLog.d( " decode 64解码=" + (new String(cipherBytes)) );
        try {
            // Text that is not a whole number of 16-byte blocks, or has bad padding, fails in
            // doFinal and comes back as RuntimeException.
            this.cipher.init(Cipher.DECRYPT_MODE, this.key, this.iv);
            return new String(this.cipher.doFinal(cipherBytes), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 对称加密（字符串加密）.
     */
    public static String encryptString(String plainText){
        String decodeKey = "YOUR_DECODE_KEY";
        DecodeUtil crypt = new DecodeUtil(decodeKey, 128);
        return crypt.encrypt(plainText);
    }

    /**
     * 对称解密（字符串解密）.
     */
    public static String decryptString(String cypherText) {
        String plainText = null;
        try {
            String decodeKey = "YOUR_DECODE_KEY";
            DecodeUtil crypt = new DecodeUtil(decodeKey, 128);

            plainText = crypt.decrypt(cypherText);
        } catch (Exception e) {
            AdsLog.e("decryptString = " + e.getMessage());
        }
        return plainText;
    }

}
