package com.garbebex.tsm.security.service;

/**
 * 密码机外部接口
 */
public interface Hsm {
	
	/**
	 * 生成指定长度的随机数
	 * @param challenge 输出随机数
	 * @param len 生成长度
	 * @return 错误码
	 */
	int generateChallengeByLen(byte[] challenge, int len);
	
	/**
	 * 生成MAC树算法mac码
	 * @param lastMac 前一数据块产生MAC值
	 * @param keyIndex 密钥索引
	 * @param coData_2
	 * @param coData_3
	 * @param indata1 数据源 
	 * @param indata2 数据源 
	 * @param offset 数据偏移
	 * @param outMac 输出MAC
	 * @return 错误码
	 */
	int generateMacByMainKey(byte[] lastMac, byte[] keyIndex, byte[] coData_2,
			byte[] coData_3, byte[] indata1, byte[] indata2, byte[] offset, byte[] outMac);
	
	/**
	 * 生成MAC树算法mac码
	 * @param lastMac 前一数据块产生MAC值
	 * @param keyIndex 密钥索引
	 * @param coData_3
	 * @param indata1 数据源
	 * @param indata2 数据源
	 * @param offset 数据偏移
	 * @param outMac 输出MAC
	 * @return 错误码
	 */
	int generateMacByDivKey(byte[] lastMac, byte[] keyIndex, byte[] coData_3,
			byte[] indata1, byte[] indata2, byte[] offset, byte[] outMac);
	

	/**
	 * 生成MAC树算法mac码
	 * @param lastMac 前一数据块产生MAC值
	 * @param keyIndex 密钥索引
	 * @param coData_3
	 * @param indata1 数据源
	 * @param indata2 数据源
	 * @return 错误码
	 */
	int generateMacByKey(byte[] lastMac, byte[] keyIndex, byte[] coData_3,
			byte[] indata1, byte[] indata2);
	
	/**
	 * 生成MAC树算法mac码
	 * @param inUpdatekeyBuff
	 * @param keyIndex 密钥索引
	 * @param genlen
	 * @param indata 数据源
	 * @param lenwithcb
	 * @param outData 输出数据
	 */
	int generateMacByWorkKey(byte[] inUpdatekeyBuff, byte[] keyIndex, byte[] genlen, byte[] indata,
			byte[] lenwithcb, byte[] outData);
	
	/**
	 * 根据主密钥三DES加密
	 * @param data 原文数据
	 * @param keyIndex 密钥索引
	 * @param coData_2
	 * @param coData_3
	 * @param plainLen 原文长度
	 * @param cryptData 加密后数据
	 * @param cryptLen 加密后数据长度
	 * @return 错误码
	 */
	int encryptTripleDesCbcByMainKey(byte[] data, byte[] keyIndex, byte[] coData_2,
			byte[] coData_3, byte[] plainLen, byte[] cryptData, byte[] cryptLen);
	
	
	/**
	 * 卡片加解密密钥产生
	 * @param keySeed 密钥源
	 * @param mainKeyIndex 主密钥索引值
	 * @param outDesKey 产生加密密钥
	 * @param encodeDesKeyLen 
	 * @param plainDesKeyLen
	 * @param desKeyKeyCv
	 * @param outDesKeyKeyCv
	 * @return 错误码
	 */
	int generateCryptKeyByMainKey(byte[] keySeed, byte[] mainKeyIndex,
			byte[] outDesKey, byte[] encodeDesKeyLen, byte[] plainDesKeyLen,
			byte[] desKeyKeyCv, byte[] outDesKeyKeyCv);
	
	/**
	 * 密钥加密/解密密钥产生
	 * @param keySeed 密钥源
	 * @param mainKeyIndex 主密钥索引值
	 * @param outDesKey 产生加密密钥
	 * @param encodeDesKeyLen 
	 * @param plainDesKeyLen
	 * @param desKeyKeyCv
	 * @return 错误码
	 */
	int generatecryptKeyByKey(byte[] keySeed, byte[] mainKeyIndex,
			byte[] outDesKey, byte[] encodeDesKeyLen, byte[] plainDesKeyLen,
			byte[] desKeyKeyCv);
	
