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
	 * @param mainNo 主密钥索引
	 * @param irk 第一次分散数据
	 * @param terminalId 第二次分散数据
	 * @param ti 初始向量
	 * @param msg 数据源
	 * @param algorithmFlag MAC算法（0：S_DES_MAC，1：DES_MAC，2：DES_MAC_EMV）
	 * @param icvFlag 初始向量是否加密（1：不加密，2：加密）
	 * @param mac 输出MAC
	 * @return 错误码
	 */
	int generateMacByMainKey(byte[] mainNo, byte[] irk, byte[] terminalId,
			byte[] ti, byte[] msg, byte[] algorithmFlag, byte[] icvFlag, byte[] mac);
	
	/**
	 * 生成MAC树算法mac码
	 * @param divKey 分散密钥索引
	 * @param div 分散数据
	 * @param icv 初始向量
	 * @param msg 数据源
	 * @param algorithmFlag MAC算法（0：S_DES_MAC，1：DES_MAC，2：DES_MAC_EMV）
	 * @param icvFlag 初始向量是否加密（1：不加密，2：加密）
	 * @param mac 输出MAC
	 * @return 错误码
	 */
	int generateMacByDivKey(byte[] divKey, byte[] div, byte[] icv,
			byte[] msg, byte[] algorithmFlag, byte[] icvFlag, byte[] mac);
	

	/**
	 * 生成MAC树算法mac码
	 * @param key 密钥
	 * @param icv 初始向量
	 * @param msg 数据源
	 * @param algorithmFlag MAC算法（0：S_DES_MAC，1：DES_MAC，2：DES_MAC_EMV）
	 * @param mac 输出MAC
	 * @return 错误码
	 */
	int generateMacByKey(byte[] key, byte[] icv, byte[] msg,
			byte[] algorithmFlag, byte[] mac);
	
	/**
	 * 生成MAC树算法mac码
	 * @param workNo 工作密钥索引
	 * @param icv 初始向量
	 * @param msg 数据源
	 * @param algorithmFlag MAC算法（0：S_DES_MAC，1：DES_MAC，2：DES_MAC_EMV）
	 * @param icvFlag 初始向量是否加密（1：不加密，2：加密）
	 * @param mac 输出MAC
	 */
	int generateMacByWorkKey(byte[] workNo, byte[] icv, byte[] msg, byte[] algorithmFlag,
			byte[] icvFlag, byte[] mac);
	
	/**
	 * 根据主密钥三DES加密
	 * @param mainKey 主密钥索引
	 * @param div 第一次分散数据
	 * @param jTI 第二次分散数据
	 * @param data 原文数据
	 * @param desFlag 1：加密，2：解密
	 * @param algorithmFlag 1：CBC，2：ECB
	 * @param cryData 加密后数据
	 * @return 错误码
	 */
	int encryptTripleDesCbcByMainKey(byte[] mainKey, byte[] div, byte[] jTI,
			byte[] data, byte[] desFlag, byte[] algorithmFlag, byte[] cryData);
	
	
	/**
	 * 卡片加解密密钥产生
	 * @param mainNo 主密钥索引值
	 * @param irk 第一次分散数据
	 * @param jTi 第二次分散数据
	 * @param divKey 被加密密钥的分散密钥索引
	 * @param div 被加密密钥的分散数据
	 * @param algorithmFlag 1：CBC，2：ECB
	 * @param cryData 加密后的密钥
	 * @return 错误码
	 */
	int generateCryptKeyByMainKey(byte[] mainNo, byte[] irk,
			byte[] jTi, byte[] divKey, byte[] div,
			byte[] algorithmFlag, byte[] cryData);
	
	/**
	 * 密钥加密/解密密钥产生
	 * @param divkey 分散密钥索引
	 * @param div 分散数据
	 * @param targetDivKey 被加密密钥的分散密钥索引
	 * @param targetDiv 被加密密钥的分散数据
	 * @param algorithmFlag 1：CBC，2：ECB
	 * @param cryData 加密后的密钥
	 * @return 错误码
	 */
	int generatecryptKeyByKey(byte[] divkey, byte[] div,
			byte[] targetDivKey, byte[] targetDiv, byte[] algorithmFlag,
			byte[] cryData);
	
	/**
	 * 使用 密钥产生因子将数据加密送出 3Des 算法数据加密
	 * 使用 主密钥索引加密数据 密码机内部取出 主密钥，
	 * @param divKey 分散密钥索引
	 * @param div 密钥源
	 * @param mech 分散算法（1：3DES-CBC，2：3DES-ECB）
	 * @param data 需要加密的数据
	 * @param desFlag 1：加密，2：解密
	 * @param algorithmFlag 1：CBC，2：ECB
	 * @param cryData 加密密文
	 * @return 错误码
	 */
	int encryptTripleDesCbcByKeySeed(byte[] divKey, byte[] div,
			byte[] mech, byte[] data, byte[] desFlag, byte[] algorithmFlag, byte[] cryData);
	
	/**
	 * 使用 密钥产生因子将数据加密送出 3Des 算法数据加密
	 * 使用 主密钥索引加密数据 密码机内部取出 主密钥，
	 * @param keyIndex 密钥索引
	 * @param data 需要加密的数据
	 * @param desFlag 1：加密，2：解密
	 * @param algorithmFlag 1：CBC，2：ECB
	 * @param cryData 加密密文
	 * @param icv 初始化向量
	 * @return 错误码
	 */
	int encryptTripleDesCbcBykey(byte[] keyIndex, byte[] data,
			byte[] desFlag, byte[] algorithmFlag, byte[] cryData, byte[] icv);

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
	 * @param keyIndex 密钥索引
	 * @param data 需要加密的数据
	 * @param desFlag 1：加密，2：解密
	 * @param algorithmFlag 1：CBC，2：ECB
	 * @param cryData 加密密文
	 * @param icv 初始化向量
	 * @return 错误码
	 */
	int encryptTripleDesByKeyIndex(byte[] keyIndex, byte[] data, byte[] desFlag,
			byte[] algorithmFlag, byte[] cryData, byte[] icv);
	
	/**
	 * RSA 公私钥生成
	 * @param keyIndex 加密所用的密钥索引
	 * @param length 属性（1024、2048）
	 */
	String[] generateEncryRsaKey(byte[] keyIndex, int length);
	
	/**
	 * 生成des密钥
	 * @param keyIndex 加密所用的密钥索引
	 * @param length 密钥长度（8、16）
	 */
	String generateEncryDesKey(byte[] keyIndex, int length);
	

	
	/**
	 * 用RSA私钥解密DES密钥
	 * @param encryptedKey 加密数据
	 * @param keyIndex 解密所用的密钥索引
	 * @param keyType 密钥类型（0：公钥，1：私钥）
	 */
	String[] decryptRsaKey(byte[] encryptedKey, byte[] keyIndex, int keyType);
	
	/**
	 * 用DES密钥解密数据
	 * @param encryptedKey 加密数据
	 * @param keyIndex 解密所用的密钥索引
	 */
	String decryptDesKey(byte[] encryptedKey, byte[] keyIndex);
	
	/**
	 * 产生令牌
	 * @param key RSA私钥密文
	 * @param keyIndex 主密钥号
	 * @param token Token数据
	 */
	byte[] generateToken(byte[] key, byte[] keyIndex,
			byte[] token);
	
	/**
	 * 产生回执
	 * @param key RSA私钥密文
	 * @param keyIndex 主密钥号
	 * @param rec 回执数据
	 */
	byte[] generatePKCReceipt(byte[] key, byte[] keyIndex,
			byte[] rec);
	
	/**
	 * 产生DES回执
	 * @param key DES密钥密文
	 * @param keyIndex 主密钥号
	 * @param rec 回执数据
	 */
	byte[] generateDESReceipt(byte[] key, byte[] keyIndex,
			byte[] rec);
	
	/**
	 * 产生PKC DAP
	 * @param key RSA私钥密文
	 * @param keyIndex 主密钥号
	 * @param dap DAP数据
	 */
	byte[] generatePKCDap(byte[] key, byte[] keyIndex, byte[] dap);
	
	/**
	 * 产生DESDap
	 * @param key DES密钥密文
	 * @param keyIndex 主密钥号
	 * @param dap DAP数据
	 */
	byte[] generateDESDap(byte[] key, byte[] keyIndex, byte[] dap);
}
