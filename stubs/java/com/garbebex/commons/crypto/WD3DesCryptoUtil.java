/*
 * Stand-in for the maker's commons library, which no registry serves: only the members that
 * this project calls, written from its callers.
 */
package com.garbebex.commons.crypto;

import javax.crypto.Cipher;

import com.garbebex.commons.jce.JceBase.Padding;
import com.garbebex.commons.lang.WDByteUtil;

/** 3DES through JCE, hex in and hex out; 8-, 16- and 24-byte keys (K1K1K1, K1K2K1, K1K2K3). */
public class WD3DesCryptoUtil {

    public static String cbc_encrypt(String keyHex, String dataHex, Padding padding, String ivHex) {
        return WDDesCryptoUtil.crypt("DESede", tripleKey(keyHex), "CBC", Cipher.ENCRYPT_MODE, dataHex, padding, ivHex);
    }

    public static String cbc_decrypt(String keyHex, String dataHex, Padding padding, String ivHex) {
        return WDDesCryptoUtil.crypt("DESede", tripleKey(keyHex), "CBC", Cipher.DECRYPT_MODE, dataHex, padding, ivHex);
    }

    public static String ecb_encrypt(String keyHex, String dataHex, Padding padding) {
        return WDDesCryptoUtil.crypt("DESede", tripleKey(keyHex), "ECB", Cipher.ENCRYPT_MODE, dataHex, padding, null);
    }

    public static String ecb_decrypt(String keyHex, String dataHex, Padding padding) {
        return WDDesCryptoUtil.crypt("DESede", tripleKey(keyHex), "ECB", Cipher.DECRYPT_MODE, dataHex, padding, null);
    }

    /** Widens an 8- or 16-byte key to the 24 bytes that JCE's DESede takes. */
    private static byte[] tripleKey(String keyHex) {
        byte[] key = WDByteUtil.HEX2Bytes(keyHex);
        if (key.length != 8 && key.length != 16) {
            return key;
        }
        byte[] triple = new byte[24];
        for (int i = 0; i < 24; i++) {
            triple[i] = key[i % key.length];
        }
        return triple;
    }
}
