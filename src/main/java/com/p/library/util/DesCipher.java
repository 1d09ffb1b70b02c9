package com.p.library.util;

import com.p.library.ok.S;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密工具类，密文以Base64编码
 *
 */
public class DesCipher {

    public static String encrypt(String data) {
        String result = "";
        try {
            result = encrypt(data, S.getString1());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String decrypt(String data) {
        String result = "";
        try {
            result = decrypt(data, S.getString1());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * DES Encrypt data with key, return base64 encoded.
     *
     * @param data : data to be encrypted
     * @param key  : key
     * @return String - encoded String of the result, this String is encoded by
     * Base64
     */
    public static String encrypt(String data, String key)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        String result = null;
        byte[] byteResult;
        byteResult = encryptBytes(data.getBytes(), key.getBytes());
        result = Base64Codec.encode(byteResult);

        return result;
    }


    /**
     * DES Decrypt data with key, data is encoded by Base64.
     *
     * @param data : String
     * @param key  : key
     * @return String result of the decrypted String
     */
    public static String decrypt(String data, String key)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        String result = null;
        byte[] decoded;
        byte[] byteResult;

        if (data == null) return null;

        decoded = Base64Codec.decode(data);// decode String：base64
        byteResult = decryptBytes(decoded, key.getBytes());
        result = new String(byteResult);

        return result;
    }

    /**
     * DES Encrypt data with the key.
     *
     * @param data : data to be encrypted
     * @param key  : encode key
     * @return encrypted data
     */
    private static byte[] encryptBytes(byte[] data, byte[] key)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecureRandom sr = new SecureRandom();

        DESKeySpec desKey = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(desKey);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);

        return cipher.doFinal(data);
    }



    /**
     * DES Decrypt data with the key
     *
     * @param data : data to be decrypted
     * @param key  : decode key
     * @return decrypted data
     */
    private static byte[] decryptBytes(byte[] data, byte[] key)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecureRandom sr = new SecureRandom();

        DESKeySpec desKey = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(desKey);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, securekey, sr);

        return cipher.doFinal(data);
    }
}
