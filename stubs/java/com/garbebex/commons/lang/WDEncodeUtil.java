/*
 * Stand-in for the maker's commons library, which no registry serves: only the members that
 * this project calls, written from its callers.
 */
package com.garbebex.commons.lang;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.garbebex.commons.jce.JceBase.DigestAlg;

public class WDEncodeUtil {

    public static byte[] sha1(byte[] data) {
        return digest(data, "SHA-1");
    }

    public static byte[] digest(byte[] data, DigestAlg alg) {
        return digest(data, alg.getJceName());
    }

    private static byte[] digest(byte[] data, String jceName) {
        try {
            return MessageDigest.getInstance(jceName).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