	/**
	 * 使用 密钥产生因子将数据加密送出 3Des 算法数据加密
	 * 使用 主密钥索引加密数据 密码机内部取出 主密钥，
	 * @param desPlain 需要加密的数据
	 * @param keySeed 密钥源
	 * @param plainLen 原文长度
	 * @param outDesCrypt 加密密文
	 * @param cryptLen 加密密文长度
	 * @param cryptKeyCV
	 * @param outDesKeyKeyCv
	 * @return 错误码
	 */
	int encryptTripleDesCbcByKeySeed(byte[] desPlain, byte[] keySeed,
			byte[] plainLen, byte[] outDesCrypt, byte[] cryptLen, byte[] cryptKeyCV, byte[] outDesKeyKeyCv);
	
	/**
	 * 使用 密钥产生因子将数据加密送出 3Des 算法数据加密
	 * 使用 主密钥索引加密数据 密码机内部取出 主密钥，
	 * @param data 需要加密的数据
	 * @param mainKeyIndex 主密钥索引值
	 * @param keySeed 密钥源
	 * @param dataLen 数据源长度
	 * @param crypt_data 加密密文
	 * @param cryptlen 加密密文长度
	 * @return 错误码
	 */
	int encryptTripleDesCbcBykey(byte[] data, byte[] mainKeyIndex,
			byte[] keySeed, byte[] dataLen, byte[] crypt_data, byte[] cryptlen);

	/**
	* @desc 使用HASH算法计算数据
	*@param hashinData 数据源
	*@param hashoutData Hash运算输出数据
	*@return 错误码
	*/
	int generateHashData(byte[] hashinData,byte[] hashoutData);
	
	/**
	* @desc 使用MD5算法计算数据
	*@param hashinData 数据源
	*@param hashoutData Hash运算输出数据
	*@return 错误码
	*/
	int generateMd5(byte[] hashinData,byte[] hashoutData);
	
	/**
	 * 使用密钥索引加解密
	 * @param data 需要加密的数据
	 * @param keyIndex 密钥索引
	 * @param cv 初始化向量
	 * @param cryptOrDecrypt 加密
	 * @param dataLen 数据源长度
	 * @param crypt_data 加密密文
	 * @return 错误码
	 */
	int encryptTripleDesByKeyIndex(byte[] data, byte[] keyIndex, byte[] cv,
			byte[] cryptOrDecrypt, byte[] dataLen, byte[] crypt_data);
	
	/**
	 * RSA 公私钥生成
	 * @param rsaPrivateKey rsa公钥
	 * @param rsaKeyLen 属性（1024、2048）
	 */
	String[] generateEncryRsaKey(byte[] rsaPrivateKey, int rsaKeyLen);
	
	/**
	 * 生成des密钥
	 * @param desKey 生成的des密钥
	 * @param desKeyLen 密钥长度（8、16）
	 */
	String generateEncryDesKey(byte[] desKey, int desKeyLen);
	

	
	/**
	 * 用RSA私钥解密DES密钥
	 * @param rsaPrivateKey rsa公钥
	 * @param encDate 加密数据
	 * @param decDateLen 加密数据后数据长度
	 */
	String[] decryptRsaKey(byte[] rsaPrivateKey, byte[] encDate, int decDateLen);
	
	/**
	 * 用DES密钥解密数据
	 * @param desKey des密钥
	 * @param encDate 加密数据
	 */
	String decryptDesKey(byte[] desKey, byte[] encDate);
	
	/**
	 * 产生令牌
	 * @param rsaPrivateKey RSA私钥
	 * @param desKey_termId
	 * @param desKey_orderId
	 */
	byte[] generateToken(byte[] rsaPrivateKey, byte[] desKey_termId,
			byte[] desKey_orderId);
	
	/**
	 * 产生回执
	 * @param rsaPrivateKey RSA私钥
	 * @param desKey_termId
	 * @param desKey_orderId
	 */
	byte[] generatePKCReceipt(byte[] rsaPrivateKey, byte[] desKey_termId,
			byte[] desKey_orderId);
	
	/**
	 * 产生DES回执
	 * @param rsaPrivateKey
	 * @param desKey
	 * @param desKeyId
	 */
	byte[] generateDESReceipt(byte[] rsaPrivateKey, byte[] desKey,
			byte[] desKeyId);
	
	/**
	 * 产生PKC DAP
	 * @param rsaPrivateKey
	 * @param desKey
	 * @param desKeyId
	 */
	byte[] generatePKCDap(byte[] rsaPrivateKey, byte[] desKey, byte[] desKeyId);
	
	/**
	 * 产生DESDap
	 * @param rsaPrivateKey
	 * @param desKey
	 * @param desKeyId
	 */
	byte[] generateDESDap(byte[] rsaPrivateKey, byte[] desKey, byte[] desKeyId);
}
