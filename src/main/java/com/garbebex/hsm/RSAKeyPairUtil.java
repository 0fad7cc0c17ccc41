/*
 * Generates an RSA key pair through the JCA and returns both keys as hex strings, and turns such
 * strings back into key objects. Index 0 of the generated array is what recoverPublicKey parses,
 * and index 1 is what recoverPrivateKey parses, because each recover method reads exactly the
 * encoding that getEncoded produced. All methods are static and share no state.
 */
package com.garbebex.hsm;

import com.garbebex.hsm.util.DataUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA密钥对生成与恢复：公钥为X.509编码，私钥为PKCS#8编码，均以十六进制字符串表示。
 */
public class RSAKeyPairUtil {

	/**
	 * 生成RSA密钥对
	 * @param keySize 模长（位）
	 * @param publicExponent 公钥指数
	 * @return 下标0为公钥，下标1为私钥
	 */
	public static String[] gernateRSAKeyPairs(int keySize, int publicExponent) throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// The spec fixes both the modulus size and the public exponent. A size or exponent the
		// provider rejects surfaces as InvalidAlgorithmParameterException, which is a
		// GeneralSecurityException.
		generator.initialize(new RSAKeyGenParameterSpec(keySize, BigInteger.valueOf(publicExponent)));
		KeyPair keyPair = generator.generateKeyPair();
		return new String[] { DataUtil.byte2hex(keyPair.getPublic().getEncoded()),
				DataUtil.byte2hex(keyPair.getPrivate().getEncoded()) };
	}

	/**
	 * 由十六进制X.509编码恢复公钥
	 */
	public static PublicKey recoverPublicKey(String hex) throws GeneralSecurityException {
		// A hex string that decodes to bytes which are not a valid X.509 key encoding throws
		// InvalidKeySpecException.
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(DataUtil.hex2byte(hex)));
	}

	/**
	 * 由十六进制PKCS#8编码恢复私钥
	 */
	public static PrivateKey recoverPrivateKey(String hex) throws GeneralSecurityException {
		// The private key must be in the PKCS#8 form that the generator's getEncoded gives; any
		// other bytes throw InvalidKeySpecException.
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(DataUtil.hex2byte(hex)));
	}
}
