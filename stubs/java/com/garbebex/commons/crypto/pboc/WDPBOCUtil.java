/*
 * Stand-in for the maker's commons library, which no registry serves: only the members that
 * this project calls, written from its callers.
 */
package com.garbebex.commons.crypto.pboc;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import com.garbebex.commons.jce.JceBase.Padding;
import com.garbebex.commons.lang.WDByteUtil;

public class WDPBOCUtil {

    /**
     * PBOC MAC with a 16-byte key: ISO 9797-1 MAC algorithm 3 (single-DES CBC under the left key,
     * the last block finished with the right and the left key), 8 bytes as hex. The callers hand
     * in data already padded (NoPadding); an incomplete last block is filled with zeros.
     */
    public static String triple_des_mac(String keyHex, String dataHex, Padding padding, String ivHex) {
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
        mac.init(new ParametersWithIV(new KeyParameter(WDByteUtil.HEX2Bytes(keyHex)), WDByteUtil.HEX2Bytes(ivHex)));
        byte[] data = WDByteUtil.HEX2Bytes(dataHex);
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return WDByteUtil.bytes2HEX(out);
    }
}
