/*
 * Implements the Hsm contract on top of an injected CryptTool, covering MACs, triple-DES
 * encryption and decryption, key wrapping, hashing, random challenges, key generation under a
 * stored key, and RSA signatures or DES MACs over tokens, receipts and DAPs. Most methods first
 * build a working key by diversifying a stored key index with caller data, sometimes with a second
 * deriveKey step. They then pass that key to the private helpers computeMac or desCrypt, or call
 * the index-based CryptTool methods so that only an index is passed. Integer-returning methods
 * give 0 on success and -1 on failure and write into a caller-supplied array that must be large
 * enough. Object-returning methods give null on failure. cryptTool must be set before any
 * operation that uses it.
 */
package com.garbebex.tsm.security.service.impl;

import com.garbebex.commons.jce.JceBase;
import com.garbebex.commons.lang.WDEncodeUtil;
import com.garbebex.hsm.HsmException;
import com.garbebex.hsm.RSAKeyPairUtil;
import com.garbebex.hsm.crypto.CryptTool;
import org.bouncycastle.crypto.CryptoException;
import com.garbebex.hsm.util.DataUtil;
import com.garbebex.tsm.security.service.Hsm;

import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class HsmImpl implements Hsm{
	/**
	 * The logger is registered under the Hsm interface name, so log settings for Hsm govern this
	 * class's output.
	 */
	private static Logger logger = Logger.getLogger(Hsm.class);
	/**
	 * Algorithm codes passed straight to CryptTool.encrypt, DESsign and encryptByKeyIndex, whose
	 * meaning CryptTool defines; computeMac maps algorithmFlag 0, 1 and 2 onto S_DES_MAC, DES_MAC
	 * and DES_MAC_EMV.
	 */
	public static final int S_DES_MAC 	= 18;
	public static final int DES_MAC 		= 13;
	public static final int DES_MAC_EMV 	= 14;
	public static final int SHA_1 = 4;
	public static final int MD5 = 5;
	/**
	 * Public exponent handed to RSAKeyPairUtil when generateEncryRsaKey creates a pair.
	 */
	public static final int PUBLIC_EXPONENT = 65537;
	
	/**
	 * Array positions used both for the hex key pair from RSAKeyPairUtil and as the keyType values
	 * accepted by decryptRsaKey.
	 */
	public static final int	PUBLIC_KEY	= 0;
	public static final int	PRIVATE_KEY	= 1;
	public static final int ALGORITHM = 1;
	/**
	 * Shared chaining vector for every CBC call that takes no caller-supplied ICV; it also serves
	 * as the ICV for the DES receipt and DAP MACs.
	 */
	public static final byte[] IV = DataUtil.hex2byte("0000000000000000");
	
	/**
	 * Every key derivation, encryption, signature and index-based call goes through this instance,
	 * while the digest and key-generation calls use CryptTool's static methods and work without
	 * it.
	 */
	public CryptTool cryptTool;

	public CryptTool getCryptTool() {
		return cryptTool;
	}

	public void setCryptTool(CryptTool cryptTool) {
		this.cryptTool = cryptTool;
	}
	
	/**
	 * 生成固定长度的随机数
	 * @param challenge
	 * @param length
	 * @return
	 */
	@Override
	public int generateChallengeByLen(byte[] challenge, int length) {
		SecureRandom r = null;
		// A zero length is rejected before the generator is created; a negative length passes this
		// check and makes the allocation below throw NegativeArraySizeException.
		if(0==length){
			logger.warn("invalid random length");
			return -1;
		}
		try {
			// Asks for the SHA1PRNG algorithm from the SUN provider specifically; if the JVM lacks
			// either, getInstance throws and the method returns -1 with no fallback.
			r = SecureRandom.getInstance("SHA1PRNG", "SUN");
		} catch (Exception e) {
			logger.error(e.getMessage());
			return -1;
		}
		byte [] random = new byte[length];
		r.nextBytes(random);
		// challenge must hold at least length bytes or arraycopy throws; only its first length
		// bytes are overwritten.
		System.arraycopy(random, 0, challenge, 0, length);
		return 0;
	}
	
	/**
	 * 主密钥产生mac值
	 * @param mainNo
	 * @param irk
	 * @param terminalId
	 * @param ti
	 * @param msg
	 * @param algorithFlag
	 * @param icvFlag
	 * @param mac
	 * @return
	 */
	@Override
	public int generateMacByMainKey(byte[] mainNo, byte[] irk, 
			byte[] terminalId, byte[] ti, byte[] msg, byte[] algorithFlag,
			byte[] icvFlag, byte[] mac) {
		
		byte[] mac64 = null;
		// 检验参数
		if (mainNo.length != 2 ) {
			logger.error("keyIndex length error.");
			return -1;
		}
		if (algorithFlag.length != 2) {
			logger.error("algorithmFlag length error.");
			return -1;
		}
		if (icvFlag.length != 2) {
			logger.error("icvFlag length error.");
			return -1;
		}
		try {
			// Two-level derivation: the stored key at mainNo is diversified with irk using
			// DES3_ECB, and that sub key is diversified again with terminalId using DES3_CBC. ti
			// then serves as the ICV of the MAC.
			byte[] subKey = this.cryptTool.deriveKeyByKeyIndex(mainNo,CryptTool.DES3_ECB, irk);
			byte[] macKey = this.cryptTool.deriveKey(subKey, CryptTool.DES3_CBC, terminalId);
			mac64 = computeMac(macKey, ti, msg,  algorithFlag, icvFlag);
			System.out.println("macData:" + DataUtil.byte2hex(msg));
			logger.debug("generateMac:"+ DataUtil.byte2hex(mac64));
		}catch (CryptoException e ) {
			logger.error(e);
			e.printStackTrace();
			return -1;
		}
		// Only the first 8 bytes are copied, so mac needs room for 8 and mac64 must be at least
		// that long.
		System.arraycopy(mac64, 0, mac, 0, 8);
		return 0;
	}

	/**
	 * 根据传入的key和其他信息计算mac值
	 * @param key
	 * @param icv
	 * @param macData
	 * @param algorithmFlag
	 * @param icvFlag
	 * @return
	 */
	@SneakyThrows
	private byte[] computeMac(byte[] key, byte[] icv, byte[] macData,
			byte[] algorithmFlag, byte[] icvFlag) throws CryptoException {
		byte[] mac64;
		// The ICV flag is handled first so the chaining value is ready. Flag 1 keeps icv as given,
		// 2 replaces it with its encryption, and anything else throws before any MAC work.
		switch(DataUtil.bytesToInt(icvFlag)){
			case 1://不加密
				logger.debug("不加密");
				break;
			case 2://加密
				byte[] tmpKey = new byte[8];
				// Only the first 8 key bytes encrypt the ICV, so key must be at least 8 bytes. A
				// shorter key makes arraycopy throw an unchecked exception that the callers'
				// CryptoException handlers do not catch.
				System.arraycopy(key, 0, tmpKey, 0, 8);
				icv = this.cryptTool.encrypt(tmpKey, S_DES_MAC, icv,IV);
				logger.debug("加密");
				break;
			default:
				throw new CryptoException("unsupported icvFlag");
		}
		// Flags 0, 1 and 2 pick the matching algorithm code; the DES receipt path passes 2, for
		// example, so DESsign runs with DES_MAC_EMV. The full DESsign output is returned: the
		// generateMac methods copy its first 8 bytes, while the receipt and DAP methods return it
		// whole.
		switch(DataUtil.bytesToInt(algorithmFlag)){
			case 0://S_DES_MAC
				mac64 = this.cryptTool.DESsign(key, S_DES_MAC, macData, icv);
				logger.debug("S_DES_MAC:" + DataUtil.byte2hex(mac64));
				break;
			case 1://DES_MAC
				mac64 = this.cryptTool.DESsign(key, DES_MAC, macData, icv);
				logger.debug("DES_MAC:" + DataUtil.byte2hex(mac64));
				break;
			case 2://DES_MAC_EMV
				mac64 = this.cryptTool.DESsign(key, DES_MAC_EMV, macData, icv);
				logger.debug("DES_MAC_EMV:" + DataUtil.byte2hex(mac64));
				break;
			default:
				throw new CryptoException("unsupported algorithmFlag");
		}
		return mac64;
	}

	/**
	 * 分散密钥产生密文mac
	 * @param divKey
	 * @param div
	 * @param icv
	 * @param msg
	 * @param algorithFlag
	 * @param icvFlag
	 * @param mac
	 * @return
	 */
	@Override
	public int generateMacByDivKey(byte[] divKey, byte[] div, byte[] icv,
			byte[] msg, byte[] algorithFlag, byte[] icvFlag, byte[] mac) {
		byte[] mac64 = null;
		// Only the key index length is checked here; bad flag values surface as CryptoException
		// from computeMac and become -1.
		if(divKey.length != 2){
			logger.error("keyIndex length error.");
			return -1;
		}
		try{
			// A single derivation step diversifies the stored key at divKey with div using
			// DES3_CBC, unlike the DES3_ECB first step of the main-key path; icv is used as given.
			byte[] key = this.cryptTool.deriveKeyByKeyIndex(divKey, CryptTool.DES3_CBC, div);
			mac64 = computeMac(key, icv, msg, algorithFlag, icvFlag);
		}catch (CryptoException e ) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return -1;
		}
		System.arraycopy(mac64, 0, mac, 0, 8);
		return 0;
	}

	/**
	 *  主密钥产生密文DES加密
	 * @param mainKey
	 * @param div
	 * @param jTI
	 * @param data
	 * @param desFlag
	 * @param algorithmFlag
	 * @param cryData
	 * @return
	 */
	@Override
	public int encryptTripleDesCbcByMainKey(byte[] mainKey, byte[] div,
			byte[] jTI, byte[] data, byte[] desFlag, byte[] algorithmFlag,
			byte[] cryData) {
		byte[] result = null;
		//检验参数
		if (mainKey.length != 2 ) {
			logger.error("keyIndex length error.");
			return -1;
		}
		if (desFlag.length != 2) {
			logger.error("desFlag length error.");
			return -1;
		}
		if (algorithmFlag.length != 2) {
			logger.error("algorithmFlag length error.");
			return -1;
		}
		try {
			// Uses the same two-step derivation as generateMacByMainKey, DES3_ECB with div and
			// then DES3_CBC with jTI. desCrypt then encrypts or decrypts data according to
			// desFlag.
			byte[] subMK = this.cryptTool.deriveKeyByKeyIndex(mainKey, CryptTool.DES3_ECB, div);
			result = desCrypt(this.cryptTool.deriveKey(subMK,CryptTool.DES3_CBC,jTI), data, desFlag, algorithmFlag);
		} catch (CryptoException e) {
			e.printStackTrace();
			return -1;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return -1;
		} catch (HsmException e) {
			e.printStackTrace();
			return -1;
		}
		// The whole result is copied, so cryData must be at least result.length bytes, which is
		// whatever CryptTool returns for data.
		System.arraycopy(result,0,cryData,0,result.length);
		return 0;
	}
	
	/**
	 * 主密钥产生密钥密文
	 * @param mainNo
	 * @param irk
	 * @param jTi
	 * @param divKey
	 * @param div
	 * @param algorithFlag
	 * @param cryData
	 * @return
	 */
	@Override
	public int generateCryptKeyByMainKey(byte[] mainNo, byte[] irk,
			byte[] jTi, byte[] divKey, byte[] div, byte[] algorithFlag,
			byte[] cryData) {
		byte[] result = null;
		//检验参数
		if (algorithFlag.length != 2 ) {
			logger.error("algorithmFlag length error.");
			return -1;
		}
		try {
			// The key to protect is itself derived from the stored key at divKey and div, then
			// encrypted under a session key derived from mainNo, irk and jTi. The one-byte desFlag
			// forces desCrypt into its encrypt branch. Neither key index is length-checked here.
			byte[] data = this.cryptTool.deriveKeyByKeyIndex(divKey, CryptTool.DES3_ECB, div);
			byte[] subIrk = this.cryptTool.deriveKeyByKeyIndex(mainNo,CryptTool.DES3_ECB, irk);
			result = desCrypt(this.cryptTool.deriveKey(subIrk,CryptTool.DES3_CBC,jTi), data, new byte[]{0x01}, algorithFlag);
		} catch (CryptoException e) {
			logger.error(new StringBuilder("cryData error.").append(e).toString());
			return -1;
		} catch (IllegalArgumentException e) {
			logger.error(new StringBuilder("cryData error.").append(e).toString());
			return -1;
		} catch (HsmException e) {
			logger.error(new StringBuilder("cryData error.").append(e).toString());
			return -1;
		}
		System.arraycopy(result,0,cryData,0,result.length);
		return 0;
	}
	
	/**
	 * 分散密钥密钥产生密钥密文
	 * @param divkey
	 * @param div
	 * @param targetDivKey
	 * @param targetDiv
	 * @param algorithFlag
	 * @param cryData
	 * @return
	 */
	@Override
	public int generatecryptKeyByKey(byte[] divkey, byte[] div,
			byte[] targetDivKey, byte[] targetDiv, byte[] algorithFlag,
			byte[] cryData) {
		byte[] result = null;
		//检验参数
		if (algorithFlag.length != 2 ) {
			logger.error("algorithmFlag length error.");
			return -1;
		}
		try {
			// Encrypts the key derived from targetDivKey and targetDiv under a key derived from
			// divkey and div with DES3_CBC; desFlag is again fixed to encrypt.
			byte[] data = this.cryptTool.deriveKeyByKeyIndex(targetDivKey, CryptTool.DES3_ECB, targetDiv);
			result = desCrypt(this.cryptTool.deriveKeyByKeyIndex(divkey, CryptTool.DES3_CBC, div), data, new byte[]{0x01}, algorithFlag);
		} catch (CryptoException e) {
			logger.error(new StringBuilder("cryData error.").append(e).toString());
			return -1;
		} catch (IllegalArgumentException e) {
			logger.error(new StringBuilder("cryData error.").append(e).toString());
			return -1;
		} catch (HsmException e) {
			logger.error(new StringBuilder("cryData error.").append(e).toString());
			return -1;
		}
		System.arraycopy(result,0,cryData,0,result.length);
		return 0;
	}
	
	/**
	 * 分散密钥密文产生密文
	 * @param divKey
	 * @param div
	 * @param mech
	 * @param data
	 * @param desFlag
	 * @param algorithmFlag
	 * @param cryData
	 * @return
	 */
	@Override
	public int encryptTripleDesCbcByKeySeed(byte[] divKey, byte[] div,
			byte[] mech, byte[] data, byte[] desFlag, byte[] algorithmFlag,
			byte[] cryData) {
		byte[] result = null;
		//检验参数
		if (algorithmFlag.length != 2) {
			logger.error("algorithmFlag length error.");
			return -1;
		}
		try {
			// mech is converted to an integer and used as the derivation mechanism, so the caller
			// chooses the mode that the other methods fix to DES3_ECB or DES3_CBC. divKey is not
			// length-checked.
			result = desCrypt(this.cryptTool.deriveKeyByKeyIndex(divKey,DataUtil.bytesToInt(mech), div), data, desFlag, algorithmFlag);
		} catch (CryptoException e) {
			e.printStackTrace();
			return -1;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return -1;
		} catch (HsmException e) {
			e.printStackTrace();
			return -1;
		}
		System.arraycopy(result,0,cryData,0,result.length);
		return 0;
	}
	
	/**
	 * DES加解密工具
	 * @param key
	 * @param data
	 * @param desFlag
	 * @param algorithmFlag
	 * @return
	 * @throws HsmException
	 */
	private byte[] desCrypt(byte[] key, byte[] data, byte[] desFlag,
			byte[] algorithmFlag) throws HsmException {
		byte[] result;
		int desFlagInt = DataUtil.bytesToInt(desFlag);
		int algorithmFlagInt = DataUtil.bytesToInt(algorithmFlag);
		// desFlag 1 encrypts and 2 decrypts. The code given to CryptTool is 1 for algorithmFlag 1,
		// 2 for algorithmFlag 2, and falls back to 1 for any other value, so algorithmFlag 0
		// behaves like 1. Any other desFlag raises HsmException, which every caller turns into -1.
		if(1 == desFlagInt){//加密
			int arithmetic = 1;
			if (algorithmFlagInt == 1){
				arithmetic = 1;
			} else if (algorithmFlagInt == 2) {
				arithmetic = 2;
			}
			result = this.cryptTool.encrypt(key, arithmetic, data, IV);
		}else if(2 == desFlagInt){//解密
			int arithmetic = 1;
			if (algorithmFlagInt == 1){
				arithmetic = 1;
			} else if (algorithmFlagInt == 2) {
				arithmetic = 2;
			}
			result = this.cryptTool.decrypt(key, arithmetic, data, IV);
		}else{
			throw new HsmException("unsupported des flag:" + desFlagInt);
		}
		return result;
	}
	
	@Override
	public int generateMacByKey(byte[] key, byte[] icv, byte[] msg, byte[] algorithFlag,
			byte[] mac) {
		byte[] mac64 = null;
		// Here the raw key is passed directly and must be a multiple of 16 bytes, such as 16 or
		// 32; a zero-length key also satisfies the test.
		if(key.length%16 != 0){
			logger.error("key length error.");
			return -1;
		}
		// The fixed ICV flag 1 makes computeMac use icv unchanged.
		byte[] icvFlag =  new byte[]{1};
		try{
			mac64 = computeMac(key, icv, msg, algorithFlag, icvFlag);
		}catch (CryptoException e ) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return -1;
		}
		System.arraycopy(mac64, 0, mac, 0, 8);
		return 0;
	}

	@Override
	public int generateMacByWorkKey(byte[] workNo, byte[] icv, byte[] msg,
			byte[] algorithFlag, byte[] icvFlag, byte[] mac) {
		byte[] temp = null;
		if(workNo.length != 2){
			logger.error("keyIndex length error.");
			return -1;
		}
		try{
			// Unlike computeMac, an ICV with flag 2 is encrypted by the indexed key itself, with
			// IV as chaining value.
			switch(DataUtil.bytesToInt(icvFlag)){
				case 1://不加密
					break;
				case 2://加密
					icv = this.cryptTool.encryptByKeyIndex(workNo, S_DES_MAC, icv, IV);
					break;
				default:
					throw new CryptoException("unsupported icvFlag");
			}
			// 工作密钥在加密机内：以ICV为向量做CBC加密，最后8字节即为MAC
			switch(DataUtil.bytesToInt(algorithFlag)){
				case 0://S_DES_MAC
					temp = this.cryptTool.encryptByKeyIndex(workNo, S_DES_MAC, msg, icv);
					break;
				case 1://DES_MAC
					temp = this.cryptTool.encryptByKeyIndex(workNo, CryptTool.DES3_CBC, msg, icv);
					break;
				case 2://DES_MAC_EMV
					// 最后一块之前的数据单DES-CBC，其结果作为向量对最后一块3DES-CBC
					int last = (msg.length - 1) / 8 * 8;
					if (last > 0) {
						temp = this.cryptTool.encryptByKeyIndex(workNo, S_DES_MAC, Arrays.copyOf(msg, last), icv);
						// The last 8 ciphertext bytes of the first part, positions last-8 to last,
						// become the chaining value for the final block, continuing the CBC chain
						// across the change of algorithm.
						icv = Arrays.copyOfRange(temp, last - 8, last);
					}
					temp = this.cryptTool.encryptByKeyIndex(workNo, CryptTool.DES3_CBC,
							Arrays.copyOfRange(msg, last, msg.length), icv);
					break;
				default:
					throw new CryptoException("unsupported algorithmFlag");
			}
			// Every branch either assigns temp or throws, so null here means CryptTool returned
			// null; that is reported as a failure instead of failing at the copy.
			if (temp == null) {
				throw new CryptoException("encrypt msg by key index fail");
			}
		}catch (CryptoException e ) {
			logger.error(e);
			return -1;
		}
		// The MAC is the last 8 bytes of the final ciphertext, so temp must be at least 8 bytes
		// long.
		System.arraycopy(temp, temp.length - 8, mac, 0, 8);
		return 0;
	}

	@Override
	public int encryptTripleDesCbcBykey(byte[] keyIndex, byte[] data,
			byte[] desFlag, byte[] algorithmFlag, byte[] cryData, byte[] icv) {
		byte[] result = null;
		//检验参数
		if (algorithmFlag.length != 2) {
			logger.error("algorithmFlag length error.");
			return -1;
		}
		try {
			int desFlagInt = DataUtil.bytesToInt(desFlag);
			int algorithmFlagInt = DataUtil.bytesToInt(algorithmFlag);
			// Applies the same desFlag handling and algorithm-code fallback as desCrypt, but the
			// key stays addressed by keyIndex and the caller's icv replaces IV.
			if(1 == desFlagInt){//加密
				int arithmetic = 1;
				if (algorithmFlagInt == 1){
					arithmetic = 1;
				} else if (algorithmFlagInt == 2) {
					arithmetic = 2;
				}
				result = this.cryptTool.encryptByKeyIndex(keyIndex, arithmetic, data, icv);
			}else if(2 == desFlagInt){//解密
				int arithmetic = 1;
				if (algorithmFlagInt == 1){
					arithmetic = 1;
				} else if (algorithmFlagInt == 2) {
					arithmetic = 2;
				}
				result = this.cryptTool.decryptByKeyIndex(keyIndex, arithmetic, data, icv);
			}else{
				throw new HsmException("unsupported des flag:" + desFlagInt);
			}
		} catch (CryptoException e) {
			logger.error(new StringBuilder("cryData error.").append(e).toString());
			e.printStackTrace();
			return -1;
		} catch (IllegalArgumentException e) {
			logger.error(new StringBuilder("cryData error.").append(e).toString());
			e.printStackTrace();
			return -1;
		} catch (HsmException e) {
			logger.error(new StringBuilder("cryData error.").append(e).toString());
			e.printStackTrace();
			return -1;
		}
		// cryData must be at least as long as the CryptTool result.
		System.arraycopy(result,0,cryData,0,result.length);
		return 0;
	}

	@Override
	public int generateHashData(byte[] data, byte[] shaValue) {
		// SHA-256 always yields 32 bytes, so shaValue must hold at least 32; this method never
		// reports failure.
		byte[] hashValue = WDEncodeUtil.digest(data, JceBase.DigestAlg.SHA256);
		System.arraycopy(hashValue,0,shaValue,0,hashValue.length);
		return 0;
	}

	@Override
	@SneakyThrows
	public int generateMd5(byte[] msg, byte[] md5) {
		// Any checked exception from CryptTool.digest is rethrown by @SneakyThrows without
		// wrapping, so a failure reaches the caller as an exception, never as -1.
		byte[] md5Value = CryptTool.digest(MD5, msg);
		System.arraycopy(md5Value,0,md5,0,md5Value.length);
		return 0;
	}

	/**
	 * 通过索引加解密
	 * @param keyIndex 密钥索引
	 * @param data
	 * @param desFlag
	 * @param algorithmFlag
	 * @param cryData
	 * @param icv
	 * @return
	 */
	@Override
	public int encryptTripleDesByKeyIndex(byte[] keyIndex, byte[] data,
			byte[] desFlag, byte[] algorithmFlag, byte[] cryData, byte[] icv) {
		byte[] result = null;
		// Behaves like encryptTripleDesCbcBykey, except that an unknown desFlag is logged and
		// returns -1 directly and only CryptoException from CryptTool is caught.
		if (algorithmFlag.length != 2) {
			logger.error("algorithmFlag length error.");
			return -1;
		}
		int desFlagInt = DataUtil.bytesToInt(desFlag);
		int algorithmFlagInt = DataUtil.bytesToInt(algorithmFlag);
		if(1 == desFlagInt){//加密
			int arithmetic = 1;
			if (algorithmFlagInt == 1){
				arithmetic = 1;
			} else if (algorithmFlagInt == 2) {
				arithmetic = 2;
			}
			try {
				result = this.cryptTool.encryptByKeyIndex(keyIndex, arithmetic, data, icv);
			} catch (CryptoException e) {
				logger.error(new StringBuilder("cryData error.").append(e).toString());
				e.printStackTrace();
				return -1;
			}
		}else if(2 == desFlagInt){//解密
			int arithmetic = 1;
			if (algorithmFlagInt == 1){
				arithmetic = 1;
			} else if (algorithmFlagInt == 2) {
				arithmetic = 2;
			}
			try {
				result = this.cryptTool.decryptByKeyIndex(keyIndex, arithmetic, data, icv);
			} catch (CryptoException e) {
				logger.error(new StringBuilder("cryData error.").append(e).toString());
				e.printStackTrace();
				return -1;
			}
		}else{
			logger.error("can't support this desFlag!");
			return -1;
		}
		System.arraycopy(result, 0, cryData, 0, result.length);
		return 0;
	}

	@Override
	public String[] generateEncryRsaKey(byte[] keyIndex, int length) {
		String [] cryKeyHex = new String[2];
		try {
			// The pair arrives as hex strings indexed by PUBLIC_KEY and PRIVATE_KEY. Each string
			// is padded with CryptTool.desPadding, encrypted under the stored key with DES3_CBC
			// and IV, and returned as hex in the same position.
			String [] plainKey = RSAKeyPairUtil.gernateRSAKeyPairs(length, PUBLIC_EXPONENT);
			cryKeyHex[PUBLIC_KEY] = DataUtil.byte2hex(this.cryptTool.encryptByKeyIndex(keyIndex, CryptTool.DES3_CBC,
					CryptTool.desPadding(DataUtil.hex2byte(plainKey[PUBLIC_KEY])),IV));
			cryKeyHex[PRIVATE_KEY] = DataUtil.byte2hex(this.cryptTool.encryptByKeyIndex(keyIndex, CryptTool.DES3_CBC,
					CryptTool.desPadding(DataUtil.hex2byte(plainKey[PRIVATE_KEY])),IV));
			logger.debug(new StringBuilder("public plain key:").append(plainKey[PUBLIC_KEY]).toString());
			logger.debug(new StringBuilder("public encrypted key:").append(cryKeyHex[PUBLIC_KEY]).toString());
			logger.debug(new StringBuilder("private encrypted key:").append(cryKeyHex[PRIVATE_KEY]).toString());
			logger.debug(RSAKeyPairUtil.recoverPublicKey(plainKey[PUBLIC_KEY]));
		} catch (Exception e) {
			logger.error("Generate encrypted rsa key error: ", e);
			return null;
		}
		return cryKeyHex;
	}

	@Override
	public String generateEncryDesKey(byte[] keyIndex, int length) {
		String cryKeyHex = null;
		try {
			byte[] plainKey;
			// Only 8- and 16-byte keys are supported; for example, 16 uses DES2_KEY_GEN. Any other
			// length throws inside the try and the method returns null. The new key is encrypted
			// without padding, since both sizes are whole DES blocks.
			if (8 == length) {
				plainKey =  CryptTool.generatorKey(CryptTool.DES_KEY_GEN).getKey();
			} else if (16 == length) {
				plainKey = CryptTool.generatorKey(CryptTool.DES2_KEY_GEN).getKey();
			} else {
				throw new CryptoException("The keySize " + length + " does not be supported.");
			}
			cryKeyHex = DataUtil.byte2hex(this.cryptTool.encryptByKeyIndex(keyIndex, CryptTool.DES3_CBC,
					plainKey,IV));
		} catch (Exception e) {
			logger.error("Generate encrypted des key error: ", e);
			return null;
		}
		return cryKeyHex;
	}

	@Override
	public String[] decryptRsaKey(byte[] encryptedKey, byte[] keyIndex, int keyType) {
		String keyHex = null;
		String [] plainKey = new String[2];
		try {
			keyHex = DataUtil.byte2hex(this.cryptTool.decryptByKeyIndex(keyIndex,CryptTool.DES3_CBC, encryptedKey, IV));
			// The padding added at generation is cut at the last "80" in the hex text, so a tail
			// such as A1B28000 leaves A1B2. With no "80", lastIndexOf gives -1, substring throws,
			// and the method returns null.
			int plainKeyLength = keyHex.lastIndexOf("80");
			keyHex = keyHex.substring(0, plainKeyLength);
			// keyType follows PUBLIC_KEY and PRIVATE_KEY. The result holds the modulus at 0 and
			// the public or private exponent at 1, both as lowercase hex without leading zeros.
			if (keyType == PUBLIC_KEY) {
				RSAPublicKey publicKey = (RSAPublicKey) RSAKeyPairUtil.recoverPublicKey(keyHex);
				plainKey[0] = publicKey.getModulus().toString(16);
				plainKey[1] = publicKey.getPublicExponent().toString(16);
			} else if (PRIVATE_KEY == keyType) {
				RSAPrivateKey privateKey = (RSAPrivateKey) RSAKeyPairUtil.recoverPrivateKey(keyHex);
				plainKey[0] = privateKey.getModulus().toString(16);
				plainKey[1] = privateKey.getPrivateExponent().toString(16);
			} else {
				throw new Exception("The key type does not be supported.");
			}
		} catch (Exception e) {
			logger.error("Decrypt encrypted key error: ", e);
			return null;
		}
		return plainKey;
	}

	@Override
	public String decryptDesKey(byte[] encryptedKey, byte[] keyIndex) {
		String keyHex = null;
		try {
			// Unlike decryptRsaKey, no padding is removed, so the hex covers the full decrypted
			// length.
			keyHex = DataUtil.byte2hex(this.cryptTool.decryptByKeyIndex(keyIndex,CryptTool.DES3_CBC, encryptedKey, IV));
		} catch (Exception e) {
			logger.error("Decrypt encrypted key error: ", e);
			return null;
		}
		return keyHex;
	}

	/**
	 * 生成Token
	 * @param key       密钥密文 
	 * @param keyIndex  主密钥号
	 * @param token     Token数据
	 * @return Token密文
	 */
	@Override
	public byte[] generateToken(byte[] key ,byte[] keyIndex,byte[] token ) {
		byte[] cryptoToken  = null;
		// keyIndex, key and token must be non-empty and keyIndex exactly two bytes; each failed
		// check logs and returns null.
		if (null == keyIndex || 0 == keyIndex.length) {
			logger.error("keyIndex is null, generate token fail.");
			return null;
		}
		if (keyIndex.length != 2) {
			logger.error("keyIndex length error, generate token fail.");
			return null;
		}
		if (null == key || 0 == key.length) {
			logger.error("key is null, generate token fail.");
			return null;
		}
		if (null == token || 0 == token.length) {
			logger.error("Token data is null, generate token fail.");           
			return null;
		}
		try {
			// key is decrypted under the stored key at keyIndex, and the resulting bytes are
			// handed to rsaSign with token. A failure in either step is logged and leaves the
			// result null.
			byte [] keyBytes = cryptTool.decryptByKeyIndex(keyIndex,CryptTool.DES3_CBC, key, IV);
			cryptoToken = cryptTool.rsaSign(keyBytes, token);
		} catch (Exception e) {
			logger.error("generate token error ", e);
		}
		return cryptoToken;
	}

	@Override
	public byte[] generatePKCReceipt(byte[] key, byte[] keyIndex, byte[] rec) {
		byte[] cryptoRec  = null;
		if (null == keyIndex || 0 == keyIndex.length) {
			logger.error("keyIndex is null, generate pkc receipt fail.");
			return null;
		}
		if (keyIndex.length != 2) {
			logger.error("keyIndex length error, generate pkc receipt fail.");
			return null;
		}
		if (null == key || 0 == key.length) {
			logger.error("key is null, generate pkc receipt fail.");
			return null;
		}
		if (null == rec || 0 == rec.length) {
			logger.error("Receipt data is null, generate pkc receipt fail.");
			return null;
		}
		try {
			// Follows the same decrypt-then-rsaSign flow as generateToken, applied to rec.
			byte [] keyBytes = cryptTool.decryptByKeyIndex(keyIndex, CryptTool.DES3_CBC, key, IV);
			cryptoRec = cryptTool.rsaSign(keyBytes, rec);
		} catch (Exception e) {
			logger.error("generate PKCReceipt error ", e);
		}
		return cryptoRec;
	}

	@Override
	public byte[] generateDESReceipt(byte[] key, byte[] keyIndex, byte[] rec) {
		byte[] cryptoRec = null;
		if (null == keyIndex || 0 == keyIndex.length) {
			logger.error("KeyIndex is null, generate des receipt fail.");           
			return null;
		}
		if (keyIndex.length != 2) {
			logger.error("KeyIndex length error, generate des receipt fail.");
			return null;
		}
		// The encrypted key must be exactly 16 bytes before it is decrypted under keyIndex.
		if(key.length != 16){
			logger.error("Key length error, generate des receipt fail.");
			return null;
		}
		try {
			byte [] keyBytes = cryptTool.decryptByKeyIndex(keyIndex, CryptTool.DES3_CBC, key, IV);
			// rec is padded with CryptTool.desPadding first. The one-byte flags 2 and 1 select
			// computeMac's DES_MAC_EMV branch and its unchanged-ICV branch, with IV as ICV.
			rec = CryptTool.desPadding(rec);
			cryptoRec = computeMac(keyBytes, IV, rec,
					DataUtil.longToBytes(2L, 1),
					DataUtil.longToBytes(1L, 1));
		} catch (IllegalArgumentException e) {
			// Only these two exception types are caught; either leaves the result null, and any
			// other exception reaches the caller.
			logger.error("generateDESReceipt error:", e);
		} catch (CryptoException e) {
			logger.error("generateDESReceipt error:", e);
		}
		return cryptoRec;
	}

	@Override
	public byte[] generatePKCDap(byte[] key, byte[] keyIndex, byte[] dap) {
		byte[] cryptoDap  = null;
		if (null == keyIndex || 0 == keyIndex.length) {
			logger.error("keyIndex is null, generate dap fail.");
			return null;
		}
		if (keyIndex.length != 2) {
			logger.error("keyIndex length error, generate dap fail.");
			return null;
		}
		if (null == key || 0 == key.length) {
			logger.error("key is null, generate dap fail.");
			return null;
		}
		if (null == dap || 0 == dap.length) {
			logger.error("Dap data is null, generate dap fail.");
			return null;
		}
		try {
			// Follows the same decrypt-then-rsaSign flow as generateToken, applied to dap.
			byte [] keyBytes = cryptTool.decryptByKeyIndex(keyIndex, CryptTool.DES3_CBC, key, IV);
			cryptoDap = cryptTool.rsaSign(keyBytes, dap);
		} catch (Exception e) {
			logger.error("generate PKCDap error ", e);
		}
		return cryptoDap;
	}

	@Override
	public byte[] generateDESDap(byte[] key, byte[] keyIndex, byte[] dap) {
		byte[] cryptoDap = null;
		if (null == keyIndex || 0 == keyIndex.length) {
			logger.error("KeyIndex is null, generate des dap fail.");
			return null;
		}
		if (keyIndex.length != 2) {
			logger.error("KeyIndex length error, generate des dap fail.");
			return null;
		}
		if(key.length != 16){
			logger.error("Key length error, generate des dap fail.");
			return null;
		}
		try {
			byte [] keyBytes = cryptTool.decryptByKeyIndex(keyIndex, CryptTool.DES3_CBC, key, IV);
			// Mirrors generateDESReceipt: dap is padded and then MACed with the DES_MAC_EMV
			// branch, and the full DESsign output is returned.
			dap = CryptTool.desPadding(dap);
			cryptoDap = computeMac(keyBytes, IV, dap,
					DataUtil.longToBytes(2L, 1),
					DataUtil.longToBytes(1L, 1));
		} catch (IllegalArgumentException e) {
			logger.error("Generate DESDap error:", e);
		} catch (CryptoException e) {
			logger.error("Generate DESDap error:", e);
		}
		return cryptoDap;
	}

}
