/*
 * Performs DES and triple-DES encryption and decryption in software, taking keys either by index
 * from the INI "KEY" section or as raw bytes, and does RSA with keys recovered from hex. Each
 * symmetric method fills in a default IV, picks the DES or 3DES helper by algorithm flag, always
 * with no padding, and decodes the helper's hex result into the caller's output array. Key lookups
 * go through a static map shared by all instances: the constructor loads the whole KEY section
 * into it, and getKey adds entries read on demand. Connecting and disconnecting involve no device
 * and just return 0.
 */
package com.garbebex.tsm.security.crymachine.impl;

import com.garbebex.commons.crypto.WD3DesCryptoUtil;
import com.garbebex.commons.crypto.WDDesCryptoUtil;
import com.garbebex.commons.crypto.WDRsaCryptoUtil;
import com.garbebex.commons.jce.JceBase.Padding;
import com.garbebex.hsm.RSAKeyPairUtil;
import org.bouncycastle.crypto.CryptoException;
import com.garbebex.hsm.util.DataUtil;
import com.garbebex.hsm.util.IniFileUtil;
import com.garbebex.tsm.security.crymachine.ICryptService;

import java.security.Key;
import java.util.HashMap;

import lombok.SneakyThrows;

/** 
 * 软加密实现
 */
public class SoftCryptServiceImpl implements ICryptService {
    /**
     * Static, so every instance reads and writes the same map of key index to hex key value, and
     * each new instance replaces it with a freshly loaded KEY section.
     */
    private static HashMap keyCache = new HashMap();

