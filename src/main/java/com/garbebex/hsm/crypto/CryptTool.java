/*
 * Wraps symmetric and RSA primitives in two ways. Static helpers compute digests, random bytes,
 * DES keys, raw RSA and CBC-MACs locally with Bouncy Castle. Instance methods send DES/3DES
 * encryption, decryption and RSA signing to an ICryptService, exchanging data as hex strings, so
 * crytService must be set before any of them is called. encrypt is the shared building block:
 * decryptEncrypt, DESsign and deriveKey all route through it, and it zero-pads input to the 8-byte
 * block size before the service sees it. The ByKeyIndex variants mirror encrypt and decrypt but
 * pass the key as a hex string, and checked CryptoExceptions raised inside most methods escape
 * undeclared through sneakyThrow.
 */
package com.garbebex.hsm.crypto;

import com.garbebex.commons.jce.JceBase;
import com.garbebex.commons.lang.WDByteUtil;
import com.garbebex.commons.lang.WDEncodeUtil;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.DESKeyGenerator;
import org.bouncycastle.crypto.generators.DESedeKeyGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import com.garbebex.hsm.util.DataUtil;
import com.garbebex.tsm.security.crymachine.ICryptService;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.apache.log4j.Logger;

/**
 * SDK密码相关处理（生成密钥、ＲＳＡ非对称密钥对、消息摘要、数据加密解密等）。<br>
 */
public class CryptTool {
	private static Logger logger = Logger.getLogger(CryptTool.class);

	/**
	 * Mechanism codes used as the mech argument; encrypt, decrypt and the key-index methods
	 * forward them unchanged to ICryptService, while digest, generatorKey, DESsign and DESverify
	 * switch on them locally.
	 */
	public static final int DES3_CBC = 1;
	public static final int DES3_ECB = 2;
	public static final int RSA = 3;
	public static final int SHA_1 = 4;
	public static final int MD5 = 5;
	public static final int DES_KEY_GEN = 6;
	public static final int DES2_KEY_GEN = 7;
	public static final int RSA_KEY_PAIR_GEN = 8;
	public static final int IS09797_METHOD_1 = 9;
	public static final int IS09797_METHOD_2 = 10;
	public static final int EMV_PAD = 11;
	public static final int NONE = 12;
	public static final int S_DES_MAC = 18;

	public static final int DES_MAC = 13;// des mac
	public static final int DES_MAC_EMV = 14;// des mac emv
	public static final int DES3_MAC = 15;// 3des mac
	public static final int DES3_MAC_EMV = 16;// 3des mac emv
	public static final int DES_CBC_PAD = 17;// des CBC pkcs5 pad

	public static final int DES_CBC = 18;// des cbc
	public static final int DES_ECB = 19; // des ecb
	/**
	 * Hex prefix that rsaSign places in front of the hex SHA-1 hash before the service processes
	 * it.
	 */
	public static final String RSA_PADDING = "3021300906052B0E03021A05000414";
	public static final String RSA_SHA256_PADDING = "3031300D060960864801650304020105000420";

	/**
	 * Backend for every instance cryptographic call; nothing here creates it, so it must be
	 * injected through the setter or the public field first, otherwise the instance methods fail
	 * with a NullPointerException that sneakyThrow rethrows.
	 */
	public ICryptService crytService;

	public ICryptService getCrytService() {
		return crytService;
	}

	public void setCrytService(ICryptService crytService) {
		this.crytService = crytService;
	}

	/**
	 * 比较两组数据是否一致
	 * 
	 * @param array1
	 * @param array2
	 * @return boolean
	 */
	public static boolean isEqualTo(final byte[] array1, final byte[] array2) {
		// Unequal lengths return false at once; otherwise each byte pair is XORed and ORed into
		// diff, so the loop visits the full length instead of stopping at the first mismatch, and
		// diff stays zero only when every byte matches.
		if (array1.length != array2.length)
			return false;
		int diff = 0;
		for (int i = 0; i != array1.length; i++)
			diff |= array1[i] ^ array2[i];

		return diff == 0;
	}

