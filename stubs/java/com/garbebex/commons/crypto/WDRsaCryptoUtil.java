/*
 * Stand-in for the maker's commons library, which no registry serves: only the members that
 * this project calls, written from its callers.
 */
package com.garbebex.commons.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

import com.garbebex.commons.jce.JceBase.Padding;
import com.garbebex.commons.lang.WDByteUtil;

/**
 * RSA through JCE's RSA/ECB/padding, hex in and hex out. With a private key and PKCS1Padding,
 * encryption gives the PKCS#1 signature block (block type 1).
 */
public class WDRsaCryptoUtil {

    public static String rsa_encrypt(Key key, String dataHex, Padding padding) {
        return crypt(Cipher.ENCRYPT_MODE, key, dataHex, padding);
    }

    public static String rsa_decrypt(Key key, String dataHex, Padding padding) {
        return crypt(Cipher.DECRYPT_MODE, key, dataHex, padding);
    }

    private static String crypt(int opmode, Key key, String dataHex, Padding padding) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/" + padding);
            cipher.init(opmode, key);
            return WDByteUtil.bytes2HEX(cipher.doFinal(WDByteUtil.HEX2Bytes(dataHex)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
