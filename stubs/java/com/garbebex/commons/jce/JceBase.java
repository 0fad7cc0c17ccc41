/*
 * Stand-in for the maker's commons library, which no registry serves: only the members that
 * this project calls, written from its callers.
 */
package com.garbebex.commons.jce;

public class JceBase {

    /** Padding of a JCE transformation, named as JCE names it. */
    public enum Padding {
        NoPadding, PKCS1Padding
    }

    /** Digest algorithms, with their JCE names. */
    public enum DigestAlg {
        SHA256("SHA-256");

        private final String jceName;

        DigestAlg(String jceName) {
            this.jceName = jceName;
        }

        public String getJceName() {
            return jceName;
        }
    }
}
