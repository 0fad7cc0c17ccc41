/*
 * Serves the crypto interface with a native library loaded through JNA for index-based DES/3DES
 * operations, and with BouncyCastle in-process for raw-key DES/3DES and RSA. Settings come from
 * the INI "HSM" section through a static cache: the constructor loads it, reads SLOT and PIN, and
 * connects, after which index-based encrypt and decrypt pass the LIB setting and a translated
 * algorithm code to the native calls and return their codes unchanged. The native binding is a
 * lazily stored static singleton, so connect and disconnect from every instance go through the
 * same binding. Raw-key and RSA methods never call the library.
 */
package com.garbebex.tsm.security.crymachine.impl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.garbebex.commons.jce.JceBase.Padding;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import com.garbebex.hsm.util.DataUtil;
import com.garbebex.hsm.util.IniFileUtil;
import com.garbebex.tsm.security.crymachine.ICryptService;

import java.util.HashMap;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * 西顿加密机实现
 */
public class WestoneCryptServiceImpl implements ICryptService {
    /** C库 */
    private static CLibrary library;

    /**
     * Per-instance logger named after the runtime class.
     */
    Log log = LogFactory.getLog(this.getClass());
    /**
     * Maps HSM setting names to string values; static, so shared by all instances and replaced
     * with the whole HSM section each time one is constructed.
     */
    private static HashMap configCache = new HashMap();