	/**
	 * <b>功能：</b>消息摘要<br>
	 * 
	 * @param mech
	 *            摘要算法
	 * @param data
	 *            摘要数据
	 * @return byte[] 返回摘要值
	 * @throws CryptoException
	 */
	public static byte[] digest(int mech, byte[] data) throws CryptoException {
		byte hash[];
		Digest digest = null;

		// An empty input is rejected before any digest object is built, so the hash of zero bytes
		// cannot be produced here.
		if (data.length == 0)
			throw new CryptoException("invalid data");

		// Only SHA_1 (20-byte result) and MD5 (16-byte result) are accepted; any other code
		// throws.
		switch (mech) {
		case SHA_1:
			digest = new SHA1Digest();
			break;
		case MD5:
			digest = new MD5Digest();
			break;
		default:
			throw new CryptoException("invalid mech parameter");
		}

		// The buffer is sized from the chosen digest, so doFinal writes exactly one hash at offset
		// 0.
		hash = new byte[digest.getDigestSize()];
		digest.update(data, 0, data.length);
		digest.doFinal(hash, 0);

		return hash;
	}

	/**
	 * <b>功能：</b>生成随机数<br>
	 * 
	 * @param iLength
	 * @return byte[] 返回随机数据
	 * @throws CryptoException
	 */
	public static byte[] generaterandom(int iLength) {
		// CryptoException is checked and not declared by this method; the outer catch passes it to
		// sneakyThrow so it still reaches the caller unchanged.
		try {
			// Only zero is rejected here; a negative length passes this check and fails at the
			// array allocation instead.
			if (iLength == 0)
				throw new CryptoException("invalid random length");

			SecureRandom random = null;
			try {
				// Asks specifically for the SUN provider's SHA1PRNG; if it is unavailable the
				// cause is logged and replaced with a CryptoException.
				random = SecureRandom.getInstance("SHA1PRNG", "SUN");
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				throw new CryptoException("generating random number error");
			}

			byte keyBytes[] = new byte[iLength];
			random.nextBytes(keyBytes);

			return keyBytes;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * <b>功能：</b>密钥生成<br>
	 * 
	 * @param mech
	 *            密钥生成算法
	 * @return KeyParameter 返回所生成的密钥
	 * @throws CryptoException
	 */
	public static KeyParameter generatorKey(int mech) {
		try {
			SecureRandom random = null;
			DESKeyGenerator desKeyGenerator = null;
			DESedeKeyGenerator desede = null;
			KeyParameter keyParameter = null;

			// Validated up front so both switches below always hit a case and keyParameter is
			// assigned before it is returned.
			if (mech != DES_KEY_GEN && mech != DES2_KEY_GEN)
				throw new CryptoException("invalid mech parameter");
			try {
				random = SecureRandom.getInstance("SHA1PRNG", "SUN");
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				throw new CryptoException("get SecureRandom instance error");
			}

			// Strength is in bits: 64 gives an 8-byte single-DES key, 128 a 16-byte double-length
			// key from DESedeKeyGenerator.
			int keyBitLength = 0;
			switch (mech) {
			case DES_KEY_GEN:// 单DES密钥为64位，密钥长度为8
				keyBitLength = 64;
				desKeyGenerator = new DESKeyGenerator();
				break;
			case DES2_KEY_GEN:// 双DES密钥为128位，密钥长度为16
				keyBitLength = 128;
				desede = new DESedeKeyGenerator();
				break;
			default:
				throw new CryptoException("invalid mech");
			}

			// Both generators receive the same SecureRandom and strength; init must run before
			// generateKey.
			KeyGenerationParameters param = new KeyGenerationParameters(random,
					keyBitLength);
			switch (mech) {
			case DES_KEY_GEN:
				desKeyGenerator.init(param);
				byte[] DesKey = desKeyGenerator.generateKey();
				keyParameter = new KeyParameter(DesKey);
				break;
			case DES2_KEY_GEN:
				desede.init(param);
				byte[] DesedeKey = desede.generateKey();
				keyParameter = new KeyParameter(DesedeKey);
				break;
			}

			return keyParameter;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * des加密算法实现
	 * 
	 * @param key
	 * @param mech
	 * @param data
	 * @param iv
	 * @return
	 * @throws CryptoException
	 */
	public byte[] encrypt(byte[] key, int mech, byte[] data, byte[] iv) {
		try {
			// An empty buffer returns null rather than throwing, so callers must check for null.
			int len = data.length;
			if (len == 0) {
				logger.error("data length invalid!can't be zero");
				return null;
			}
			byte[] realIv;
			// A null IV becomes eight zero bytes before it is hex-encoded for the service.
			if (iv == null) {
				realIv = DataUtil.hex2byte("0000000000000000");
			} else {
				realIv = iv;
			}
			// Rounds up to the next multiple of 8, e.g. 13 bytes gives (13 + 8) - 5 = 16, while 16
			// stays 16.
			if ((len % 8) != 0) {// 前面判断了长度等于0的情况，这里包含长度小于8的情况。
				len = (len + 8) - (len % 8);
			}

			// The new array starts zeroed, so copying data in leaves zero bytes as tail padding.
			byte[] realData = new byte[len];
			System.arraycopy(data, 0, realData, 0, data.length);

			byte[] encryptDataOut = new byte[len];
			int datalen = realData.length;
			// Data and IV go to the service as hex strings and the length counts hex characters,
			// hence datalen * 2; encryptDataOut is sized to the padded length for the service to
			// fill.
			int resultCode = crytService.encrypt(key, mech, DataUtil.byte2hex(realData), datalen * 2, encryptDataOut,
					DataUtil.byte2hex(realIv));
			// Any nonzero result code counts as failure; the checked CryptoException leaves
			// through sneakyThrow.
			if (resultCode != 0) {
				logger.error("encrypt fail:" + resultCode);
				throw new CryptoException("encrypt data error");
			}
			// Returns a fresh copy of the filled buffer, as long as the padded input.
			byte[] out = new byte[encryptDataOut.length];
			System.arraycopy(encryptDataOut, 0, out, 0, out.length);

			logger.debug("encrypt[HSM]:" + datalen + " bytes");

			return out;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * des解密算法实现
	 * 
	 * @param key
	 * @param mech
	 * @param data
	 * @param iv
	 * @return
	 */
	public byte[] decrypt(byte[] key, int mech, byte[] data, byte[] iv) {
		try {
			// Unlike encrypt, nothing is padded: data goes through as is and the output buffer
			// matches its length, so callers pass block-aligned ciphertext, as decryptEncrypt
			// checks.
			int len = data.length;
			byte[] decryptDataOut = new byte[len];
			// Length in hex characters, two per byte.
			int datalen = len * 2;
			byte[] realIv;
			if (iv == null) {
				realIv = DataUtil.hex2byte("0000000000000000");
			} else {
				realIv = iv;
			}
			int resultCode = crytService.decrypt(key, mech, DataUtil.byte2hex(data), datalen, decryptDataOut,
					DataUtil.byte2hex(realIv));
			if (resultCode != 0) {
				logger.error("decrypt fail:" + resultCode);
				throw new CryptoException("decrypt data error");
			}
			byte[] out = new byte[decryptDataOut.length];
			System.arraycopy(decryptDataOut, 0, out, 0, out.length);

			logger.debug("decrypt[HSM]:" + data.length + " bytes");

			return out;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * <b>功能：</b>解密再加密<br>
	 * 
	 * @param decKey
	 *            解密密钥
	 * @param decMech
	 *            解密算法
	 * @param encKey
	 *            加密密钥
	 * @param encMech
	 *            加密算法
	 * @param data
	 *            业务数据
	 * @param decIv
	 *            解密向量
	 * @param encIv
	 *            加密向量
	 * @return byte[] 返回加密后的数据
	 * @throws CryptoException
	 */
	public byte[] decryptEncrypt(byte[] decKey, int decMech, byte[] encKey, int encMech, byte[] data, byte[] decIv,
			byte[] encIv) throws CryptoException {
		byte[] decrypted = null, encrypted = null;

		// Keys must be 8, 16 or 24 bytes and data a non-empty multiple of 8, so decryption yields
		// whole blocks and the later encrypt adds no padding.
		if ((decKey.length != 8) && (decKey.length != 16) && (decKey.length != 24))
			throw new CryptoException("invalid decrypt key");
		if ((encKey.length != 8) && (encKey.length != 16) && (encKey.length != 24))
			throw new CryptoException("invalid encrypt key");

		if ((data.length != 0) && (data.length % 8 == 0)) {
			// Only the DES_ECB and DES_CBC codes are accepted for either step.
			if (decMech != DES_ECB && decMech != DES_CBC)
				throw new CryptoException("invalid decrypto mech parameter");
			if (encMech != DES_ECB && encMech != DES_CBC)
				throw new CryptoException("invalid encrypto mech parameter");
		} else {
			throw new CryptoException("invalid data length");
		}
		// CBC needs an IV of exactly 8 bytes; for ECB the IV is not checked, and a null one is
		// turned into zeros by encrypt and decrypt.
		if ((encMech == DES_CBC) && encIv.length != 8) {
			throw new CryptoException("invalid encrypto intial vector");
		}

		if ((decMech == DES_CBC) && decIv.length != 8) {
			throw new CryptoException("invalid decrypto intial vector");
		}

		// Order matters: data is first decrypted under decKey, then that plaintext is re-encrypted
		// under encKey and only the result is returned.
		decrypted = decrypt(decKey, decMech, data, decIv);
		if (decrypted.length == 0)
			throw new CryptoException("decrypto error");
		encrypted = encrypt(encKey, encMech, decrypted, encIv);
		if (encrypted.length == 0)
			throw new CryptoException("encrypto error");

		return encrypted;
	}

	/**
	 * <b>功能：</b>DES签名<br>
	 * 
	 * @param key
	 * @param mech
	 * @param data
	 *            业务数据
	 * @param iv
	 *            初始化向量
	 * @return byte[] 返回签名数据
	 * @throws CryptoException
	 */
	public byte[] DESsign(byte[] key, int mech, byte[] data, byte[] iv) {
		try {
			// Receives the 8-byte MAC copied from the last block of a CBC result.
			byte[] out = new byte[8];
			int len = data.length;
			byte[] pData;
			{
				// Only 8- or 16-byte keys are accepted here, unlike DESverify, which also takes
				// 24.
				if ((key.length == 16) || (key.length == 8)) {
					// 对明文数据补0填充至8的倍数
					if (len == 0)
						throw new CryptoException("invalid data");

					// For example 20 bytes become 24; already aligned data gets no extra block.
					if ((len % 8) != 0) {
						len = len + 8 - (len % 8);
					}
					pData = new byte[len];
					System.arraycopy(data, 0, pData, 0, data.length);

					// IV与明文数据前8字节异或后再生成MAC
					if (iv != null) {
						for (int i = 0; i < 8; i++) {
							pData[i] = (byte) (pData[i] ^ iv[i]);
						}
					}
				} else {
					throw new CryptoException("invalid key dessign");
				}
			}

			// left 8byte key
			byte[] left8byteKey = new byte[8];
			// Single-DES steps use only the first 8 key bytes.
			System.arraycopy(key, 0, left8byteKey, 0, 8);

			switch (mech) {
			case DES_MAC: {
				// The whole padded message runs through DES3_CBC with a zero IV and the final
				// ciphertext block is the MAC.
				byte[] temp = encrypt(key, DES3_CBC, pData, DataUtil.hex2byte("0000000000000000"));
				System.arraycopy(temp, temp.length - 8, out, 0, 8);
				break;
			}
			case DES_MAC_EMV: {
				byte[] temp1, temp2;

				temp1 = new byte[8];
				temp2 = new byte[8];
				// 数据最后8字节存放在temp2中，其前面数据单DES-CBC计算结果的最后8字节存放在temp1中
				if (len <= 8) {
					// A padded length of 8 means a single block: there is no prefix to chain, so
					// the chaining value is zero and that block is the last one.
					temp1 = DataUtil.hex2byte("0000000000000000");
					System.arraycopy(pData, 0, temp2, 0, 8);
				} else {
					// For longer data, e.g. 24 bytes, bytes 0-15 run through single-DES CBC with
					// the left key and the last ciphertext block becomes temp1, while bytes 16-23
					// become temp2.
					byte[] data1 = new byte[len - 8];
					System.arraycopy(pData, 0, data1, 0, len - 8);
					System.arraycopy(pData, len - 8, temp2, 0, 8);
					byte[] temp = encrypt(left8byteKey, DES_CBC, data1,
							DataUtil.hex2byte("0000000000000000"));
					System.arraycopy(temp, temp.length - 8, temp1, 0, 8);
				}

				// temp2以temp1为向量经3DES-CBC模式加密，最后8字节的值作为计算报文MAC的输出值
				byte[] temp = encrypt(key, DES3_CBC, temp2, temp1);
				System.arraycopy(temp, temp.length - 8, out, 0, 8);
				break;
			}
			case S_DES_MAC:// 单DES算法生成MAC
			{
				// Passes S_DES_MAC itself as the service mechanism, with the left 8 key bytes and
				// a zero IV, and keeps the final block.
				byte[] temp = encrypt(left8byteKey, S_DES_MAC, pData, DataUtil.hex2byte("0000000000000000"));
				System.arraycopy(temp, temp.length - 8, out, 0, 8);
				break;
			}

			}
			logger.debug("des_mac:" + DataUtil.byte2hex(data) + "==>" + DataUtil.byte2hex(out));
			return out;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * 原始RSA签名
	 * 
	 * @param key
	 * @param data
	 * @return
	 */
	public static byte[] RSAsign(RSAPrivateCrtKeyParameters key, byte[] data) {
		try {
			if (!(key instanceof RSAPrivateCrtKeyParameters))
				throw new CryptoException("invalid paramter");
			int iKeyBits = key.getModulus().bitLength();
			// The modulus must be a whole number of bytes and at least 512 bits, e.g. a 1024-bit
			// key passes and a 1020-bit one does not.
			if ((iKeyBits % 8 != 0) || (iKeyBits < 512))
				throw new CryptoException("invalid key");
			// RSAEngine applies the private exponent with no padding, so data must already be a
			// formatted block numerically below the modulus; otherwise processBlock throws and the
			// cause is logged and replaced with a CryptoException.
			AsymmetricBlockCipher cipher = new RSAEngine();
			cipher.init(true, key); // true -- ciptherModule; false --
									// decipherModule
			try {
				return cipher.processBlock(data, 0, data.length);
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				throw new CryptoException("RSA raw encrypt exception");
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * DES 验证签名
	 * 
	 * @param key
	 * @param mech
	 * @param data
	 * @param signature
	 * @return
	 * @throws CryptoException
	 */
	public static boolean DESverify(byte[] key, int mech, byte[] data, byte[] signature) throws CryptoException {
		byte[] output = new byte[8];

		if ((key.length != 8) && (key.length != 16) && (key.length != 24))
			throw new CryptoException("invalid key");
		// Unlike DESsign, nothing is padded here, so data must already be a non-empty multiple of
		// 8 and the signature exactly one 8-byte block.
		if ((data.length % 8 != 0) || (data.length == 0))
			throw new CryptoException("invalid data");
		if (signature.length != 8)
			throw new CryptoException("invalid signature");

		switch (mech) {
		case DES_MAC:
		// DES_MAC and DES3_MAC share one path: Bouncy Castle's CBC-MAC over DESedeEngine with a
		// 64-bit output, computed locally instead of through the service.
		case DES3_MAC: {
			KeyParameter keyParam = new KeyParameter(key);
			BlockCipher cipher = new DESedeEngine();
			Mac mac = new CBCBlockCipherMac(cipher, 64);

			mac.init(keyParam);
			mac.update(data, 0, data.length);
			mac.doFinal(output, 0);

			break;
		}
		}
		if (!isEqualTo(output, signature))
			return false;

		return true;
	}

	/**
	 * 原始RSA验签
	 * 
	 * @param key
	 * @param data
	 * @param signature
	 * @return
	 */
	public static boolean RSAverify(RSAKeyParameters key, byte[] data, byte[] signature) {
		try {
			if (data.length == 0)
				throw new CryptoException("invalid data");

			// The key size must be a nonzero whole number of bytes and the signature exactly that
			// many bytes, e.g. 128 bytes for a 1024-bit modulus.
			int keyBitsLen = key.getModulus().bitLength();
			if (((keyBitsLen % 8) != 0) || keyBitsLen == 0)
				throw new CryptoException("invalid public key");

			if ((signature.length == 0) || (signature.length != key.getModulus().bitLength() / 8))
				throw new CryptoException("invalid signature");

			AsymmetricBlockCipher cipher = new RSAEngine();

			// Initialising for decryption applies the public exponent, recovering the raw block;
			// no padding is stripped.
			cipher.init(false, key); // true -- ciptherModule; false --
										// decipherModule
			byte textPlain[] = null;
			try {
				textPlain = cipher.processBlock(signature, 0, signature.length);
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				throw new CryptoException("RSA verify exception");
			}

			// Succeeds only when the recovered block equals data byte for byte, including length,
			// so data must be the exact block that was signed.
			if (!isEqualTo(data, textPlain))
				return false;
			else
				return true;

		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * 生成RSA密钥对
	 * 
	 * @param publicExponent
	 * @param strength
	 * @return
	 * @throws CryptoException
	 */
	public static AsymmetricCipherKeyPair generateRSAKeyPair(int publicExponent, int strength) throws CryptoException {
		RSAKeyPairGenerator rsaKeyPairGenerator;
		RSAKeyGenerationParameters keyGenerationParameters;
		AsymmetricCipherKeyPair keyPair;

		// Only zero is rejected for the exponent; strength follows the same rule as RSAsign, at
		// least 512 bits and a multiple of 8.
		if (publicExponent == 0)
			throw new CryptoException("invalid publicExponent parameter");
		if ((strength < 512) || (strength % 8 != 0))
			throw new CryptoException("invalid strength parameter");
		rsaKeyPairGenerator = new RSAKeyPairGenerator();
		BigInteger bigInt = BigInteger.valueOf(publicExponent);
		keyGenerationParameters = new RSAKeyGenerationParameters(bigInt, new SecureRandom(),
				strength, 25); // 生成相关参数，公钥指数，安全随机数，密钥长度，检验可靠性的一个参数
		rsaKeyPairGenerator.init(keyGenerationParameters);
		// 取得RSA密钥对,取得公钥与私钥
		keyPair = rsaKeyPairGenerator.generateKeyPair();

		return keyPair;
	}

	/**
	 * 分散密钥
	 * 
	 * @param key
	 * @param mech
	 * @param data
	 * @return
	 */
	public byte[] deriveKey(byte[] key, int mech, byte[] data) {
		try {
			byte[] zeroIv = new byte[8];
			byte[] dout = null;
			// Derivation encrypts exactly one 16-byte input under DES3_CBC or DES3_ECB with a zero
			// IV, so encrypt adds no padding and the result is 16 bytes.
			if ((mech != DES3_CBC) && (mech != DES3_ECB))
				throw new CryptoException("invalid mech");
			if ((data.length != 16))
				throw new CryptoException("invalid data");
			// Keys must be 8 or 16 bytes; 24-byte keys are rejected here.
			if ((key.length != 8) && (key.length != 16)) {
				throw new CryptoException("invalid key");
			} else {
				for (int i = 0; i < zeroIv.length; i++)
					zeroIv[i] = 0;

				dout = encrypt(key, mech, data, zeroIv);
				logger.debug("drivedkey:" + data.length + " bytes");

				return dout;
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Same mech, data-length and zero-IV rules as deriveKey but with no key-length test, since the
	 * key goes hex-encoded through encryptByKeyIndex rather than as bytes through encrypt.
	 */
	public byte[] deriveKeyByKeyIndex(byte[] key, int mech, byte[] data) throws CryptoException {
		try {
			byte[] zeroIv = new byte[8];
			byte[] dout = null;
			if ((mech != DES3_CBC) && (mech != DES3_ECB))
				throw new CryptoException("invalid mech");
			if ((data.length != 16))
				throw new CryptoException("invalid data");
			for (int i = 0; i < zeroIv.length; i++) {
				zeroIv[i] = 0;
			}
			dout = encryptByKeyIndex(key, mech, data, zeroIv);
			if (dout == null) {
				logger.error("drivedkey fail.");
				return null;
			}
			logger.debug("drivedkey[HSM]:" + DataUtil.byte2hex(key));
			return dout;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Mirrors encrypt step for step (null IV to zeros, empty data returns null, zero padding to a
	 * multiple of 8, length in hex characters), except that the key is hex-encoded and the
	 * String-keyed encrypt of the service is called.
	 */
	public byte[] encryptByKeyIndex(byte[] key, int mech, byte[] data, byte[] iv) throws CryptoException {
		try {
			byte[] realIv;
			if (iv == null) {
				realIv = DataUtil.hex2byte("0000000000000000");
			} else {
				realIv = iv;
			}

			byte[] encryptDataOut;
			int len = data.length;
			int datalen = data.length;
			if (datalen == 0) {
				logger.error("data length invalid!can't be zero");
				return null;
			}

			if ((datalen % 8) != 0) {
				datalen = (datalen + 8) - (datalen % 8);
			}
			byte[] realData = new byte[datalen];
			System.arraycopy(data, 0, realData, 0, len);
			encryptDataOut = new byte[datalen];
			int resultCode = crytService.encrypt(DataUtil.byte2hex(key), mech, DataUtil.byte2hex(realData), datalen * 2,
					encryptDataOut, DataUtil.byte2hex(realIv));
			if (resultCode != 0) {
				logger.error("encrypt fail:" + resultCode);
				throw new CryptoException("encrypt data by index error!");
			}
			byte[] out = new byte[encryptDataOut.length];
			System.arraycopy(encryptDataOut, 0, out, 0, out.length);

			logger.debug("encrypt[HSM]:" + datalen + " bytes");
			return out;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Mirrors decrypt with a hex-encoded key: no padding, an output buffer the size of the input,
	 * and a length in hex characters.
	 */
	public byte[] decryptByKeyIndex(byte[] key, int mech, byte[] data, byte[] iv) throws CryptoException {
		try {
			byte[] realIv;
			if (iv == null) {
				realIv = DataUtil.hex2byte("0000000000000000");
			} else {
				realIv = iv;
			}
			byte[] decryptDataOut = new byte[data.length];
			int resultCode = crytService.decrypt(DataUtil.byte2hex(key), mech, DataUtil.byte2hex(data), decryptDataOut.length * 2,
					decryptDataOut, DataUtil.byte2hex(realIv));
			if (resultCode != 0) {
				logger.error("decrypt fail:" + resultCode);
				throw new CryptoException("decrypt data by index error!");
			}
			byte[] out = new byte[decryptDataOut.length];
			System.arraycopy(decryptDataOut, 0, out, 0, out.length);
			logger.debug("decrypt[HSM]:" + data.length + " bytes");
			return out;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}

	}

	/**
	 * Hashes data with SHA-1, prefixes the hex digest with RSA_PADDING, and hands that hex string
	 * to the service with the hex-encoded key, PKCS1Padding and the arguments 1 and 0 as they
	 * stand.
	 */
	public byte[] rsaSign(byte[] key, byte[] data) {
		try {
			byte[] temp = WDEncodeUtil.sha1(data);
			StringBuilder h = new StringBuilder();
			h.append(RSA_PADDING).append(WDByteUtil.bytes2HEX(temp));

			byte[] out = null;

			try {
				out = crytService.rsa_encryptDecrypt(WDByteUtil.bytes2HEX(key), 1, h.toString(),
						JceBase.Padding.PKCS1Padding, 0);
				// A null reply counts as failure.
				if (out == null) {
					logger.error("rsa sign by index error");
					throw new CryptoException("rsa sign by index error!");
				}
			} catch (CryptoException e) {
				// Any CryptoException from the service is logged with its cause and replaced by
				// one with a fixed message.
				logger.error("rsa sign by index error:", e);
				throw new CryptoException("rsa sign by index error!");
			}
			return out;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}

	}

	/**
	 * Appends 0x80 and then zero bytes up to the next multiple of 8, so at least one byte is
	 * always added: 5 bytes become 8, 8 bytes become 16, and an empty array becomes 8.
	 */
	public static byte[] desPadding(byte[] raw) {

		int dataLen = raw.length;

		byte[] paddingData = new byte[dataLen + 1];
		System.arraycopy(raw, 0, paddingData, 0, dataLen);
		paddingData[raw.length] = (byte) 0x80;

		int realPadLen = paddingData.length;
		if (realPadLen % 8 != 0) {
			realPadLen = realPadLen + 8 - (realPadLen % 8);
		}

		byte[] dataToHsm = new byte[realPadLen];
		System.arraycopy(paddingData, 0, dataToHsm, 0, paddingData.length);
		return dataToHsm;
	}

	/**
	 * Prints one generated 16-byte key as hex.
	 */
	public static void main(String args[]) {
		try {
			KeyParameter r = generatorKey(DES2_KEY_GEN);
			String s = DataUtil.byte2hex(r.getKey());
			System.out.println(s);
		} catch (Exception e) {
			// generatorKey不声明CryptoException，只处理该类型，其余异常继续抛出
			if (!(e instanceof CryptoException))
				throw e;
			e.printStackTrace();
		}

	}

	/**
	 * 不经包装直接抛出受检异常
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Callers write throw sneakyThrow(ex) with T inferred as RuntimeException; the cast is
		// erased at run time, so the original exception, checked or not, propagates unwrapped, and
		// the return type only lets callers end a method with throw.
		throw (T) thrown;
	}

}