    public SoftCryptServiceImpl(){
        keyCache = IniFileUtil.getPropertyMap("KEY");
    }
    /**
     * {@inheritDoc}
     */
    public int connect(String ip, String port, int slot, String pin) {
        // Returns 0 for success without doing any work, so callers that check the code always
        // proceed.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @SneakyThrows
    public int decrypt(String keyIndex, int algorithmFlag, String data, int dataLength, byte[] output, String iv) {

        // A null IV becomes 16 hex zero characters, one 8-byte block, which the CBC branches use
        // and the ECB branches ignore.
        if (iv == null) {
            iv = "0000000000000000";
        }

        // A missing key throws CryptoException, which @SneakyThrows lets escape although this
        // method declares no exception.
        String keyValue = getKey(keyIndex);
        String decryString = null;

        // Any flag other than the four constants, for example ENCRYPT's value 0, reaches the else
        // branch and throws.
        if (ICryptService.DES3_CBC == algorithmFlag) {
            decryString = WD3DesCryptoUtil.cbc_decrypt(keyValue, data, Padding.NoPadding, iv);
        } else if (ICryptService.DES3_ECB == algorithmFlag) {
            decryString = WD3DesCryptoUtil.ecb_decrypt(keyValue, data, Padding.NoPadding);
        } else if (ICryptService.DES_CBC == algorithmFlag) {
            decryString = WDDesCryptoUtil.cbc_decrypt(keyValue, data, Padding.NoPadding, iv);
        } else if (ICryptService.DES_ECB == algorithmFlag) {
            decryString = WDDesCryptoUtil.ecb_decrypt(keyValue, data, Padding.NoPadding);
        } else {
            throw new CryptoException("The Security Service isn't support this algorithmFlag");
        }

        // Output must be at least as long as the decoded result or arraycopy throws
        // IndexOutOfBoundsException; a 32-character hex result writes 16 bytes from index 0 and
        // leaves later bytes unchanged.
        if (decryString != null) {
            byte[] decryByte = DataUtil.hex2byte(decryString);
            System.arraycopy(decryByte, 0, output, 0, decryByte.length);
        }
        // Always 0 when it returns; failures surface only as exceptions.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @SneakyThrows
    public int decrypt(byte[] keyData, int algorithmFlag, String data, int dataLength, byte[] output, String iv) {

        if (iv == null) {
            iv = "0000000000000000";
        }

        // The helpers take hex keys, so the bytes are converted first; an 8-byte DES key becomes a
        // 16-character string.
        String keyHexString = DataUtil.byte2hex(keyData);
        String decryString = null;

        if (ICryptService.DES3_CBC == algorithmFlag) {
            decryString = WD3DesCryptoUtil.cbc_decrypt(keyHexString, data, Padding.NoPadding, iv);
        } else if (ICryptService.DES3_ECB == algorithmFlag) {
            decryString = WD3DesCryptoUtil.ecb_decrypt(keyHexString, data, Padding.NoPadding);
        } else if (ICryptService.DES_CBC == algorithmFlag) {
            decryString = WDDesCryptoUtil.cbc_decrypt(keyHexString, data, Padding.NoPadding, iv);
        } else if (ICryptService.DES_ECB == algorithmFlag) {
            decryString = WDDesCryptoUtil.ecb_decrypt(keyHexString, data, Padding.NoPadding);
        } else {
            throw new CryptoException("The Security Service isn't support this algorithmFlag");
        }

        if (decryString != null) {
            byte[] decryByte = DataUtil.hex2byte(decryString);
            System.arraycopy(decryByte, 0, output, 0, decryByte.length);
        }
        // Always 0 when it returns; the result is only in output.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public int disconnect() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @SneakyThrows
    public int encrypt(String keyIndex, int algorithmFlag, String data, int dataLength, byte[] output, String iv) {

        // Same default as in decrypt: one 8-byte block of zeros, used only by the CBC branches.
        if (iv == null) {
            iv = "0000000000000000";
        }

        // Looks up the key through the shared cache, throwing CryptoException if the index is
        // unknown.
        String keyValue = getKey(keyIndex);
        String encryString = null;

        if (ICryptService.DES3_CBC == algorithmFlag) {
            encryString = WD3DesCryptoUtil.cbc_encrypt(keyValue, data, Padding.NoPadding, iv);
        } else if (ICryptService.DES3_ECB == algorithmFlag) {
            encryString = WD3DesCryptoUtil.ecb_encrypt(keyValue, data, Padding.NoPadding);
        } else if (ICryptService.DES_CBC == algorithmFlag) {
            encryString = WDDesCryptoUtil.cbc_encrypt(keyValue, data, Padding.NoPadding, iv);
        } else if (ICryptService.DES_ECB == algorithmFlag) {
            encryString = WDDesCryptoUtil.ecb_encrypt(keyValue, data, Padding.NoPadding);
        } else {
            throw new CryptoException("The Security Service isn't support this algorithmFlag");
        }

        // Hex ciphertext is decoded into the front of output, which must be large enough to hold
        // it.
        if (encryString != null) {
            byte[] encryByte = DataUtil.hex2byte(encryString);
            System.arraycopy(encryByte, 0, output, 0, encryByte.length);
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @SneakyThrows
    public int encrypt(byte[] keyData, int algorithmFlag, String data, int dataLength, byte[] output, String iv) {

        if (iv == null) {
            iv = "0000000000000000";
        }

        // Converts the raw key to hex for the helpers, e.g. 16 bytes of 3DES key become 32
        // characters.
        String keyHexString = DataUtil.byte2hex(keyData);
        String encryString = null;

        if (ICryptService.DES3_CBC == algorithmFlag) {
            encryString = WD3DesCryptoUtil.cbc_encrypt(keyHexString, data, Padding.NoPadding, iv);
        } else if (ICryptService.DES3_ECB == algorithmFlag) {
            encryString = WD3DesCryptoUtil.ecb_encrypt(keyHexString, data, Padding.NoPadding);
        } else if (ICryptService.DES_CBC == algorithmFlag) {
            encryString = WDDesCryptoUtil.cbc_encrypt(keyHexString, data, Padding.NoPadding, iv);
        } else if (ICryptService.DES_ECB == algorithmFlag) {
            encryString = WDDesCryptoUtil.ecb_encrypt(keyHexString, data, Padding.NoPadding);
        } else {
            throw new CryptoException("The Security Service isn't support this algorithmFlag");
        }

        if (encryString != null) {
            byte[] encryByte = DataUtil.hex2byte(encryString);
            System.arraycopy(encryByte, 0, output, 0, encryByte.length);
        }
        return 0;
    }

    /**
     * 取本地密钥
     * 
     * @param keyId 密钥索引
     * @return 密钥值
     */
    private static String getKey(String keyId) throws CryptoException {
        // Checks the cache first; on a miss, reads the KEY section directly and stores a found
        // value so later calls skip the file, and throws CryptoException naming the index when
        // neither has it.
        String keyValue = (String) keyCache.get(keyId);
        if (keyValue == null) {
            keyValue = IniFileUtil.getPropertyValue("KEY", keyId);
            if (keyValue == null) {
                throw new CryptoException("can't find the key,keyIndex=" + keyId);
            } else {
                keyCache.put(keyId, keyValue);
            }
        }
        return keyValue;
    }

    /**
     * {@inheritDoc}
     */
    @SneakyThrows
    public byte[] rsa_encryptDecrypt(String keyData, int keyType, String data, Padding padding,
            int algorithmFlag) {
        Key key = null;
        // Any failure in this block, including an unsupported keyType, is rethrown as "Recover RSA
        // key error"; the trim works like this: "1234800000" has its last "80" at index 4 and
        // becomes "1234".
        try {
            // 截去最后一个"80"及其后的内容
            String hexKeyData =
                    keyData.substring(0, keyData.lastIndexOf("80"));

            if (keyType == ICryptService.PUBLIC) {
                key = RSAKeyPairUtil.recoverPublicKey(hexKeyData);
            } else if (ICryptService.PRIVATE == keyType) {
                key = RSAKeyPairUtil.recoverPrivateKey(hexKeyData);
            } else {
                throw new CryptoException("The Security Service isn't support this keyType");
            }
        } catch (Exception e) {
            throw new CryptoException("Recover RSA key error");
        }
        String encryString = null;
        // ENCRYPT (0) and DECRYPT (1) select the helper, with padding passed straight through.
        if (algorithmFlag == ICryptService.ENCRYPT) {
            encryString = WDRsaCryptoUtil.rsa_encrypt(key, data, padding);
        } else if (ICryptService.DECRYPT == algorithmFlag) {
            encryString = WDRsaCryptoUtil.rsa_decrypt(key, data, padding);
        } else {
            throw new CryptoException("The Security Service isn't support this algorithm");
        }
        // The helper returns hex, which is decoded to bytes; a null helper result gives a null
        // return.
        if (encryString != null) {
            return DataUtil.hex2byte(encryString);
        }

        return null;
    }
}