    /**
     * 强制初始化
     */
    public WestoneCryptServiceImpl() {
        configCache = IniFileUtil.getPropertyMap("HSM");
        int slot = 0;
        // A non-numeric SLOT or a missing SLOT or PIN is only logged, so construction still
        // succeeds but connect is skipped; ip and port are passed empty because the native connect
        // takes just slot and PIN.
        try {
            slot = Integer.valueOf(getConfig("SLOT"));
            String pwd = getConfig("PIN");
            connect("", "", slot, pwd);
        } catch (NumberFormatException e) {
            log.error("the config of SLOT is not a number" + e);
        } catch (CryptoException e) {
            log.error("can't find the HSM config" + e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public int connect(String ip, String port, int slot, String pwd) {
        // Going through getInstance means the first call loads the native library; the library's
        // status code is returned as is.
        CLibrary library = getInstance();

        return library.connect(slot, pwd);
    }

    /**
     * {@inheritDoc}
     */
    public int decrypt(String keyIndex, int algorithmFlag, String data, int dataLength,
            byte[] output, String iv) throws CryptoException {
        // A missing LIB setting throws CryptoException before anything reaches the library.
        String libPath = getConfig("LIB");
        // 转换为加密机的算法标识
        int deviceAlgorithmFlag = algorithmFlag;
        // Only the two 3DES flags are remapped, to the library's codes 2 and 5; other flags pass
        // unchanged, so DES_CBC arrives as 18.
        switch (algorithmFlag) {
        case ICryptService.DES3_CBC:
            deviceAlgorithmFlag = 2;
            break;
        case ICryptService.DES3_ECB:
            deviceAlgorithmFlag = 5;
            break;
        default:
            break;
        }

        CLibrary library = getInstance();
        // The native call writes into output, and its return code becomes this method's result.
        return library.decrypt(keyIndex, libPath, deviceAlgorithmFlag, data, dataLength, output, iv);
    }

    /**
     * {@inheritDoc}
     */
    @SneakyThrows
    public int decrypt(byte[] keyData, int algorithmFlag, String data, int dataLength,
            byte[] output, String iv) {
        // Builds a fresh engine per call: CBC modes wrap the engine and pair the key with the IV
        // decoded from hex, ECB uses the key alone; DESede takes 16- or 24-byte keys, DES takes 8.
        BlockCipher blockCipher = null;
        CipherParameters cipherParameters = null;

        switch (algorithmFlag) {
        case ICryptService.DES3_CBC:
            blockCipher = new CBCBlockCipher(new DESedeEngine());
            cipherParameters = new ParametersWithIV(new KeyParameter(keyData), DataUtil.hex2byte(iv));
            break;
        case ICryptService.DES3_ECB:
            blockCipher = new DESedeEngine();
            cipherParameters = new KeyParameter(keyData);
            break;
        case ICryptService.DES_CBC:
            blockCipher = new CBCBlockCipher(new DESEngine());
            cipherParameters = new ParametersWithIV(new KeyParameter(keyData), DataUtil.hex2byte(iv));
            break;
        case ICryptService.DES_ECB:
            blockCipher = new DESEngine();
            cipherParameters = new KeyParameter(keyData);
            break;
        default:
            break;
        }

        // BufferedBlockCipher adds no padding, so the processed data must fill whole 8-byte
        // blocks.
        BufferedBlockCipher cipher = new BufferedBlockCipher(blockCipher);
        // false selects decryption.
        cipher.init(false, cipherParameters);

        // dataLength counts hex characters, so dataLength 32 processes 16 bytes, and output must
        // hold that many from index 0.
        byte[] dataByte = DataUtil.hex2byte(data);
        int len = cipher.processBytes(dataByte, 0, dataLength / 2, output, 0);
        try {
            // doFinal writes any bytes processBytes held back, starting at offset len; a
            // CryptoException here is logged and replaced by a generic one that @SneakyThrows
            // rethrows undeclared.
            cipher.doFinal(output, len);
        } catch (CryptoException cryptException) {
            log.error(cryptException.getMessage());
            throw new CryptoException("encrypt exception");
        }

        // Always 0 when it returns; the plaintext is only in output.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public int disconnect() {
        CLibrary library = getInstance();

        // Returns the native library's status code unchanged.
        return library.disconnect();
    }

    /**
     * {@inheritDoc}
     */
    public int encrypt(String keyIndex, int algorithmFlag, String data, int dataLength,
            byte[] output, String iv) throws CryptoException {
        // LIB is read through the cache and passed to the library with every call.
        String libPath = getConfig("LIB");

        // 转换为加密机的算法标识
        int deviceAlgorithmFlag = algorithmFlag;
        // Same mapping as in decrypt: DES3_CBC to 2, DES3_ECB to 5, others unchanged.
        switch (algorithmFlag) {
        case ICryptService.DES3_CBC:
            deviceAlgorithmFlag = 2;
            break;
        case ICryptService.DES3_ECB:
            deviceAlgorithmFlag = 5;
            break;
        default:
            break;
        }

        CLibrary library = getInstance();
        return library.encrypt(keyIndex, libPath, deviceAlgorithmFlag, data, dataLength, output, iv);
    }

    /**
     * {@inheritDoc}
     */
    @SneakyThrows
    public int encrypt(byte[] keyData, int algorithmFlag, String data, int dataLength,
            byte[] output, String iv) {
        BlockCipher blockCipher = null;
        CipherParameters cipherParameters = null;

        switch (algorithmFlag) {
        case ICryptService.DES3_CBC:
            blockCipher = new CBCBlockCipher(new DESedeEngine());
            cipherParameters = new ParametersWithIV(new KeyParameter(keyData), DataUtil.hex2byte(iv));
            break;
        case ICryptService.DES3_ECB:
            blockCipher = new DESedeEngine();
            cipherParameters = new KeyParameter(keyData);
            break;
        case ICryptService.DES_CBC:
            blockCipher = new CBCBlockCipher(new DESEngine());
            cipherParameters = new ParametersWithIV(new KeyParameter(keyData), DataUtil.hex2byte(iv));
            break;
        case ICryptService.DES_ECB:
            blockCipher = new DESEngine();
            cipherParameters = new KeyParameter(keyData);
            break;
        default:
            break;
        }

        BufferedBlockCipher cipher = new BufferedBlockCipher(blockCipher);
        // true selects encryption, using the same key and IV setup as decrypt.
        cipher.init(true, cipherParameters);

        byte[] dataByte = DataUtil.hex2byte(data);
        // Half of dataLength is used as the byte count, e.g. 16 hex characters encrypt one 8-byte
        // block.
        int len = cipher.processBytes(dataByte, 0, dataLength / 2, output, 0);
        try {
            cipher.doFinal(output, len);
        } catch (CryptoException cryptException) {
            log.error(cryptException.getMessage());
            throw new CryptoException("encrypt exception");
        }

        return 0;
    }

    /**
     * 取西顿单例
     * 
     * @return C库
     */
    public static CLibrary getInstance() {
        // The first call stores CLibrary.INSTANCE; touching it initializes the interface, whose
        // Native.loadLibrary call loads the native "westone" library.
        if (library == null) {
            library = CLibrary.INSTANCE;

            return library;
        }

        return library;
    }

    /**
     * 取加密机配置文件
     * 
     * @param keyName 配置名
     * @return 配置值
     */
    private static String getConfig(String keyName) throws CryptoException {
        // Checks the cache, then the HSM section, storing a found value and throwing
        // CryptoException naming the setting when neither has it.
        String keyValue = (String) configCache.get(keyName);
        if (keyValue == null) {
            keyValue = IniFileUtil.getPropertyValue("HSM", keyName);
            if (keyValue == null) {
                throw new CryptoException("can't find the Hsm config,hsmKey=" + keyName);
            } else {
                configCache.put(keyName, keyValue);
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
        AsymmetricKeyParameter key = null;
        // Any failure in this block, including an unsupported keyType, is rethrown as "Recover RSA
        // key error".
        try {
            // 截去最后一个"80"及其后的内容
            byte[] keyBytes = DataUtil.hex2byte(keyData.substring(0, keyData.lastIndexOf("80")));

            if (keyType == ICryptService.PUBLIC) {
                // PublicKeyFactory expects DER SubjectPublicKeyInfo bytes; PrivateKeyFactory
                // expects DER PKCS#8 PrivateKeyInfo bytes.
                key = PublicKeyFactory.createKey(keyBytes);
            } else if (ICryptService.PRIVATE == keyType) {
                key = PrivateKeyFactory.createKey(keyBytes);
            } else {
                throw new CryptoException("The Security Service isn't support this keyType");
            }
        } catch (Exception e) {
            throw new CryptoException("Recover RSA key error");
        }

        // Raw RSA unless PKCS1Padding is requested, in which case PKCS1Encoding wraps the engine;
        // any other Padding value stays raw.
        AsymmetricBlockCipher cipher = new RSAEngine();
        if (padding == Padding.PKCS1Padding) {
            cipher = new PKCS1Encoding(cipher);
        }
        // true selects encryption and false decryption; other flags throw before any data is
        // touched.
        if (algorithmFlag == ICryptService.ENCRYPT) {
            cipher.init(true, key);
        } else if (ICryptService.DECRYPT == algorithmFlag) {
            cipher.init(false, key);
        } else {
            throw new CryptoException("The Security Service isn't support this algorithm");
        }

        byte[] dataByte = DataUtil.hex2byte(data);
        // processBlock handles a single block, so data must fit in one RSA block; the bytes are
        // returned directly.
        return cipher.processBlock(dataByte, 0, dataByte.length);
    }

    /**
     * 西顿C库(加密 / 解密 / 签名 / 密钥生成 / 连接 / 关闭连接)
     */
    public interface CLibrary extends Library {
        /** 库实例 */
        CLibrary INSTANCE = Native.loadLibrary("westone", CLibrary.class);

        /** 加密 */
        public int encrypt(String keyIndex, String libPath, int algorithmFlag, String data,
                int dataLength, byte[] output, String iv);

        /** 解密 */
        public int decrypt(String keyIndex, String libPath, int algorithmFlag, String data,
                int dataLength, byte[] output, String iv);

        /** 签名 */
        public int sign(String keyIndex, String libPath, int algorithmFlag, String data,
                int dataLength, byte[] output, String iv);

        /** 密钥生成 */
        public int genseckey(int slot, String pin, String iv, String keylen, byte[] pkey);

        /** 连接 */
        public int connect(int slot, String pin);

        /** 关闭连接 */
        public int disconnect();
    }

}
