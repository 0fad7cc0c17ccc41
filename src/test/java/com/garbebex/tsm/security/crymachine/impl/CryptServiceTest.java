/*
 * Checks both ICryptService implementations against JceReference. A key given as a four-digit
 * index string is looked up (0001 is K1, 0002 is K2), a key given as bytes is used as it is, and
 * the result lands in the output array. The software service reports bad input by throwing
 * CryptoException, while the Westone service returns a nonzero code.
 */
package com.garbebex.tsm.security.crymachine.impl;

import static com.garbebex.JceReference.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import org.bouncycastle.crypto.CryptoException;
import org.junit.jupiter.api.Test;

import com.garbebex.commons.jce.JceBase.Padding;
import com.garbebex.tsm.security.crymachine.ICryptService;

class CryptServiceTest {
	static final String IV = "1122334455667788", DATA = "00112233445566778899AABBCCDDEEFF";

	@Test
	void softServiceRunsDesAnd3desByIndexAndByClearKey() throws Exception {
		SoftCryptServiceImpl soft = new SoftCryptServiceImpl();
		byte[] out = new byte[16];
		// The arguments are key, mechanism, hex data, its length in hex digits (32 for 16 bytes),
		// the output array and a hex IV; 0 means success.
		assertEquals(0, soft.encrypt("0001", ICryptService.DES3_CBC, DATA, 32, out, IV));
		assertArrayEquals(crypt("DESede", "CBC", true, K1, hex(IV), hex(DATA)), out);
		// ECB takes a null IV; for DES_CBC a null IV gives the same result as a zero IV.
		soft.decrypt("0001", ICryptService.DES3_ECB, DATA, 32, out, null);
		assertArrayEquals(crypt("DESede", "ECB", false, K1, null, hex(DATA)), out);
		soft.encrypt("0001", ICryptService.DES_CBC, DATA, 32, out, null);
		// DES uses only the first 8 bytes of the 16-byte key.
		assertArrayEquals(crypt("DES", "CBC", true, K1, ZERO_IV, hex(DATA)), out);
		soft.decrypt("0002", ICryptService.DES_ECB, DATA, 32, out, null);
		assertArrayEquals(crypt("DES", "ECB", false, K2, null, hex(DATA)), out);

		// The byte-array key form runs the same algorithms without looking up an index.
		soft.encrypt(K2, ICryptService.DES3_ECB, DATA, 32, out, null);
		assertArrayEquals(crypt("DESede", "ECB", true, K2, null, hex(DATA)), out);
		soft.decrypt(K2, ICryptService.DES_CBC, DATA, 32, out, IV);
		assertArrayEquals(crypt("DES", "CBC", false, K2, hex(IV), hex(DATA)), out);
	}

	@Test
	void softServiceRsaWithHexKeys() throws Exception {
		SoftCryptServiceImpl soft = new SoftCryptServiceImpl();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		// the keys come as CryptTool.desPadding leaves them: 80 and zeros after the encoding
		String pub = hex(pair.getPublic().getEncoded()) + "80", priv = hex(pair.getPrivate().getEncoded()) + "8000";
		// The arguments are hex key, key kind, hex data, padding and direction. The result is raw
		// bytes, 128 of them for a 1024-bit key.
		byte[] cipher = soft.rsa_encryptDecrypt(pub, ICryptService.PUBLIC, DATA, Padding.PKCS1Padding, ICryptService.ENCRYPT);
		assertEquals(128, cipher.length);
		// The ciphertext goes back in as hex to be decrypted.
		assertArrayEquals(hex(DATA), soft.rsa_encryptDecrypt(priv, ICryptService.PRIVATE, hex(cipher), Padding.PKCS1Padding,
				ICryptService.DECRYPT));
		// Key kind 5 is refused, and so is direction 5.
		assertThrows(CryptoException.class, () -> soft.rsa_encryptDecrypt(pub, 5, DATA, Padding.PKCS1Padding, 0));
		assertThrows(CryptoException.class, () -> soft.rsa_encryptDecrypt(pub, ICryptService.PUBLIC, DATA, Padding.PKCS1Padding, 5));
	}

	@Test
	void softServiceRefusesAnUnknownIndexOrAlgorithm() {
		SoftCryptServiceImpl soft = new SoftCryptServiceImpl();
		byte[] out = new byte[16];
		// An index absent from config.ini throws, and so does mechanism 7.
		assertThrows(CryptoException.class, () -> soft.encrypt("7F7F", ICryptService.DES3_CBC, DATA, 32, out, IV));
		assertThrows(CryptoException.class, () -> soft.decrypt("0001", 7, DATA, 32, out, IV));
		assertThrows(CryptoException.class, () -> soft.encrypt(K1, 7, DATA, 32, out, IV));
	}

	@Test
	void westoneServiceByIndexThroughTheDeviceAndByClearKeyThroughBouncyCastle() throws Exception {
		WestoneCryptServiceImpl westone = new WestoneCryptServiceImpl();
		byte[] out = new byte[16];
		assertEquals(0, westone.encrypt("0002", ICryptService.DES3_CBC, DATA, 32, out, IV));
		assertArrayEquals(crypt("DESede", "CBC", true, K2, hex(IV), hex(DATA)), out);
		// Under ECB the IV that is passed plays no part in the result.
		assertEquals(0, westone.decrypt("0001", ICryptService.DES3_ECB, DATA, 32, out, IV));
		assertArrayEquals(crypt("DESede", "ECB", false, K1, null, hex(DATA)), out);
		// An absent index or an unknown mechanism comes back as a nonzero code, not an exception.
		assertNotEquals(0, westone.encrypt("7F7F", ICryptService.DES3_CBC, DATA, 32, out, IV));
		// For DES-CBC the given IV is used, and only the first 8 bytes of K1.
		assertEquals(0, westone.encrypt("0001", ICryptService.DES_CBC, DATA, 32, out, IV));
		assertArrayEquals(crypt("DES", "CBC", true, K1, hex(IV), hex(DATA)), out);
		assertEquals(0, westone.decrypt("0001", ICryptService.DES_ECB, DATA, 32, out, IV));
		assertArrayEquals(crypt("DES", "ECB", false, K1, null, hex(DATA)), out);
		assertNotEquals(0, westone.encrypt("0001", 7, DATA, 32, out, IV));

		// An 8-byte clear key is accepted for single DES.
		assertEquals(0, westone.encrypt(Arrays.copyOf(K2, 8), ICryptService.DES_CBC, DATA, 32, out, IV));
		assertArrayEquals(crypt("DES", "CBC", true, K2, hex(IV), hex(DATA)), out);
		assertEquals(0, westone.decrypt(K1, ICryptService.DES3_CBC, DATA, 32, out, IV));
		assertArrayEquals(crypt("DESede", "CBC", false, K1, hex(IV), hex(DATA)), out);
		// disconnect returns 0 once the jobs are done.
		assertEquals(0, westone.disconnect());
	}
}
