/*
 * Stand-in for the maker's commons library, which no registry serves: only the members that
 * this project calls, written from its callers.
 */
package com.garbebex.commons.lang;

import org.bouncycastle.util.encoders.Hex;

public class WDByteUtil {

    /** Bytes to upper-case hex. */
    public static String bytes2HEX(byte[] bytes) {
        return Hex.toHexString(bytes).toUpperCase();
    }

    /** Hex of either case to bytes. */
    public static byte[] HEX2Bytes(String hex) {
        return Hex.decode(hex);
    }
}
