/*
 * Stand-in for the maker's commons library, which no registry serves: only the members that
 * this project calls, written from its callers.
 */
package com.garbebex.commons.lang;

public class WDStringUtil {

    /** Appends pad to hex until its length is a multiple of 16. */
    public static String paddingTailMutipBy16(String hex, String pad) {
        StringBuilder padded = new StringBuilder(hex);
        while (padded.length() % 16 != 0) {
            padded.append(pad);
        }
        return padded.toString();
    }
}
