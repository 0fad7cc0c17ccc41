package com.garbebex.tsm.security.crymachine;

import com.garbebex.commons.jce.JceBase.Padding;
import org.bouncycastle.crypto.CryptoException;

/**
 * 加解密服务类
 */
public interface ICryptService {
    /** 对称3DES-CBC */
    int DES3_CBC = 1;

    /** 对称3DES-ECB */
    int DES3_ECB = 2;

    /** 对称DES-CBC */
    int DES_CBC = 18;

    /** 对称DES-ECB */
    int DES_ECB = 19;

    /** 公钥 */
    int PUBLIC = 0;

    /** 私钥 */
    int PRIVATE = 1;

    /** 加密 */
    int ENCRYPT = 0;

    /** 解密 */
    int DECRYPT = 1;

    /**
    * 连接加密机
    * @param ip ip
    * @param port 端口
    * @param slot  哪台加密机
    * @param pin 密码
    * @return 成功 / 加密机错误码
    */
    public int connect(String ip, String port, int slot, String pin);

    /**
     * 用加密机内密钥加密
     * 
     * @param keyIndex     内部密钥索引
     * @param algorithmFlag  算法（哪种加密算法：DES_ECB  DES_CBC DES3_ECB DES3_CBC）
     * @param data     要加密的数据
     * @param dataLength   加密数据的长度
     * @param output     加密后数据
     * @param iv     初始向量（当为CBC模式时 使用此参数)
     */
    public abstract int encrypt(String keyIndex, int algorithmFlag,
            String data, int dataLength, byte[] output, String iv)
            throws CryptoException;

    /**
     * 用加密机内密钥解密
     * 
     * @param keyIndex     内部密钥索引
     * @param algorithmFlag  算法（哪种解密算法：DES_ECB  DES_CBC DES3_ECB DES3_CBC）
     * @param data     要解密的数据
     * @param dataLength   解密数据的长度
     * @param output     返回解密后的数据
     * @param iv     初始向量（当为CBC模式时 使用此参数)
     */
    public abstract int decrypt(String keyIndex, int algorithmFlag,
            String data, int dataLength, byte[] output, String iv)
            throws CryptoException;

    /**
     * 用用户输入密钥加密
     * 
     * @param keyData     密钥值
     * @param algorithmFlag  算法（哪种加密算法：DES_ECB  DES_CBC DES3_ECB DES3_CBC）
     * @param data     要加密的数据
     * @param dataLength   加密数据的长度
     * @param output     加密后数据
     * @param iv     初始向量（当为CBC模式时 使用此参数)
     */
    public abstract int encrypt(byte[] keyData, int algorithmFlag, String data,
            int dataLength, byte[] output, String iv);

    /**
     * 用用户输入密钥解密
     * 
     * @param keyData     密钥值
     * @param algorithmFlag  算法（哪种加密算法：DES_ECB  DES_CBC DES3_ECB DES3_CBC）
     * @param data     要解密的数据
     * @param dataLength   解密数据的长度
     * @param output     解密后数据
     * @param iv     初始向量（当为CBC模式时 使用此参数)
     */
    public abstract int decrypt(byte[] keyData, int algorithmFlag, String data,
            int dataLength, byte[] output, String iv);

    /**
     * 用RSA算法加密或解密
     * 
     * @param keyData     密钥值(hex) 
     * @param keyType     密钥类型（公钥 / 私钥）
     * @param data     要加密或解密的数据
     * @param padding 填充方式
     * @param algorithmFlag  加密方式（加密 / 解密）
     */
    public byte[] rsa_encryptDecrypt(String keyData, int keyType, String data,
            Padding padding, int algorithmFlag);

    /**
     * 关闭连接
     * @return 成功 / 加密机错误码
     */
    public abstract int disconnect();
}
