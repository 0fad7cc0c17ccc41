/*
 * Stand-in for the maker's commons library, which no registry serves: only the members that
 * this project calls, written from its callers.
 */
package com.garbebex.commons.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.garbebex.commons.jce.JceBase.Padding;
import com.garbebex.commons.lang.WDByteUtil;

/** Single DES through JCE, hex in and hex out; the key's first 8 bytes are used. */
public class WDDesCryptoUtil {

    public static String cbc_encrypt(String keyHex, String dataHex, Padding padding, String ivHex) {
        return crypt("DES", desKey(keyHex), "CBC", Cipher.ENCRYPT_MODE, dataHex, padding, ivHex);
    }

    public static String cbc_decrypt(String keyHex, String dataHex, Padding padding, String ivHex) {
        return crypt("DES", desKey(keyHex), "CBC", Cipher.DECRYPT_MODE, dataHex, padding, ivHex);
    }

    public static String ecb_encrypt(String keyHex, String dataHex, Padding padding) {
        return crypt("DES", desKey(keyHex), "ECB", Cipher.ENCRYPT_MODE, dataHex, padding, null);
    }

    public static String ecb_decrypt(String keyHex, String dataHex, Padding padding) {
        return crypt("DES", desKey(keyHex), "ECB", Cipher.DECRYPT_MODE, dataHex, padding, null);
    }

    private static byte[] desKey(String keyHex) {
        return Arrays.copyOf(WDByteUtil.HEX2Bytes(keyHex), 8);
    }

    /** Runs alg/mode/padding over dataHex; ivHex is null for ECB. */
    static String crypt(String alg, byte[] key, String mode, int opmode, String dataHex, Padding padding,
            String ivHex) {
        try {
            Cipher cipher = Cipher.getInstance(alg + "/" + mode + "/" + padding);
            SecretKeySpec keySpec = new SecretKeySpec(key, alg);
            if (ivHex == null) {
                cipher.init(opmode, keySpec);
            } else {
                cipher.init(opmode, keySpec, new IvParameterSpec(WDByteUtil.HEX2Bytes(ivHex)));
            }
            return WDByteUtil.bytes2HEX(cipher.doFinal(WDByteUtil.HEX2Bytes(dataHex)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
